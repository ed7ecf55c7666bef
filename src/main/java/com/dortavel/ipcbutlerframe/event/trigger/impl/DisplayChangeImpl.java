/*
 * Watches HDMI display connections on Linux through libudev, loaded with JNA, and reports each
 * connect or disconnect to a callback as a DISPLAY DevChange. startMonitor records the HDMI
 * devices already connected in a static set. It then opens a netlink udev monitor filtered to
 * drm_minor devices of the drm subsystem and polls it every 500 ms until stopMonitor sets the stop
 * flag. For each add, remove or change action, it reads the device's DEVPATH, rereads the
 * connected HDMI set from that path and diffs it against the cached set to decide what to report.
 * The Spring lifecycle stop calls stopMonitor for DISPLAY.
 */
package com.dortavel.ipcbutlerframe.event.trigger.impl;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.collection.ConcurrentHashSet;

import com.dortavel.ipcbutlercommon.common.dto.event.DevChange;
import com.dortavel.ipcbutlercommon.common.enums.event.DevChangeEnum;
import com.dortavel.ipcbutlercommon.common.utils.WaitUtil;
import com.dortavel.ipcbutlercommon.context.ApplicationContext;
import com.dortavel.ipcbutlerframe.event.trigger.IDevChangeMonitor;
import com.dortavel.ipcbutlerframe.event.utils.UdevListener;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.SmartLifecycle;

@org.springframework.stereotype.Component("hdmiStatusMonitor")
public class DisplayChangeImpl implements IDevChangeMonitor, SmartLifecycle {

    private static final Logger log = LoggerFactory.getLogger(DisplayChangeImpl.class);
    /**
     * This is a lifecycle flag only: start sets it, stop clears it and isRunning reports it. It
     * does not show whether the monitor loop is active.
     */
    private boolean running = false;
    /**
     * The set is static, so it is shared by every instance and survives a stop and restart.
     * startMonitor adds to it but never clears it.
     */
    private static Set<String> cacheHdmiDevices = new ConcurrentHashSet<>();
    private UdevListener.LibUdev udev;
    private Pointer udevContext;
    private Pointer monitor;
    /**
     * The flag is volatile because stopMonitor sets it from another thread while the loop thread
     * reads it on each pass.
     */
    private volatile boolean isStopDisplayMonitor = false;

    @PostConstruct
    public void init() {
        // udev stays null on Windows or if loading fails, and startMonitor then returns at once.
        if (!ApplicationContext.isWindows()) {
            try {
                udev = Native.loadLibrary("udev", UdevListener.LibUdev.class);
            } catch (Throwable e) {
                log.error("load udev library error.", e);
            }
        }
    }

