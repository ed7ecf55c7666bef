/*
 * REST endpoints under /health that report device health: the current status, details from the
 * last hour, and per-module history. The module endpoint maps the path type to a HealthTypeEnum.
 * For each check item of that module it gathers sorted history, stored details and the threshold
 * from the detail and collect services. For the load module it also adds a per-partition disk
 * entry, built by joining partition sizes with partition usage by drive letter. SMART and unknown
 * types fall back to stored details updated within the last hour.
 */
package com.dortavel.ipcbutlerframe.api.controller;

import cn.hutool.core.date.DateField;
import cn.hutool.core.date.DateUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.entity.api.Result;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttributes;
import com.dortavel.ipcbutlercommon.common.entity.health.HealthDetail;
import com.dortavel.ipcbutlercommon.common.enums.health.CommonHealthItemEnum;
import com.dortavel.ipcbutlercommon.common.enums.health.HealthTypeEnum;
import com.dortavel.ipcbutlercommon.common.vo.HistoryFacilityAttrVo;
import com.dortavel.ipcbutlerframe.api.service.health.HealthDetailService;
import com.dortavel.ipcbutlerframe.api.service.health.HealthService;
import com.dortavel.ipcbutlerframe.health.service.evaluate.CommonHealthCollect;

import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/health")
public class HealthController extends BaseController {

    private static final Logger log = LoggerFactory.getLogger(HealthController.class);

    @Resource
    private HealthService healthService;

    @Resource
    private HealthDetailService detailService;
    @Resource
    private CommonHealthCollect collectService;

    /**
     * 获取当前健康状态
     * @return 返回健康状态对象
     */
    @GetMapping("status")
    public Result getHealthStatus() {
        return Result.ok(healthService.selectAll());
    }

    /**
     * 获取最近1小时的健康详情
     * @return 返回健康详情列表
     */
    @GetMapping("details")
    public Result getHealthDetails(){
        // Epoch milliseconds one hour before now, via Hutool's date offset. For example, a call at
        // 10:30 passes the millis of 09:30 to the detail query.
        long time = DateUtil.date().offset(DateField.HOUR, -1).getTime();
        return Result.ok(detailService.selectAll(time));
    }

    /**
     * 获取具体模块历史健康详情
     * @param type 检测类型
     * @return 返回历史健康详情
     */
    @GetMapping("details/{type}")
    public Result getHealthDetailsData(@PathVariable String type) {
        log.info("type:{}",type);
        // Any known type other than SMART takes the per-item branch. A type that maps to no
        // constant takes the SMART branch, which lists the stored details of that type (none).
        HealthTypeEnum typeEnum = HealthTypeEnum.getByType(type);
        if(typeEnum != null && !HealthTypeEnum.SMART.equals(typeEnum)) {
            // 加载该模块下各检测项的详情
            List<CommonHealthItemEnum> loadOrTempList = Arrays.asList(CommonHealthItemEnum.values()).stream().filter(i -> i.getModule().equals(typeEnum.getType())).collect(Collectors.toList());
            // PARTITION_USED is skipped here because its data is split per partition and is built
            // separately in the LOAD block below.
            List<JSONObject> detailLists = loadOrTempList.stream().filter(i -> ! i.equals(CommonHealthItemEnum.PARTITION_USED)).map(i -> {
                List<HealthDetail> existHealthDetails = detailService.selectByItem(i.getModule(),i.getItemCode());
                List<HistoryFacilityAttrVo> historyData = collectService.getHistoryData(i);
                // History is sorted by collection time, ascending, so each item's series is in
                // time order whatever order the collector returned.
                historyData = historyData.stream().sorted(Comparator.comparing(HistoryFacilityAttrVo::getCollectionTime)).collect(Collectors.toList());
                JSONObject result = new JSONObject();
                result.set("historyData", historyData);
                result.set("healthDetails", existHealthDetails);
                result.set("healthThreshold", i.getThreshold());
                return result;
            }).collect(Collectors.toList());
            if(HealthTypeEnum.LOAD.equals(typeEnum)) {
                List<HealthDetail> existHealthDetails = detailService.selectByItem(CommonHealthItemEnum.PARTITION_USED.getModule(),CommonHealthItemEnum.PARTITION_USED.getItemCode());
                // 分区历史数据（分区名称、分区大小）
                HistoryFacilityAttrVo partitionData = collectService.getPartitionHistoryData(FacilityAttributes.DISK_PARTITIONS.getItemName());
                // 分区使用历史数据（分区名称、使用率、使用量）
                HistoryFacilityAttrVo partitionUsedData = collectService.getPartitionHistoryData(FacilityAttributes.DISK_PARTITION_DETAILS.getItemName());

                // Maps each usage record's recordId, the drive letter, to its value object.
                // Collectors.toMap throws IllegalStateException if two records share a recordId.
                Map<String, JSONObject> usedMap = JSONUtil.parseArray(partitionUsedData.getValueDetail()).stream().collect(Collectors.toMap(pu->((JSONObject)pu).getStr("recordId"),pu->((JSONObject)pu).getJSONObject("value")));
                // 取出分区大小信息 格式为 "C:339.17G; D:939.64G;"
                List<JSONObject> partitionDetails = JSONUtil.parseArray(partitionData.getValueDetail()).stream().flatMap(p -> {
                    String partitions = ((JSONObject) p).getStr("value");
                    // For the format above, splitting on ';' gives "C:339.17G" and " D:939.64G",
                    // and String.split drops the trailing empty piece. trim removes the leading
                    // space before the split on ':' into name and size.
                    String[] partitionsArray = partitions.split(";");
                    return Arrays.stream(partitionsArray).map(pa -> {
                        String[] partition = pa.trim().split(":");
                        // A partition with no usage record maps to null here and is filtered out
                        // below, so only partitions present in both data sets appear.
                        JSONObject partitionUsed = usedMap.get(partition[0]);
                        if (partitionUsed != null) {
                            // 根据分区名称获取
                            partitionUsed.set("partitionTotal",partition[1].replace("G",""));
                            HealthDetail hd = new HealthDetail();
                            // A scratch HealthDetail lets calcDiskValue grade the usage
                            // percentage; only the level it sets is copied into the response.
                            CommonHealthCollect.calcDiskValue(hd,partitionUsed.getDouble("partitionUsagePercentage"));
                            partitionUsed.set("partitionLevel",hd.getLevel());
                            partitionUsed.set("driveLetter", partition[0]);
                            return partitionUsed;
                        }
                        return null;
                    }).filter(jo->Objects.nonNull(jo)).collect(Collectors.toList()).stream();
                }).collect(Collectors.toList());
                JSONObject result = new JSONObject();
                result.set("historyData", partitionDetails);
                result.set("healthDetails", existHealthDetails);
                result.set("healthThreshold", CommonHealthItemEnum.PARTITION_USED.getThreshold());
                detailLists.add(result);
            }


            return Result.ok(detailLists);
        }
        // Reached for SMART and for any type with no matching constant. The raw type string is
        // queried with no item code, and only rows updated strictly after one hour ago are kept;
        // at 10:30, a row from 09:29 is dropped.
        List<HealthDetail> existHealthDetails = detailService.selectByItem(type,null);
        List<HealthDetail> filterData = existHealthDetails.stream()
                .filter(e -> e.getUpdateTime().isAfter(LocalDateTime.now().minusHours(1L)))
                .collect(Collectors.toList());
        return Result.ok(filterData);
    }
}
