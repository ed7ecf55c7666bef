/*
 * Reports attached USB and display devices on Linux. getUsbDeviceSet turns each output line of
 * lsusb into a set entry. buildDeviceInfo reads nine udev attributes from a device pointer, taking
 * each from the parent when the device's own value is blank, and packs them into a UsbDevice.
 * LibUdev is the JNA binding that supplies those pointers. getConnectedHdmi lists connector
 * entries under a sysfs card directory and keeps those whose status file reports a connection.
 */
package com.dortavel.ipcbutlerframe.event.utils;

import cn.hutool.core.collection.CollectionUtil;
import cn.hutool.core.collection.ConcurrentHashSet;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.ArrayUtil;

import com.dortavel.ipcbutlercommon.common.utils.CommandExecutionUtil;
import com.sun.jna.Library;
import com.sun.jna.Pointer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

@Slf4j
public class UdevListener {

    /**
     * Path relative to /sys, in the form getConnectedHdmi expects: that method prefixes "/sys"
     * before listing the directory.
     */
    public static final String HDMI_DEVICE_PATH_DEF = "/devices/pci0000:00/0000:00:02.0/drm/card0";
    private static boolean listenerFlag = true;
    /**
     * Hutool concurrent sets, so several threads can add and remove entries without an external
     * lock.
     */
    private static Set<String> cacheUsbDevices = new ConcurrentHashSet<>();
    private static Set<String> cacheHdmiDevices = new ConcurrentHashSet<>();

    /**
     * Runs lsusb and gives one entry per output line, trimmed. Identical lines collapse into one
     * entry. A null or empty command result yields an immutable empty set, so callers should not
     * try to add to the returned set.
     */
    public static Set<String> getUsbDeviceSet() {
        List<String> executeResult = CommandExecutionUtil.executeLinuxCommand("lsusb");
        if (CollectionUtil.isEmpty(executeResult)) {
            return Collections.emptySet();
        }
        // Trimming stops a line that differs only by leading or trailing whitespace from being
        // stored as a second entry.
        return executeResult.stream()
                .map(StringUtils::trim)
                .collect(Collectors.toSet());
    }

    /**
     * For each attribute, the device's value wins unless it is null, empty or whitespace. Then the
     * parent's value is used, or "" when parent is null. If the parent's value is itself null, the
     * field ends up null, not "". Neither pointer is released here, so the caller keeps ownership
     * of both.
     */
    public static UsbDevice buildDeviceInfo(final LibUdev udev, Pointer device, Pointer parent) {
        // 设备节点
        String devNode = StringUtils.defaultIfBlank(udev.udev_device_get_devnode(device),
                Objects.nonNull(parent) ? udev.udev_device_get_devnode(parent) : "");
        // 驱动名称
        String driver = StringUtils.defaultIfBlank(udev.udev_device_get_driver(device),
                Objects.nonNull(parent) ? udev.udev_device_get_driver(parent) : "");

        // 设备类型
        String devType = StringUtils.defaultIfBlank(udev.udev_device_get_devtype(device),
                Objects.nonNull(parent) ? udev.udev_device_get_devtype(parent) : "");

        // 设备厂商 ID
        String devVendor = StringUtils.defaultIfBlank(udev.udev_device_get_property_value(device, "ID_VENDOR"),
                Objects.nonNull(parent) ? udev.udev_device_get_property_value(parent, "ID_VENDOR") : "");

        // 设备产品 ID
        String devProduct = StringUtils.defaultIfBlank(udev.udev_device_get_property_value(device, "ID_PRODUCT"),
                Objects.nonNull(parent) ? udev.udev_device_get_property_value(parent, "ID_PRODUCT") : "");

        // 设备序列号
        String devSerial = StringUtils.defaultIfBlank(udev.udev_device_get_property_value(device, "ID_SERIAL_SHORT"),
                Objects.nonNull(parent) ? udev.udev_device_get_property_value(parent, "ID_SERIAL_SHORT") : "");

        // 设备路径
        String devPath = StringUtils.defaultIfBlank(udev.udev_device_get_property_value(device, "ID_PATH"),
                Objects.nonNull(parent) ? udev.udev_device_get_property_value(parent, "ID_PATH") : "");

        // 设备model
        String devModel = StringUtils.defaultIfBlank(udev.udev_device_get_property_value(device, "ID_MODEL"),
                Objects.nonNull(parent) ? udev.udev_device_get_property_value(parent, "ID_MODEL") : "");

        // 设备字库中的model
        String devModelByDatabase = StringUtils.defaultIfBlank(udev.udev_device_get_property_value(device, "ID_MODEL_FROM_DATABASE"),
                Objects.nonNull(parent) ? udev.udev_device_get_property_value(parent, "ID_MODEL_FROM_DATABASE") : "");

        // Logs all nine resolved values at info level on every call, one per line.
        log.info("\n" +
                        "devNode: {}\n" +
                        " driver: {}\n" +
                        " devType: {}\n" +
                        " devVendor: {}\n" +
                        " devProduct: {}\n" +
                        " devSerial: {}\n" +
                        " devPath: {}\n" +
                        " devModel: {}\n" +
                        " devModelByDatabase: {}\n" + " ",
                devNode, driver, devType, devVendor, devProduct, devSerial, devPath, devModel, devModelByDatabase);
        // Fields are passed through as resolved, so any of them may be "" or null.
        return UsbDevice.builder()
                .devNode(devNode)
                .driver(driver)
                .devType(devType)
                .devVendor(devVendor)
                .devProduct(devProduct)
                .devSerial(devSerial)
                .devPath(devPath)
                .devModel(devModel)
                .devModelByDatabase(devModelByDatabase)
                .build();
    }

