/*
 * init() schedules a task that runs every 30 seconds. Each run reads disk SMART information into
 * AttributeApplicationContext and then rebuilds the device identifier from the BIOS and disk
 * serial numbers.
 */
package com.dortavel.ipcbutlerframe.attributes.launcher.def;

import com.dortavel.ipcbutlerframe.attributes.launcher.IAttributesInitializer;
import com.dortavel.ipcbutlerframe.attributes.manager.IBoardManager;
import com.dortavel.ipcbutlerframe.attributes.manager.IDiskManager;
import com.dortavel.ipcbutlerframe.attributes.utils.DiskSmartUtil;
import com.dortavel.ipcbutlerframe.common.context.AttributeApplicationContext;

import java.time.Duration;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.TaskScheduler;

public abstract class AttributesInitializer implements IAttributesInitializer {

    private final static Logger log = LoggerFactory.getLogger(AttributesInitializer.class);


    @Resource
    private TaskScheduler appSystemTasksExecutor;

    @Resource
    private IDiskManager diskManager;

    @Resource
    private IBoardManager boardManager;

    @Override
    public void init() {
        this.resetDiskSmartInfos();
    }

    private void resetDiskSmartInfos() {
        try {
            // This catch covers only the scheduling call. Failures inside a run are handled in
            // initDiskSmartInfos.
            appSystemTasksExecutor.scheduleAtFixedRate(this::initDiskSmartInfos, Duration.ofSeconds(30));
        } catch (Exception e) {
            log.error("reset disk smart infos error.", e);
        }
    }

    private void initDiskSmartInfos() {
        // Each run catches its own errors, including a ClassCastException from the identifier
        // casts, and logs them so a failure stays within that run.
        try {
            Map<String, String> diskInfoFromSmart = DiskSmartUtil.getDiskInfoFromSmart();
            // The SMART map is stored before the identifier refresh, so a failing refresh still
            // leaves the new map in place.
            AttributeApplicationContext.setDiskSmartInfos(diskInfoFromSmart);
            refreshDeviceIdentifier();
        } catch (Exception e) {
            log.error("get diskInfoFromSmart error.", e);
        }
    }

    private void refreshDeviceIdentifier() {
        String biosSerialNumber = (String) boardManager.getBiosSerialNumber().getAttrData();
        String diskSerialNumber = (String) diskManager.getDiskSN().getAttrData();
        // Plain concatenation: "ABC" and "123" give "ABC123", and a null serial shows up as the
        // text "null".
        String deviceIdentifier = biosSerialNumber + diskSerialNumber;
        AttributeApplicationContext.getInstance().setDeviceIdentifier(deviceIdentifier);
        log.info("refreshDeviceIdentifier :{}", deviceIdentifier);
    }
}
