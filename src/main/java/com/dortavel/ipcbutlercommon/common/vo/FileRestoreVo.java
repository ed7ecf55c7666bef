package com.dortavel.ipcbutlercommon.common.vo;

import lombok.Data;

/**
 * A restore request: restore backup repository repo into destdir, as it was at fromDateTime.
 */
@Data
public class FileRestoreVo {

    /** backup repository folder */
    private String repo;

    /** empty folder the files are restored into */
    private String destdir;

    /** point in time, a date-time text such as yyyy-MM-dd HH:mm:ss; blank for the latest backup */
    private String fromDateTime;
}
