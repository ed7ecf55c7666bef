package com.dortavel.ipcbutlercommon.common.vo.om;

import java.util.List;

import com.dortavel.ipcbutlercommon.common.dto.om.OmTaskDownloadDetailRecordDto;
import com.dortavel.ipcbutlercommon.common.dto.om.OmTaskScriptExecutionDto;

import lombok.Data;

/**
 * Detail of one run of an OM task: downloads and template runs. Times are epoch milliseconds.
 */
@Data
public class OmTaskExecutionDetailVo {

    private String taskName;

    private Long taskReceptionTime;

    private List<OmTaskDownloadDetailRecordDto> fileDownloadDetail;

    private Long startDownloadTime;

    private Long finishDownloadTime;

    private Long startExecuteTime;

    private Long finishExecuteTime;

    private List<OmTaskScriptExecutionDto> scriptExecutionDetail;
}