    /**
     * JNA maps each method by name to the libudev C function of the same name, so renaming a
     * method breaks the binding. Returned C strings come back as Java Strings. Returned Pointers
     * are native handles, and the ones that carry a reference must be released with the matching
     * unref call.
     */
    public interface LibUdev extends Library {
        Pointer udev_new();

        /**
         * libudev accepts "udev" for events after udev rule processing or "kernel" for raw kernel
         * events.
         */
        Pointer udev_monitor_new_from_netlink(Pointer udev, String name);

        /**
         * A null devtype matches every devtype within the subsystem. Filters should be in place
         * before udev_monitor_enable_receiving so they apply from the first event.
         */
        void udev_monitor_filter_add_match_subsystem_devtype(Pointer monitor, String subsystem, String devtype);

        /**
         * libudev returns 0 on success and a negative errno value on failure.
         */
        int udev_monitor_enable_receiving(Pointer monitor);

        /**
         * The monitor socket is non-blocking by default, so this can return null when no event is
         * queued. A non-null device must be released with udev_device_unref.
         */
        Pointer udev_monitor_receive_device(Pointer monitor);

        /**
         * Gives the event's action text, such as the lowercase strings held by Action.
         */
        String udev_device_get_action(Pointer device);

        String udev_device_get_devnode(Pointer device);

        String udev_device_get_driver(Pointer device);

        String udev_device_get_devtype(Pointer device);

        /**
         * The parent is owned by the child device and is freed with it, so it must not be passed
         * to udev_device_unref.
         */
        Pointer udev_device_get_parent(Pointer device);

        /**
         * Returns null when no ancestor matches. The result follows the same ownership rule as
         * udev_device_get_parent.
         */
        Pointer udev_device_get_parent_with_subsystem_devtype(Pointer device, String subsystem, String devtype);

        String udev_device_get_property_value(Pointer device, String key);

        String udev_device_get_sysattr_value(Pointer device, String sysattr);

        /**
         * Returns the first property entry. Walk the list with udev_list_entry_get_next until it
         * returns null, reading each pair with the name and value getters.
         */
        Pointer udev_device_get_properties_list_entry(Pointer device);

        Pointer udev_list_entry_get_next(Pointer entry);

        String udev_list_entry_get_name(Pointer entry);

        String udev_list_entry_get_value(Pointer entry);

