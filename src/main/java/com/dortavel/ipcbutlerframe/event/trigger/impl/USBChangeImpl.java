/*
 * Watches USB device additions and removals through libudev on non-Windows hosts and hands each
 * one to a callback as a DevChange. On Windows it only stores the callback in
 * EventApplicationContext. init loads the native library once after construction. startMonitor
 * then keeps the calling thread in a loop that wakes every 500 ms. On each add or remove event,
 * the loop compares a fresh snapshot of USB device ids from UdevListener with the static cache,
 * reports the difference, and replaces the cache. stopMonitor sets a volatile flag that the loop
 * checks on its next wake.
 */
package com.dortavel.ipcbutlerframe.event.trigger.impl;

import cn.hutool.core.collection.ConcurrentHashSet;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.dto.event.DevChange;
import com.dortavel.ipcbutlercommon.common.enums.event.DevChangeEnum;
import com.dortavel.ipcbutlercommon.common.utils.WaitUtil;
import com.dortavel.ipcbutlercommon.context.ApplicationContext;
import com.dortavel.ipcbutlerframe.common.context.EventApplicationContext;
import com.dortavel.ipcbutlerframe.event.trigger.IDevChangeMonitor;
import com.dortavel.ipcbutlerframe.event.utils.UdevListener;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.SmartLifecycle;

/**
 * <p>
 * 监听USB设备变化情况。
 * <p>
 */
@org.springframework.stereotype.Component("usbStatusMonitor")
public class USBChangeImpl implements IDevChangeMonitor, SmartLifecycle {
    private static final Logger log = LoggerFactory.getLogger(USBChangeImpl.class);

    /**
     * Only tracks SmartLifecycle start and stop; it is not tied to whether the monitor loop is
     * running.
     */
    private boolean running = false;
    private UdevListener.LibUdev udev;
    private Pointer udevContext ;
    private Pointer monitor ;
    /**
     * The last USB device snapshot. It is static, so every instance shares it, and each new
     * snapshot is compared against it to find the changed ids.
     */
    private static Set<String> cacheUsbDevices = new ConcurrentHashSet<>();

    /**
     * Volatile so that a stop requested from another thread is seen by the monitor loop on its
     * next wake.
     */
    private volatile boolean isStopUsbMonitor = false;


    @PostConstruct
    public void init() {
        if (!ApplicationContext.isWindows()) {
            try {
                // On Windows, or if loading fails, udev stays null, and startMonitor then returns
                // at once.
                udev = Native.loadLibrary("udev", UdevListener.LibUdev.class);
            } catch (Throwable e) {// NOSONAR
                log.error("load udev library error.", e);
            }
        }
    }

    @Override
    public void startMonitor(DevChangeEnum devChangeEnum, Function<DevChange, Void> callback){
        // On Windows the vendor DLL callbacks (event.utils.win) report changes through this map.
        if (ApplicationContext.isWindows()) {
            EventApplicationContext.setCallbackMap(devChangeEnum.name(), callback);
            return;
        }
        // Only the USB kind opens a udev monitor; other kinds do nothing on non-Windows hosts.
        if (devChangeEnum.equals(DevChangeEnum.USB)) {
                if (udev == null) {
                    log.warn("udev library not loaded, USB monitor not started.");
                    return;
                }
                log.info("start USB monitor");
                udevContext = udev.udev_new();
                log.info("start USB monitor use udev");
                if (udevContext==null) {
                    log.warn("Failed to create udev object.");
                }
                // The "udev" netlink source delivers events after udev has processed them, rather
                // than the raw kernel events.
                monitor = udev.udev_monitor_new_from_netlink(udevContext, "udev");
                if (monitor==null) {
                    log.warn("Failed to create udev monitor.");
                    udev.udev_unref(udevContext);
                    udevContext = null;
                }
                // One event object is reused for every change; its incident id is reset after each
                // callback.
                DevChange changeEvent = new DevChange();
                changeEvent.setChangeDev(devChangeEnum);

            // Cleared so that a monitor started again after an earlier stop is not stopped at
            // once.
            isStopUsbMonitor = false;
            try {
                    // Seeds the cache with the devices present at start, so the first event's
                    // difference holds only what changed.
                    Set<String> originalUsbDevices = UdevListener.getUsbDeviceSet();
                    cacheUsbDevices.addAll(originalUsbDevices);
                    // Without a monitor the method returns before the loop, and the finally block
                    // releases whatever handles are still held.
                    if (monitor==null) {
                        log.warn("Failed to create udev monitor.");
                        if (udevContext==null) {
                            log.warn("Failed to create udev object.");
                            return;
                        }
                        monitor = udev.udev_monitor_new_from_netlink(udevContext, "udev");
                        return ;
                    }
                    // The subsystem "usb" with devtype "usb_device" limits events to whole USB
                    // devices. The filter is installed before receiving is enabled.
                    udev.udev_monitor_filter_add_match_subsystem_devtype(monitor, "usb", "usb_device");
                    udev.udev_monitor_enable_receiving(monitor);
                    while (true) {
                        WaitUtil.waitMilli(500);
                        if (isStopUsbMonitor) {
                            return;
                        }
                        try {
                            Pointer device = udev.udev_monitor_receive_device(monitor);
                            // A null device means nothing was received on this pass, so the loop
                            // sleeps and polls again.
                            if (device==null) {
                                continue;
                            }

                            String action = udev.udev_device_get_action(device);
                            if (StringUtils.isBlank(action)) {
                                // Falls back to the ACTION property when the device gives no
                                // action directly.
                                action = udev.udev_device_get_property_value(device, "ACTION");
                            }
                            // Events other than add and remove, such as change or bind, are
                            // skipped without touching the cache.
                            if(!StringUtils.equalsAny(action, UdevListener.Action.ADD.getActionType(),UdevListener.Action.REMOVE.getActionType())){
                                log.debug("not add and remove device events.");
                                continue;
                            }
                            log.info("udev detected usb device {} events.", action);

                            // The snapshot is taken after the event so it already reflects the
                            // device that arrived or left.
                            Set<String> nowUsbDevices = UdevListener.getUsbDeviceSet();
                            // 1.取缓存中的设备信息
                            // 2.获取现在的设备信息，得到新的list，跟新缓存

                            getUsbDeviceChangeInfo(device,action,nowUsbDevices , changeEvent);
                            // The cache is replaced only after the difference is computed;
                            // swapping the two steps would make every difference empty.
                            cacheUsbDevices.clear();
                            cacheUsbDevices.addAll(nowUsbDevices);
                            log.info("USBChangeImpl - callback -params:{}", changeEvent);

                            // Runs on the monitor thread. An exception from the callback is caught
                            // below and the loop goes on.
                            callback.apply(changeEvent);
                            changeEvent.setIncidentId("");
                        } catch (Exception e) {
                            log.error("USBListener error.", e);
                        }
                    }
                } catch (Throwable e) {// NOSONAR
                    log.error("USBListener error.", e);
                } finally {
                    // Released by this thread, which receives on them, so a stop never frees them
                    // during a receive; nulled so that they are released once.
                    if(monitor != null) {
                        udev.udev_monitor_unref(monitor);
                        monitor = null;
                    }
                    if(udevContext != null) {
                        udev.udev_unref(udevContext);
                        udevContext = null;
                    }
                }

        }
    }