    @Override
    public void startMonitor(DevChangeEnum devChangeEnum, Function<DevChange, Void> callback) {


        // Any other DevChangeEnum value is ignored, so this monitor acts only for DISPLAY.
        if(devChangeEnum.equals(DevChangeEnum.DISPLAY)){
            if (udev == null) {
                log.warn("udev library not loaded, HDMI monitor not started.");
                return;
            }
            log.info("start HDMI monitor");
                udevContext = udev.udev_new();
                log.info("start HDMI monitor use udev");
                if (udevContext == null) {
                    log.warn("Failed to create udev object.");
                }
                monitor = udev.udev_monitor_new_from_netlink(udevContext, "udev");
                if (monitor == null) {
                    log.warn("Failed to create udev monitor.");
                    udev.udev_unref(udevContext);
                    udevContext = null;
                }

            // One DevChange is reused for every callback of this run, and its incidentId and
            // description are overwritten before each apply.
            DevChange changeEvent =new DevChange();
            changeEvent.setChangeDev(devChangeEnum);
            // The flag is cleared before the loop so that a monitor stopped earlier can be started
            // again.
            isStopDisplayMonitor = false;
                try {
                    Set<String> connectedHdmi = UdevListener.getConnectedHdmi(UdevListener.HDMI_DEVICE_PATH_DEF);
                    // Seeding the cache with the devices already connected keeps them from being
                    // reported as additions on the first event.
                    cacheHdmiDevices.addAll(connectedHdmi);

                    if (monitor == null) {
                        log.warn("Failed to create udev monitor");
                        if (udevContext == null) {
                            log.warn("Failed to create udev object.");
                            return;
                        }
                        monitor = udev.udev_monitor_new_from_netlink(udevContext, "udev");
                        return;
                    }

                    // Once receiving is enabled, only drm subsystem events with devtype drm_minor
                    // reach this monitor.
                    udev.udev_monitor_filter_add_match_subsystem_devtype(monitor, "drm", "drm_minor");
                    udev.udev_monitor_enable_receiving(monitor);

                    while (true) {
                        // Each pass waits 500 ms first and then checks the stop flag. A null
                        // device from the receive means there was no event on this pass.
                        WaitUtil.waitMilli(500);
                        if(isStopDisplayMonitor){return;}
                        try {
                            Pointer device = udev.udev_monitor_receive_device(monitor);
                            if (device == null) {
                                continue;
                            }

                            String action = udev.udev_device_get_action(device);
                            // 这里会从 udev_device 获取不到 action ，但是能从 udev_device === property 获取到 ACTION
                            if (StringUtils.isBlank(action)) {
                                action = udev.udev_device_get_property_value(device, "ACTION");
                            }
                            // Any action other than add, remove or change is skipped, and so is a
                            // null action.
                            if (!StringUtils.equalsAny(action, "add", "remove", "change")) {
                                log.debug("not add and remove device events. action:{}", action);
                                continue;
                            }

                            log.info("detected hdmi device {} events.", action);
                            // checkHdmiEvent rereads the connected HDMI set from this DEVPATH
                            // value.
                            String hdmiDeviceInfo = buildHdmiDeviceInfo(udev, device);
                            checkHdmiEvent(hdmiDeviceInfo,changeEvent,callback);
                        } catch (Exception e) {
                            // An error in one event is logged, and the loop moves on to the next
                            // pass.
                            log.error("HdmiListener error.", e);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Released by this thread, which receives on them, so a stop never frees them
                    // during a receive; nulled so that they are released once.
                    if (monitor != null) {
                        udev.udev_monitor_unref(monitor);
                        monitor = null;
                    }
                    if (udevContext != null) {
                        udev.udev_unref(udevContext);
                        udevContext = null;
                    }
                }
        }
    }

    @Override
    public void stopMonitor(DevChangeEnum devChangeEnum) {
        // Values other than DISPLAY are ignored.
        if(devChangeEnum.equals(DevChangeEnum.DISPLAY)){
            // The monitor loop sees the flag and releases the monitor and context itself.
            isStopDisplayMonitor = true;
            log.info("HDMI Monitoring stopped.");
        }

    }

    @Override
    public void start() {
        running = true;
    }

    @Override
    public void stop() {
        stopMonitor(DevChangeEnum.DISPLAY);
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }


    private static String buildHdmiDeviceInfo(final UdevListener.LibUdev udev, Pointer device) {
        return udev.udev_device_get_property_value(device, "DEVPATH");
    }

    /**
     * Diffs the HDMI set read from the event's device path against the cache, calls back once for
     * each kind of change, then updates the cache. For example, cache {A, B} and new set {B, C}
     * give added [C], which is reported first under P0702002 with description C. Removed [A] is
     * then reported under P0702001 with description A, and the cache becomes {B, C}.
     */
    private static void checkHdmiEvent(String hdmiDeviceInfo, DevChange changeEvent, Function<DevChange, Void> callback) {
        Set<String> newConnectedHdmi = UdevListener.getConnectedHdmi(hdmiDeviceInfo);
        log.info("the newConnectedHdmi: {}", newConnectedHdmi);

        List<String> addedHdmi = newConnectedHdmi.stream()
                .filter(hdmi -> !cacheHdmiDevices.contains(hdmi))
                .collect(Collectors.toList());
        // Every cached device missing from the new set counts as removed, whatever device path the
        // event came from.
        List<String> removedHdmi = cacheHdmiDevices.stream()
                .filter(hdmi -> !newConnectedHdmi.contains(hdmi))
                .collect(Collectors.toList());


        if (CollectionUtil.isNotEmpty(addedHdmi)) {
            changeEvent.setIncidentId("P0702002");
            changeEvent.setChangeDevDesc(String.join(",",addedHdmi));
            log.info("HdmiListener - callback -params:{}",changeEvent);
            callback.apply(changeEvent);
        }

        if (CollectionUtil.isNotEmpty(removedHdmi)) {
            changeEvent.setIncidentId("P0702001");
            changeEvent.setChangeDevDesc(String.join(",",removedHdmi));
            log.info("HdmiListener - callback -params:{}",changeEvent);
            callback.apply(changeEvent);
        }

        // 当前回调无法上报数量
        if (CollectionUtil.isEmpty(addedHdmi) && CollectionUtil.isEmpty(removedHdmi)) {
            // When nothing was added or removed, such as a change event that leaves the set as it
            // was, the callback still fires under P0702001 with the raw DEVPATH as the
            // description.
            changeEvent.setIncidentId("P0702001");
            changeEvent.setChangeDevDesc(String.join(",",hdmiDeviceInfo));
            log.info("HdmiListener - callback -params:{}",changeEvent);
            callback.apply(changeEvent);
        }

        // The cache is updated only after the callbacks. If a callback throws, the cache stays as
        // it was, and the same diff is seen on the next event.
        removedHdmi.forEach(cacheHdmiDevices::remove);
        cacheHdmiDevices.addAll(addedHdmi);
    }
}