        /**
         * The descriptor can be polled to wait for events before calling
         * udev_monitor_receive_device.
         */
        int udev_monitor_get_fd(Pointer monitor);

        void udev_device_unref(Pointer device);

        void udev_monitor_unref(Pointer monitor);

        void udev_unref(Pointer udev);
    }

    /**
     * Define a static class to hold device information
     */
    public static class UsbDevice {
        /**
         * All nine fields take part in equals, hashCode and toString.
         */
        private String devNode, driver, devType, devVendor, devProduct, devSerial, devPath, devModel, devModelByDatabase;

        /**
         * Package-private, so code outside this package has to go through builder().
         */
        UsbDevice(final String devNode, final String driver, final String devType, final String devVendor, final String devProduct, final String devSerial, final String devPath, final String devModel, final String devModelByDatabase) {
            this.devNode = devNode;
            this.driver = driver;
            this.devType = devType;
            this.devVendor = devVendor;
            this.devProduct = devProduct;
            this.devSerial = devSerial;
            this.devPath = devPath;
            this.devModel = devModel;
            this.devModelByDatabase = devModelByDatabase;
        }

        public static UsbDeviceBuilder builder() {
            return new UsbDeviceBuilder();
        }

        public String getDevNode() {
            return this.devNode;
        }

        public String getDriver() {
            return this.driver;
        }

        public String getDevType() {
            return this.devType;
        }

        public String getDevVendor() {
            return this.devVendor;
        }

        public String getDevProduct() {
            return this.devProduct;
        }

        public String getDevSerial() {
            return this.devSerial;
        }

        public String getDevPath() {
            return this.devPath;
        }

        public String getDevModel() {
            return this.devModel;
        }

        public String getDevModelByDatabase() {
            return this.devModelByDatabase;
        }

        /**
         * The setters change fields that hashCode depends on. A UsbDevice mutated while stored in
         * a hash-based set can no longer be found there.
         */
        public void setDevNode(final String devNode) {
            this.devNode = devNode;
        }

        public void setDriver(final String driver) {
            this.driver = driver;
        }

        public void setDevType(final String devType) {
            this.devType = devType;
        }

        public void setDevVendor(final String devVendor) {
            this.devVendor = devVendor;
        }

        public void setDevProduct(final String devProduct) {
            this.devProduct = devProduct;
        }

        public void setDevSerial(final String devSerial) {
            this.devSerial = devSerial;
        }

        public void setDevPath(final String devPath) {
            this.devPath = devPath;
        }

        public void setDevModel(final String devModel) {
            this.devModel = devModel;
        }

        public void setDevModelByDatabase(final String devModelByDatabase) {
            this.devModelByDatabase = devModelByDatabase;
        }

        /**
         * Two devices are equal only when all nine fields match, with null equal only to null.
         */
        @Override
        public boolean equals(final Object o) {
            if (o == this) return true;
            if (!(o instanceof UsbDevice)) return false;
            final UsbDevice other = (UsbDevice) o;
            // A subclass that overrides canEqual can refuse equality here, keeping equals
            // symmetric across the hierarchy.
            if (!other.canEqual(this)) return false;
            final Object this$devNode = this.getDevNode();
            final Object other$devNode = other.getDevNode();
            if (this$devNode == null ? other$devNode != null : !this$devNode.equals(other$devNode)) return false;
            final Object this$driver = this.getDriver();
            final Object other$driver = other.getDriver();
            if (this$driver == null ? other$driver != null : !this$driver.equals(other$driver)) return false;
            final Object this$devType = this.getDevType();
            final Object other$devType = other.getDevType();
            if (this$devType == null ? other$devType != null : !this$devType.equals(other$devType)) return false;
            final Object this$devVendor = this.getDevVendor();
            final Object other$devVendor = other.getDevVendor();
            if (this$devVendor == null ? other$devVendor != null : !this$devVendor.equals(other$devVendor))
                return false;
            final Object this$devProduct = this.getDevProduct();
            final Object other$devProduct = other.getDevProduct();
            if (this$devProduct == null ? other$devProduct != null : !this$devProduct.equals(other$devProduct))
                return false;
            final Object this$devSerial = this.getDevSerial();
            final Object other$devSerial = other.getDevSerial();
            if (this$devSerial == null ? other$devSerial != null : !this$devSerial.equals(other$devSerial))
                return false;
            final Object this$devPath = this.getDevPath();
            final Object other$devPath = other.getDevPath();
            if (this$devPath == null ? other$devPath != null : !this$devPath.equals(other$devPath)) return false;
            final Object this$devModel = this.getDevModel();
            final Object other$devModel = other.getDevModel();
            if (this$devModel == null ? other$devModel != null : !this$devModel.equals(other$devModel)) return false;
            final Object this$devModelByDatabase = this.getDevModelByDatabase();
            final Object other$devModelByDatabase = other.getDevModelByDatabase();
            if (this$devModelByDatabase == null ? other$devModelByDatabase != null : !this$devModelByDatabase.equals(other$devModelByDatabase))
                return false;
            return true;
        }