    /**
     * Keeps the description short. When the difference is blank or longer than 150 characters, it
     * is replaced with the JSON of this device's info, built with its usb_device parent. If that
     * JSON is also over 150 characters, the device path is used. For example, several devices
     * removed at once can join to more than 150 characters, and the event's own device then
     * describes the change.
     */
    private String subDescLength(Pointer device,String changeInfo){
        if(StringUtils.isBlank(changeInfo) || StringUtils.length(changeInfo)>150
        ){
            Pointer parent = udev.udev_device_get_parent_with_subsystem_devtype(device, "usb", "usb_device");
            UdevListener.UsbDevice usbDevice = UdevListener.buildDeviceInfo(udev, device, parent);
            changeInfo=JSONUtil.toJsonStr(usbDevice);
            if(StringUtils.length(changeInfo)>150){
                changeInfo=usbDevice.getDevPath();
            }
        }
        log.info("get usb change info: {}", changeInfo);
        return changeInfo;
    }

    @Override
    public void stopMonitor(DevChangeEnum devChangeEnum) {
        // The callback is removed for every kind, which also covers the Windows path.
        EventApplicationContext.removeCallbackMap(devChangeEnum.name());
        if (devChangeEnum.equals(DevChangeEnum.USB)) {
                // The monitor loop sees the flag and releases the monitor and context itself.
                isStopUsbMonitor = true;

                log.info("USB Monitoring stopped.");
        }
    }

    //------------------------------------SmartLifecycle-------------------------------------

    @Override
    public void start() {
        running = true;
    }

    @Override
    public void stop() {
        // The monitor loop exits within about 500 ms of this call and then frees its native
        // handles.
        stopMonitor(DevChangeEnum.USB);
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /**
     * For ADD, the description is every id in the new snapshot that is missing from the cache. For
     * REMOVE, it is every id in the cache that is missing from the new snapshot. For example, with
     * cache {a,b} and now {a,b,c}, an add yields "c"; with cache {a,b,c} and now {a}, a remove
     * yields b and c joined by a comma in set order. Each branch writes its own incident id and
     * the description onto the shared event.
     */
    private void getUsbDeviceChangeInfo(Pointer device,String action,Set<String> nowUsbDevices
            ,DevChange changeEvent) {

        if(StringUtils.equals(action, UdevListener.Action.ADD.getActionType())){
            String changeInfo =  nowUsbDevices.stream().filter(dev -> !cacheUsbDevices.contains(dev))
                    .collect(Collectors.joining(","));
            changeInfo=subDescLength(device, changeInfo);
            changeEvent.setIncidentId("P0701002");
            changeEvent.setChangeDevDesc(changeInfo);
        } else if(StringUtils.equals(action, UdevListener.Action.REMOVE.getActionType())){
            String changeInfo =  cacheUsbDevices.stream().filter(dev -> !nowUsbDevices.contains(dev))
                    .collect(Collectors.joining(","));
            changeInfo=subDescLength(device, changeInfo);
            changeEvent.setIncidentId("P0701001");
            changeEvent.setChangeDevDesc(changeInfo);
        }

    }

}
