package com.dortavel.ipcbutlerframe.system.launcher;

/**
 * <p>
 * System launcher's interface.
 * </p>
 */
public interface ISystemLauncher {

    /**
     * Launch system.
     */
    void launch();
}