        protected boolean canEqual(final Object other) {
            return other instanceof UsbDevice;
        }

        @Override
        public int hashCode() {
            // Each field folds in as result*59 plus its hash, or 43 for null. With every field
            // null, the first step gives 1*59+43 = 102. Int overflow wraps silently, which is
            // harmless because only consistency with equals matters.
            final int PRIME = 59;
            int result = 1;
            final Object $devNode = this.getDevNode();
            result = result * PRIME + ($devNode == null ? 43 : $devNode.hashCode());
            final Object $driver = this.getDriver();
            result = result * PRIME + ($driver == null ? 43 : $driver.hashCode());
            final Object $devType = this.getDevType();
            result = result * PRIME + ($devType == null ? 43 : $devType.hashCode());
            final Object $devVendor = this.getDevVendor();
            result = result * PRIME + ($devVendor == null ? 43 : $devVendor.hashCode());
            final Object $devProduct = this.getDevProduct();
            result = result * PRIME + ($devProduct == null ? 43 : $devProduct.hashCode());
            final Object $devSerial = this.getDevSerial();
            result = result * PRIME + ($devSerial == null ? 43 : $devSerial.hashCode());
            final Object $devPath = this.getDevPath();
            result = result * PRIME + ($devPath == null ? 43 : $devPath.hashCode());
            final Object $devModel = this.getDevModel();
            result = result * PRIME + ($devModel == null ? 43 : $devModel.hashCode());
            final Object $devModelByDatabase = this.getDevModelByDatabase();
            result = result * PRIME + ($devModelByDatabase == null ? 43 : $devModelByDatabase.hashCode());
            return result;
        }

        @Override
        public String toString() {
            // Null fields print as the text "null".
            return "UdevListener.UsbDevice(devNode=" + this.getDevNode() + ", driver=" + this.getDriver() + ", devType=" + this.getDevType() + ", devVendor=" + this.getDevVendor() + ", devProduct=" + this.getDevProduct() + ", devSerial=" + this.getDevSerial() + ", devPath=" + this.getDevPath() + ", devModel=" + this.getDevModel() + ", devModelByDatabase=" + this.getDevModelByDatabase() + ")";
        }

        /**
         * Any field not set before build() stays null in the resulting device.
         */
        public static class UsbDeviceBuilder {
            private String devNode;
            private String driver;
            private String devType;
            private String devVendor;
            private String devProduct;
            private String devSerial;
            private String devPath;
            private String devModel;
            private String devModelByDatabase;

            UsbDeviceBuilder() {
            }

            public UsbDeviceBuilder devNode(final String devNode) {
                this.devNode = devNode;
                return this;
            }

            public UsbDeviceBuilder driver(final String driver) {
                this.driver = driver;
                return this;
            }

            public UsbDeviceBuilder devType(final String devType) {
                this.devType = devType;
                return this;
            }

            public UsbDeviceBuilder devVendor(final String devVendor) {
                this.devVendor = devVendor;
                return this;
            }

            public UsbDeviceBuilder devProduct(final String devProduct) {
                this.devProduct = devProduct;
                return this;
            }

