/*
 * Turns per-disk SMART data into HealthDetail entries of the SMART category. It reads a map of
 * disk name to JSON from AttributeApplicationContext, or from DiskSmartUtil when that map is
 * empty, then parses each disk's type, protocol and list of "name:value" lines. SSDs are checked
 * for write life, available spare and media errors, and disks on the ATA protocol are checked for
 * bad, pending and reallocated sectors and helium level. Each matched line yields one detail with
 * its level and exception points, and unmatched or malformed lines are dropped.
 */
package com.dortavel.ipcbutlerframe.health.service.evaluate;

import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.entity.health.HealthDetail;
import com.dortavel.ipcbutlercommon.common.enums.attr.DiskType;
import com.dortavel.ipcbutlercommon.common.enums.health.SmartHealthItemEnum;
import com.dortavel.ipcbutlerframe.attributes.utils.DiskSmartUtil;
import com.dortavel.ipcbutlerframe.common.context.AttributeApplicationContext;
import com.dortavel.ipcbutlerframe.health.service.HealthCollectService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
/**
 * 硬盘smart
 * ssd：write life insufficient
 *      available spare
 *      media errors
 * sata：bad sectors
 *      pending sector
 *      reallocated sector
 *      current helium level
 */
public class DiskSmartImpl implements HealthCollectService {

    private static final Logger log = LoggerFactory.getLogger(DiskSmartImpl.class);

    @Override
    public List<HealthDetail> getUnhealthyValue() {
        log.info("collect disk smart info");
        Map<String, String> diskInfoFromSmart = AttributeApplicationContext.getDiskSmartInfos();
        // The cached map is used when it has entries; otherwise SMART data is read directly, and a
        // failure there is only logged, leaving the map as it was.
        if (MapUtil.isEmpty(diskInfoFromSmart)) {
            try{
                diskInfoFromSmart = DiskSmartUtil.getDiskInfoFromSmart();
            }catch (Exception e){
                log.error("get diskInfoFromSmart error.",e);
            }
        }
        log.info("getSmartHealthDetail diskInfoFromSmart:{}", diskInfoFromSmart);
        // Each disk contributes zero or more details. A line that fails to parse on any disk
        // throws out of the whole stream, and HealthEvaluateService then logs the error and adds
        // no SMART details from this collector for that pass.
        List<HealthDetail> smartHealthItems = diskInfoFromSmart.entrySet().stream().flatMap(en -> {
            return getSmartHealthDetail(en.getKey(), en.getValue()).stream();
        }).filter(item -> ObjectUtil.isNotEmpty(item))
                .collect(Collectors.toList());
        log.info("calculate smartHealthItems:{}", smartHealthItems);
        return smartHealthItems;
    }

    /**
     * Each disk's value is a JSON object with diskType, diskProtocol and a diskSmartInfoDetail
     * array of "name:value" strings.
     */
    private List<HealthDetail> getSmartHealthDetail(String diskName, String smartInfo) {
        JSONObject diskInfo = JSONUtil.parseObj(smartInfo);
        String diskType = diskInfo.getStr("diskType");
        String diskProtocol = diskInfo.getStr("diskProtocol");
        List<String> smartInfoList = diskInfo.getJSONArray("diskSmartInfoDetail").toList(String.class);
        List<HealthDetail> result = new ArrayList<>();
        // The SSD test matches the enum name exactly, while the protocol test below ignores case.
        // The two tests are independent, so a disk that matches both gets both sets of checks.
        if (DiskType.SSD.name().equals(diskType)) {
            log.info("checkSSDHealth diskName:{},smartInfoList:{}", diskName, smartInfoList);
            result.addAll(checkSSDHealth(diskName, smartInfoList));
        }
        if (StrUtil.equalsIgnoreCase("ATA", diskProtocol)) {
            log.info("checkSATAHealth diskName:{},smartInfoList:{}", diskName, smartInfoList);
            result.addAll(checkSATAHealth(diskName, smartInfoList));
        }
        return result;
    }

