/*
 * Returns attribute monitors as a page built in memory. It loads every monitor from the service,
 * keeps one per code, then slices out the requested page and reports pageNum, total and rows.
 */
package com.dortavel.ipcbutlerframe.api.controller;

import com.dortavel.ipcbutlercommon.common.entity.AttrMonitor;
import com.dortavel.ipcbutlercommon.common.entity.api.Result;
import com.dortavel.ipcbutlerframe.api.service.AttrMonitorService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/attrMonitor")
public class AttrMonitorController extends BaseController {

    @Resource
    private AttrMonitorService attrMonitorServiceImpl;

    @GetMapping("selectAll")
    public Result selectAll(Integer pageNum, Integer pageSize) {
        List<AttrMonitor> attrMonitors = attrMonitorServiceImpl.selectAll(1);
        // The first monitor seen for each code wins, and the values come from the HashMap that
        // toMap builds, so page order need not match load order.
        List<AttrMonitor> distinctConfigs = attrMonitors.stream().collect(Collectors.toMap(AttrMonitor::getCode, config -> config, (existing, replacement) -> existing)).values().stream().collect(Collectors.toList());
        // A missing, zero or negative pageNum or pageSize falls back to page 1 and page size 10.
        pageNum = (pageNum != null && pageNum > 0) ? pageNum : 1;
        pageSize = (pageSize != null && pageSize > 0) ? pageSize : 10;
        // For example, pageNum 3 and pageSize 10 skips 20 entries and takes up to 10. The cast to
        // long keeps the skip count from overflowing int.
        List<AttrMonitor> targetList = distinctConfigs.stream().skip((long) (pageNum - 1) * pageSize).limit(pageSize).collect(Collectors.toList());

        Map<String, Object> result = new HashMap<>();
        result.put("pageNum", pageNum);
        result.put("total", distinctConfigs.size());
        result.put("rows", targetList);
        return Result.ok(result);
    }
}
