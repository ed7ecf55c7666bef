package com.dortavel.ipcbutlercommon.common.dto.om;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Row of om_task_download_detail_record: one resource file downloaded for an OM task.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OmTaskDownloadDetailRecordDto {

    /**
     * Generated on insert.
     */
    private Integer id;

    private String sn;

    /**
     * Full path of the downloaded file.
     */
    private String fileName;

    private String fileUrl;

    private String fileSize;

    /**
     * Download progress in percent.
     */
    private Integer progress;

    /**
     * Record time, epoch milliseconds; compared with the task's reception time.
     */
    private Long createTime;
}