    private List<HealthDetail> checkSATAHealth(String diskName, List<String> smartInfoList) {
        return smartInfoList.stream().map(smartInfo -> {
            // Only lines with exactly one colon are used. A line such as "name:" also yields one
            // part, because String.split drops trailing empty strings, so it is skipped too.
            String[] smartInfoArr = smartInfo.split(":");
            if (smartInfoArr.length == 2) {
                String smartName = smartInfoArr[0];
                String smartValue = smartInfoArr[1];
                //取最后一个"-"之后的部分作为检查值
                Integer checkValue = 0;
                if (StrUtil.isNotBlank(smartValue)) {
                    // The text after the last "-" is parsed, so "a-b-7" gives 7 and a value with
                    // no dash is parsed whole. This happens before the name is checked, so even a
                    // line that matches no item throws here if its tail is not numeric.
                    checkValue = Integer.valueOf(smartValue.substring(smartValue.lastIndexOf("-") + 1));
                    log.info("smartName:{},smartValue:{},checkValue:{}", smartName, smartValue, checkValue);
                }
                //bad sectors
                if (SmartHealthItemEnum.BAD_SECTORS.getCheckValue().stream()
                        .anyMatch(name -> StrUtil.containsIgnoreCase(smartName, name))) {
                    HealthDetail healthDetail = new HealthDetail();
                    healthDetail.setType(SmartHealthItemEnum.BAD_SECTORS.getModule());
                    healthDetail.setItem(SmartHealthItemEnum.BAD_SECTORS.getItemCode());
                    healthDetail.setGroupName(diskName);
                    // The score keeps the whole raw line rather than a number.
                    healthDetail.setScore(smartInfo);
                    healthDetail.setLevel(0);
                    healthDetail.setExceptionScores(0);
                    // 120 points alone bring the SMART category to 100 * e^-1.2 ≈ 30, so even with
                    // full temperature and load scores the total is about 0.7 * 30 + 20 + 10 = 51,
                    // which is level "2".
                    if (checkValue > 0) {
                        healthDetail.setLevel(4);
                        healthDetail.setExceptionScores(120);
                    }
                    return healthDetail;
                }
                //pending sector
                if (SmartHealthItemEnum.PENDING_SECTOR.getCheckValue().stream()
                        .anyMatch(name -> StrUtil.containsIgnoreCase(smartName, name))) {
                    HealthDetail healthDetail = new HealthDetail();
                    healthDetail.setType(SmartHealthItemEnum.PENDING_SECTOR.getModule());
                    healthDetail.setItem(SmartHealthItemEnum.PENDING_SECTOR.getItemCode());
                    healthDetail.setGroupName(diskName);
                    healthDetail.setScore(smartInfo);
                    healthDetail.setLevel(0);
                    healthDetail.setExceptionScores(0);
                    // A positive pending-sector count gives level 3 and 60 points.
                    if (checkValue > 0) {
                        healthDetail.setLevel(3);
                        healthDetail.setExceptionScores(60);
                    }
                    return healthDetail;
                }
                //reallocated sector
                if (SmartHealthItemEnum.REALLOCATED_SECTOR.getCheckValue().stream()
                        .anyMatch(name -> StrUtil.containsIgnoreCase(smartName, name))) {
                    HealthDetail healthDetail = new HealthDetail();
                    healthDetail.setType(SmartHealthItemEnum.REALLOCATED_SECTOR.getModule());
                    healthDetail.setItem(SmartHealthItemEnum.REALLOCATED_SECTOR.getItemCode());
                    healthDetail.setGroupName(diskName);
                    healthDetail.setScore(smartInfo);
                    healthDetail.setLevel(0);
                    healthDetail.setExceptionScores(0);
                    if (checkValue > 0) {
                        healthDetail.setLevel(3);
                        healthDetail.setExceptionScores(60);
                    }
                    return healthDetail;
                }
                //helium level
                if (SmartHealthItemEnum.CURRENT_HELIUM_LEVEL.getCheckValue().stream()
                        .anyMatch(name -> StrUtil.containsIgnoreCase(smartName, name))) {
                    HealthDetail healthDetail = new HealthDetail();
                    healthDetail.setType(SmartHealthItemEnum.CURRENT_HELIUM_LEVEL.getModule());
                    healthDetail.setItem(SmartHealthItemEnum.CURRENT_HELIUM_LEVEL.getItemCode());
                    healthDetail.setGroupName(diskName);
                    healthDetail.setScore(smartInfo);
                    healthDetail.setLevel(0);
                    healthDetail.setExceptionScores(0);
                    // Lower helium values are worse. 80 to 99 gives level 2 and 20 points, 40 to
                    // 79 gives level 3 and 60 points, and 1 to 39 gives level 4 and 120 points;
                    // for example, 55 gives level 3. Both 0 and 100 or more keep level 0.
                    Integer heliumLevel = checkValue;
                    if (heliumLevel > 0) {
                        if (heliumLevel >= 80 && heliumLevel < 100) {
                            healthDetail.setLevel(2);
                            healthDetail.setExceptionScores(20);
                        } else if (heliumLevel >= 40 && heliumLevel < 80) {
                            healthDetail.setLevel(3);
                            healthDetail.setExceptionScores(60);
                        } else if (heliumLevel < 40) {
                            healthDetail.setLevel(4);
                            healthDetail.setExceptionScores(120);
                        }
                    }
                    return healthDetail;
                }
            }
            // Lines that are malformed or match none of the four SATA items map to null and are
            // removed by the filter below.
            return null;
        }).filter(item -> Objects.nonNull(item)).collect(Collectors.toList());
    }


