/*
 * Reads and edits debug tool records through DebugToolMapper. Only the list query changes its
 * results. Each tool's icon has every "!!!!" replaced with ";", and each program path is prefixed
 * with the parent directory of the application path.
 */
package com.dortavel.ipcbutlerframe.api.service.impl;

import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.entity.DebugTool;
import com.dortavel.ipcbutlercommon.context.ApplicationContext;
import com.dortavel.ipcbutlerframe.api.mapper.DebugToolMapper;
import com.dortavel.ipcbutlerframe.api.service.IDebugToolService;

import java.io.File;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.io.FileUtils;
import org.springframework.stereotype.Service;

@Service
public class DebugToolServiceImpl implements IDebugToolService {
    @Resource
    private DebugToolMapper debugToolMapper;
    /**
     * Unlike getDebugToolList, single lookups return the stored icon and program path unchanged.
     */
    @Override
    public DebugTool getDebugToolById(Integer id) {
        return debugToolMapper.getDebugToolById(id);
    }

    @Override
    public DebugTool getDebugTool() {
        return debugToolMapper.getDebugTool();
    }

    @Override
    public List<DebugTool> getDebugToolList() {
        List<DebugTool> debugToolList = debugToolMapper.getDebugToolList();
        String appPath = ApplicationContext.getAppPath();
        File appFile = FileUtils.getFile(appPath);
        for (DebugTool debugTool : debugToolList) {
            debugTool.setToolIcon(StrUtil.replace(debugTool.getToolIcon(),"!!!!",";"));
            // This is plain string concatenation, so the stored path needs a leading separator.
            // For example, a parent of /opt/app plus /tools/x gives /opt/app/tools/x.
            debugTool.setToolProgramPath(appFile.getParent()+debugTool.getToolProgramPath());
        }
        return debugToolList;
    }

    @Override
    public Integer addDebugTool(DebugTool debugTool) {
        return debugToolMapper.addDebugTool(debugTool);
    }

    @Override
    public Integer updateDebugTool(DebugTool debugTool) {
        return debugToolMapper.updateDebugTool(debugTool);
    }

    @Override
    public Integer deleteDebugToolById(Integer id) {
        return debugToolMapper.deleteDebugToolById(id);
    }
}
