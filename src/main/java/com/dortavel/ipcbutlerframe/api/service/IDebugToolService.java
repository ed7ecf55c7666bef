/*
 * Declares lookup, listing, add, update and delete operations on DebugTool records.
 */
package com.dortavel.ipcbutlerframe.api.service;

import com.dortavel.ipcbutlercommon.common.entity.DebugTool;

import java.util.List;

/**
 * <p>
 * 调试工具表 服务类
 * </p>
 *
 */
public interface IDebugToolService {

    DebugTool getDebugToolById(Integer id);

    /**
     * Takes no argument and returns a single record, in contrast to the id-based getter above it.
     */
    DebugTool getDebugTool();

    List<DebugTool> getDebugToolList();

    Integer addDebugTool(DebugTool debugTool);

    Integer updateDebugTool(DebugTool debugTool);

    Integer deleteDebugToolById(Integer id);

}
