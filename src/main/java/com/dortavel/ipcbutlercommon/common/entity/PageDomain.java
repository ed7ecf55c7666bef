package com.dortavel.ipcbutlercommon.common.entity;

import lombok.Data;

/**
 * Paging parameters of a list request.
 *
 * @name: PageDomain
 * @package: com.dortavel.ipcbutlercommon.common.entity
 */
@Data
public class PageDomain {

    /**
     * Page number, from 1.
     */
    private Integer pageNum;

    /**
     * Rows per page.
     */
    private Integer pageSize;
}
