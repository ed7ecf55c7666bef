/*
 * Polls disk SMART status through DiskSmartUtil and reports disks that were added or removed or
 * whose status changed. init seeds a static cache map from disk key to status. startMonitor for
 * SATA_CHANGE then loops, running a check and sleeping for the configured disk change monitoring
 * cycle, until stopMonitor sets the stop flag. Each check diffs the current map against the cache,
 * calls back once for each kind of change, then replaces the cache with the current map.
 */
package com.dortavel.ipcbutlerframe.event.trigger.impl;

import cn.hutool.core.collection.CollectionUtil;

import com.dortavel.ipcbutlercommon.common.dto.event.DevChange;
import com.dortavel.ipcbutlercommon.common.enums.event.DevChangeEnum;
import com.dortavel.ipcbutlercommon.common.utils.WaitUtil;
import com.dortavel.ipcbutlerframe.attributes.utils.DiskSmartUtil;
import com.dortavel.ipcbutlerframe.attributes.utils.IpcPublicConfigUtil;
import com.dortavel.ipcbutlerframe.event.trigger.IDevChangeMonitor;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.SmartLifecycle;

@org.springframework.stereotype.Component("sataDiskMonitor")
public class SataDiskStatusSmartImpl implements IDevChangeMonitor, SmartLifecycle{
    private static final Logger log = LoggerFactory.getLogger(SataDiskStatusSmartImpl.class);
    /**
     * The map is static and replaced as a whole after each check. It is null after a stop until
     * the next check re-seeds it.
     */
    private static Map<String,Integer> diskSmartCacheStatus = new HashMap<>();
    private boolean running = false;
    /**
     * The flag is volatile so that a stop set from another thread is seen at the top of the next
     * pass.
     */
    private volatile boolean isStopSataDiskMonitor = false;


    @PostConstruct
    public void init() {
        diskSmartCacheStatus = DiskSmartUtil.getDiskSmartStatus();
    }

    @Override
    public void startMonitor(DevChangeEnum devChangeEnum, Function<DevChange, Void> callback) {
        if(devChangeEnum.equals(DevChangeEnum.SATA_CHANGE)){
            log.info("start SataDisk monitor");
            // One DevChange is reused for every callback of this run, with its incidentId and
            // description overwritten each time.
            DevChange changeEvent =new DevChange();
            changeEvent.setChangeDev(devChangeEnum);
            isStopSataDiskMonitor=false;
            try {
                // The configured value is multiplied by 1000 to get milliseconds, so 30 gives a
                // 30000 ms wait. It is read once per run, so a changed setting takes effect only
                // on the next start.
                long monitorCycle = IpcPublicConfigUtil.getDiskChangeMonitoringCycle()*1000L;
                while (true) {
                    try {
                        // The flag is checked before each check, so a stop set during a wait ends
                        // the loop once that wait finishes.
                        if(isStopSataDiskMonitor){
                            break;
                        }
                        checkDiskHardwareBySmart(changeEvent,callback);
                    } catch (Exception e) {
                        // A failed check is logged, and the loop still waits and tries again.
                        log.error("DiskHardwareListener error.", e);
                    }
                    WaitUtil.waitMilli(monitorCycle);
                }
            }catch (Exception e){
                log.error("monitor sata disk error.",e);
            }
        }
    }

    @Override
    public void stopMonitor(DevChangeEnum devChangeEnum) {
        // The flag is set for any enum value, but the cache is cleared only for SATA_CHANGE.
        isStopSataDiskMonitor = true;
        if(devChangeEnum.equals(DevChangeEnum.SATA_CHANGE)){
            if(diskSmartCacheStatus != null){
                // No cache makes the next check only re-seed and report nothing.
                diskSmartCacheStatus = null;
                log.info("SataDisk Monitoring stopped.");
            }

        }
    }

    @Override
    public void start() {
        running = true;
    }

    @Override
    public void stop() {
        stopMonitor(DevChangeEnum.SATA_CHANGE);
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    private void checkDiskHardwareBySmart(DevChange changeEvent,Function<DevChange, Void> callback) {
        Map<String, Integer> diskSmartCurrentStatus =  DiskSmartUtil.getDiskSmartStatus();
        // After a stop there is no cache: the current state is stored without reporting. An
        // empty cache is a state like any other, so a disk added to it is reported.
        if(diskSmartCacheStatus == null){
            diskSmartCacheStatus = diskSmartCurrentStatus;
            return;
        }

        // Added disks are keys present now but missing from the cache; removed disks are keys in
        // the cache but missing now.
        List<Map.Entry<String, Integer>> addDisk = diskSmartCurrentStatus.entrySet().stream().filter(entry -> !diskSmartCacheStatus.containsKey(entry.getKey())).collect(Collectors.toList());
        List<Map.Entry<String, Integer>> removeDisk = diskSmartCacheStatus.entrySet().stream().filter(entry -> !diskSmartCurrentStatus.containsKey(entry.getKey())).collect(Collectors.toList());
        if(CollectionUtil.isNotEmpty(addDisk)){
            log.warn("the disk is add: {}",addDisk);
            // For example, cache {sda=0} and current {sda=0, sdb=0} report sdb under P0703002 with
            // description sdb.
            changeEvent.setIncidentId("P0703002");
            changeEvent.setChangeDevDesc(addDisk.stream().map(Map.Entry::getKey).collect(Collectors.joining(",")));
            callback.apply(changeEvent);
        }

        if(CollectionUtil.isNotEmpty(removeDisk)){
            log.warn("the disk is remove: {}",removeDisk);
            changeEvent.setIncidentId("P0703001");
            changeEvent.setChangeDevDesc(removeDisk.stream().map(Map.Entry::getKey).collect(Collectors.joining(",")));
            callback.apply(changeEvent);
        }

        // 比较 缓存diskSmartCacheStatus 和 最新的 diskSmartCurrentStatus 的值是否相同，不相同且 最新的值不为 0 ，则上报
        List<Map.Entry<String, Integer>> changeDisk = diskSmartCacheStatus.entrySet().stream().filter(entry ->
                        diskSmartCurrentStatus.containsKey(entry.getKey()) &&
                        (!entry.getValue().equals(diskSmartCurrentStatus.get(entry.getKey()))) &&
                        !diskSmartCurrentStatus.get(entry.getKey()).equals(0)
                )
                .collect(Collectors.toList());

        // For example, sda going from 0 to 5 reports sda under P0703003, while sda going from 5 to
        // 0 reports nothing.
        if(CollectionUtil.isNotEmpty(changeDisk)){
            log.warn("the disk status is change: {}",changeDisk);
            changeEvent.setIncidentId("P0703003");
            changeEvent.setChangeDevDesc(changeDisk.stream().map(Map.Entry::getKey).collect(Collectors.joining(",")));
            callback.apply(changeEvent);
        }

        // Replacing the cache after every check means each difference is reported once, and a
        // status that returns to 0 is stored silently.
        diskSmartCacheStatus = diskSmartCurrentStatus;

    }
}
