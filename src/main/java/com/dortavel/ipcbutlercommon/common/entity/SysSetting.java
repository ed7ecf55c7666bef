package com.dortavel.ipcbutlercommon.common.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * System settings (table sys_setting, one row).
 *
 * @name: SysSetting
 * @package: com.dortavel.ipcbutlercommon.common.entity
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SysSetting {

    private Integer id;

    /**
     * Directory that downloaded software is saved to.
     */
    private String downloadFilePath;

    /**
     * Download bandwidth limit, a whole number (passed to DownloadFileContext.setBandwidthLimit).
     */
    private String downloadRateLimiting;
}
