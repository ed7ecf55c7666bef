package com.dortavel.ipcbutlercommon.common.entity.om;

import java.util.List;

import lombok.Data;

/**
 * What one OM sub-task does: run a script, or back files up.
 */
@Data
public class OmTemplate {

    private String code;

    private String name;

    /**
     * OmTemplateType.type.
     */
    private Short type;

    /**
     * Script to run (SCRIPT_EXECUTE).
     */
    private String runningScript;

    /**
     * Files to download before running.
     */
    private List<OperationalResource> voList;

    /**
     * Source path of a backup (FILE_BACKUP).
     */
    private String backupSourceAddr;

    /**
     * 0 local, 1 remote.
     */
    private Integer backupTargetAddrType;

    /**
     * Local target directory; empty means &lt;appPath&gt;/bak/&lt;taskKey&gt;.
     */
    private String backupTargetLocalAddr;

    /**
     * Remote kind: 0 FTP.
     */
    private Integer backupTargetRemoteType;

    /**
     * Remote host as "ip:port".
     */
    private String backupTargetRemoteAddr;

    private String backupTargetRemoteAccount;

    private String backupTargetRemotePassword;
}
