package com.dortavel.ipcbutlercommon.common.entity;

import com.dortavel.ipcbutlercommon.common.enums.FileDownloadStatus;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A software package of the platform's catalogue that can be downloaded (table
 * software_install).
 *
 * @name: SoftwareInstall
 * @package: com.dortavel.ipcbutlercommon.common.entity
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SoftwareInstall {

    /**
     * Install id given by the platform.
     */
    private Integer id;

    private String fileName;

    private String fileSize;

    private String version;

    private String fileUrl;

    private String description;

    private String createdBy;

    private String createdTime;

    /**
     * ETag of the downloaded file; blank when not downloaded.
     */
    private String etag;

    /**
     * Download state of the file (computed, not stored).
     */
    private FileDownloadStatus downloadStatus;

    /**
     * Search keyword of a list query (not stored).
     */
    private String keyWord;

    /**
     * Whether the client marks the file as being downloaded (download progress requests, not
     * stored).
     */
    private boolean download;
}
