package com.dortavel.ipcbutlercommon.common.entity.om;

import lombok.Data;

/**
 * A file an OM template needs, downloaded before the task runs.
 */
@Data
public class OperationalResource {

    private Integer id;

    private String fileName;

    private String fileUrl;

    private String fileSize;
}