    private List<HealthDetail> checkSSDHealth(String diskName, List<String> smartInfoList) {
        return smartInfoList.stream().map(smartInfo -> {
            String[] smartInfoArr = smartInfo.split(":");
            if (smartInfoArr.length == 2) {
                String smartName = smartInfoArr[0];
                String smartValue = smartInfoArr[1];
                //write life insufficient
                if (SmartHealthItemEnum.WRITE_LIFE_INSUFFICIENT.getCheckValue().contains(smartName)) {
                    HealthDetail healthDetail = new HealthDetail();
                    healthDetail.setType(SmartHealthItemEnum.WRITE_LIFE_INSUFFICIENT.getModule());
                    healthDetail.setItem(SmartHealthItemEnum.WRITE_LIFE_INSUFFICIENT.getItemCode());
                    healthDetail.setGroupName(diskName);
                    healthDetail.setScore(smartInfo);
                    healthDetail.setLevel(0);
                    healthDetail.setExceptionScores(0);
                    // The whole value is parsed as an integer, with no dash handling, so a
                    // non-numeric value throws.
                    Integer writeSpace = Integer.valueOf(smartValue);
                    // Higher values are worse. 90 to 97 gives level 2 and 10 points, 98 or 99
                    // gives level 3 and 30 points, and exactly 100 gives level 4 and 60 points;
                    // for example, 95 adds 10 points. Values under 90 or over 100 keep level 0.
                    if (writeSpace > 0) {
                        if (writeSpace >= 90 && writeSpace < 98) {
                            healthDetail.setLevel(2);
                            healthDetail.setExceptionScores(10);
                        } else if (writeSpace >= 98 && writeSpace < 100) {
                            healthDetail.setLevel(3);
                            healthDetail.setExceptionScores(30);
                        } else if (writeSpace == 100) {
                            healthDetail.setLevel(4);
                            healthDetail.setExceptionScores(60);
                        }
                    }
                    return healthDetail;
                }
                //available spare
                if (SmartHealthItemEnum.AVAILABLE_SPARE.getCheckValue().contains(smartName)) {
                    HealthDetail healthDetail = new HealthDetail();
                    healthDetail.setType(SmartHealthItemEnum.AVAILABLE_SPARE.getModule());
                    healthDetail.setItem(SmartHealthItemEnum.AVAILABLE_SPARE.getItemCode());
                    healthDetail.setGroupName(diskName);
                    healthDetail.setScore(smartInfo);
                    healthDetail.setLevel(0);
                    healthDetail.setExceptionScores(0);
                    // Lower spare is worse. For the level, 61..99 gives 1, 11..60 gives 2, 1..10
                    // gives 3 and 0 gives 4. For points, 4..10 gives 20, 1..3 gives 60 and 0 gives
                    // 120. A value of 100 or more keeps level 0.
                    Integer availableSpare = Integer.valueOf(smartValue);
                    // Level and points are set independently, so 11 to 99 raise the level without
                    // adding points. A negative value skips both and keeps level 0 with no points.
                    if (availableSpare >= 0) {
                        if (availableSpare > 60 && availableSpare < 100) {
                            healthDetail.setLevel(1);
                        } else if (availableSpare > 10 && availableSpare <= 60) {
                            healthDetail.setLevel(2);
                        } else if (availableSpare > 0 && availableSpare <= 10) {
                            healthDetail.setLevel(3);
                        } else if (availableSpare == 0) {
                            healthDetail.setLevel(4);
                        }
                        if (availableSpare > 3 && availableSpare <= 10) {
                            healthDetail.setExceptionScores(20);
                        } else if (availableSpare > 0 && availableSpare <= 3) {
                            healthDetail.setExceptionScores(60);
                        } else if (availableSpare == 0) {
                            healthDetail.setExceptionScores(120);
                        }
                    }
                    return healthDetail;
                }
                //media errors
                if (SmartHealthItemEnum.MEDIA_ERRORS.getCheckValue().contains(smartName)) {
                    HealthDetail healthDetail = new HealthDetail();
                    healthDetail.setType(SmartHealthItemEnum.MEDIA_ERRORS.getModule());
                    healthDetail.setItem(SmartHealthItemEnum.MEDIA_ERRORS.getItemCode());
                    healthDetail.setGroupName(diskName);
                    healthDetail.setScore(smartInfo);
                    healthDetail.setLevel(0);
                    healthDetail.setExceptionScores(0);
                    // Any positive media error count gives level 4 and 120 points, the same weight
                    // as bad sectors.
                    if (Integer.valueOf(smartValue) > 0) {
                        healthDetail.setLevel(4);
                        healthDetail.setExceptionScores(120);
                    }
                    return healthDetail;
                }
            }
            // Lines that are malformed or match no SSD item map to null and are removed by the
            // filter below.
            return null;
        }).filter(item -> Objects.nonNull(item)).collect(Collectors.toList());
    }
}
