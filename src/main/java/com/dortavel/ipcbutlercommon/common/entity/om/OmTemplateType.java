package com.dortavel.ipcbutlercommon.common.entity.om;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The kind of work an OM template does (OmTemplate.type).
 */
@Getter
@AllArgsConstructor
public enum OmTemplateType {
    /**
     * Runs the template's script.
     */
    SCRIPT_EXECUTE((short) 0),
    /**
     * Backs files up, locally or to a remote (FTP) host.
     */
    FILE_BACKUP((short) 1);

    private final short type;
}