            public UsbDeviceBuilder devSerial(final String devSerial) {
                this.devSerial = devSerial;
                return this;
            }

            public UsbDeviceBuilder devPath(final String devPath) {
                this.devPath = devPath;
                return this;
            }

            public UsbDeviceBuilder devModel(final String devModel) {
                this.devModel = devModel;
                return this;
            }

            public UsbDeviceBuilder devModelByDatabase(final String devModelByDatabase) {
                this.devModelByDatabase = devModelByDatabase;
                return this;
            }

            /**
             * Each call creates a new UsbDevice from the builder's current values, so one builder
             * can produce several devices.
             */
            public UsbDevice build() {
                return new UsbDevice(this.devNode, this.driver, this.devType, this.devVendor, this.devProduct, this.devSerial, this.devPath, this.devModel, this.devModelByDatabase);
            }

            @Override
            public String toString() {
                return "UdevListener.UsbDevice.UsbDeviceBuilder(devNode=" + this.devNode + ", driver=" + this.driver + ", devType=" + this.devType + ", devVendor=" + this.devVendor + ", devProduct=" + this.devProduct + ", devSerial=" + this.devSerial + ", devPath=" + this.devPath + ", devModel=" + this.devModel + ", devModelByDatabase=" + this.devModelByDatabase + ")";
            }
        }
    }

    /**
     * getActionType returns the lowercase action text that udev_device_get_action reports.
     */
    public enum Action {
        ADD("add"), REMOVE("remove");
        private final String actionType;

        Action(final String actionType) {
            this.actionType = actionType;
        }

        public String getActionType() {
            return actionType;
        }
    }

    /**
     * Returns the names of connector entries under /sys plus devicePath whose status file reports
     * a connection. An empty set comes back when the path does not exist, is not a directory or
     * has no entries, and when no connector qualifies.
     */
    public static Set<String> getConnectedHdmi(String devicePath) {
        String fullDevicePath = "/sys" + devicePath;
        boolean exist = FileUtil.exist(fullDevicePath);
        if (!exist) {
            return Collections.emptySet();
        }
        // listFiles returns null when the path is not a directory or cannot be read. The isEmpty
        // check below covers that case as well as an empty directory.
        File[] files = FileUtil.newFile(fullDevicePath).listFiles();

        if (ArrayUtil.isEmpty(files)) {
            return Collections.emptySet();
        }
        List<File> deviceFiles = Arrays.asList(files);
        log.info("the deviceFiles: {}", deviceFiles);
        if (CollectionUtil.isEmpty(deviceFiles)) {
            return Collections.emptySet();
        }
        // The match is a case-sensitive substring test, so a name such as "card0-HDMI-A-1" is
        // kept, and any name containing "DP" also passes.
        List<String> hdmiDevices = deviceFiles.stream()
                .map(File::getName).filter(name -> StringUtils.containsAny(name, "HDMI", "DP", "DVI", "VGA"))
                .collect(Collectors.toList());
        log.info("the HDMI device:{}", hdmiDevices);
        return hdmiDevices.stream().filter(name -> {
                    StringBuilder statusFilePath = new StringBuilder();
                    // For the example name this reads fullDevicePath + "/card0-HDMI-A-1/status".
                    statusFilePath.append(fullDevicePath).append("/").append(name).append("/status");
                    try {
                        String status = IOUtils.toString(Paths.get(statusFilePath.toString()).toUri(), StandardCharsets.UTF_8);
                        log.debug("the hdmi device status:{}", status);
                        // The check must run before the "connected" test, because "disconnected"
                        // contains "connected" and would otherwise be accepted.
                        if (StringUtils.contains(status, "disconnected")) {
                            return false;
                        }
                        // Any other status text, such as "unknown", is treated as not connected.
                        if (!StringUtils.contains(status, "connected")) {
                            return false;
                        }
                        return true;
                    } catch (IOException e) {
                        log.error("get status error.", e);
                        return false;
                    }
                })
                .collect(Collectors.toSet());
    }
}
