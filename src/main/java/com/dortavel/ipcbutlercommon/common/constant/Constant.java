package com.dortavel.ipcbutlercommon.common.constant;

/**
 * Shared constants.
 */
public final class Constant {

    private Constant() {
    }

    /**
     * Whether the service starts with the system.
     */
    public static final class ServiceStartUp {

        public static final Integer ON = 1;

        public static final Integer OFF = 0;

        private ServiceStartUp() {
        }
    }
}
