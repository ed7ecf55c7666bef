/*
 * REST endpoints under /attr for reading device attribute values: key values, latest values, paged
 * history and trend data. Each method passes its request parameters straight to the injected
 * monitor service and wraps the answer in a Result. Only the history endpoint adds paging and
 * extra fields to the response. The key-values call can come back empty while startup work is
 * still running, and that case is reported as a failure rather than as an empty success.
 */
package com.dortavel.ipcbutlerframe.api.controller;

import com.dortavel.ipcbutlercommon.common.entity.api.Result;
import com.dortavel.ipcbutlercommon.common.entity.attr.TimePeriods;
import com.dortavel.ipcbutlercommon.common.vo.FacilityAttrBasicViewVo;
import com.dortavel.ipcbutlercommon.common.vo.HistoryFacilityAttrVo;
import com.dortavel.ipcbutlercommon.common.vo.LatestFacilityAttrsVo;
import com.dortavel.ipcbutlercommon.common.vo.MainFacilityAttrVo;
import com.dortavel.ipcbutlerframe.api.service.IFacilityAttrMonitorService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * @description: 设备属性监控
 */
@Api(tags = "设备属性监测接口")
@RestController
@RequestMapping("/attr")
public class FacilityAttrMonitorController extends BaseController {

    /**
     * Shared by all four endpoints; the controller keeps no state of its own beyond this
     * reference.
     */
    @Resource
    private IFacilityAttrMonitorService facilityAttrMonitorService;

    @ApiOperation("获取设备重要的属性值")
    @GetMapping("/getMainFacilityAttr")
    public Result<MainFacilityAttrVo> getMainFacilityAttr() {
        MainFacilityAttrVo mainFacilityAttr = facilityAttrMonitorService.getMainFacilityAttr();
        // A null from the service becomes a failed Result telling the caller that initialization
        // has not finished and to wait. Clients can then retry instead of reading an empty
        // payload.
        if (Objects.isNull(mainFacilityAttr)) {
            return Result.fail("初始化尚未完成，请等待.");
        }
        return Result.ok(mainFacilityAttr);
    }

    @ApiOperation("获取设备最新的属性值")
    @GetMapping("/getLatestFacilityAttrs")
    public Result<LatestFacilityAttrsVo> getLatestFacilityAttrs(@RequestParam(required = false) String attrNames) {
        // attrNames is optional, so null reaches the service when the parameter is omitted.
        return Result.ok(facilityAttrMonitorService.getLatestFacilityAttrs(attrNames));
    }

    @ApiOperation("获取设备单项属性值历史详情")
    @GetMapping("/getHistoryFacilityAttrs")
    public Result<List<HistoryFacilityAttrVo>> getHistoryFacilityAttrs(@RequestParam int pageNum,
                                                                       @RequestParam String firstAttrIdentifier,
                                                                       @RequestParam(required = false) String secondAttrIdentifier,
                                                                       @RequestParam(required = false) String thirdAttrIdentifier,
                                                                       @RequestParam TimePeriods timePeriod) {
        //分页
        startPage();
        // This first query comes right after startPage(), so it is the query the paging applies
        // to.
        Result result = result(facilityAttrMonitorService.getHistoryFacilityAttrs(firstAttrIdentifier, secondAttrIdentifier, thirdAttrIdentifier, timePeriod));
        // The data must be a Map for the two puts below. The total is the size of a second run of
        // the same query with the same arguments, made after the paged one. pageNum is echoed from
        // the request, not computed.
        Map<String, Object> data = (Map<String, Object>) result.getData();
        //查询总数
        data.put("total", facilityAttrMonitorService.getHistoryFacilityAttrs(firstAttrIdentifier, secondAttrIdentifier, thirdAttrIdentifier, timePeriod).size());
        data.put("pageNum", pageNum);
        return result;
    }

    @ApiOperation("获取设备属性值走势")
    @GetMapping("/getFacilityAttrTrend")
    public Result<FacilityAttrBasicViewVo> getFacilityAttrTrend(@RequestParam String firstAttrIdentifier,
                                                                @RequestParam(required = false) String secondAttrIdentifier,
                                                                @RequestParam(required = false) String thirdAttrIdentifier,
                                                                @RequestParam TimePeriods timePeriod) {
        // The second and third identifiers are optional and reach the service as null when
        // omitted. timePeriod must name a TimePeriods constant for Spring to bind it.
        return Result.ok(facilityAttrMonitorService.getFacilityAttrView(firstAttrIdentifier, secondAttrIdentifier, thirdAttrIdentifier, timePeriod));
    }

}
