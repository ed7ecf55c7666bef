package com.dortavel.ipcbutlercommon.common.dto.event;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * One hardware-port control condition: which device class, and what to do with it. Two conditions
 * are equal when they name the same device class, so a new condition replaces the stored one of
 * that class. The key is kept as the text it came with, so a condition whose key names no class
 * (e.g. a legacy key) still converts, with a null {@link #getKey()}.
 */
@Data
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class HwPortControllerDto {

    /** name of the device class */
    @EqualsAndHashCode.Include
    private String key;

    /** 1 block and record, 2 record only (device-side values) */
    private Integer doType;

    private Integer limitType;

    private Integer value;

    /**
     * @return the device class the key names, or null when it names none
     */
    public DeviceHardwareEnum getKey() {
        for (DeviceHardwareEnum value : DeviceHardwareEnum.values()) {
            if (value.name().equals(key)) {
                return value;
            }
        }
        return null;
    }

    /**
     * Controllable device classes. The name is the display name the device-change callbacks use;
     * the group says which native call controls the class ("Normal" and "Storage" devices, "NET"
     * network adapters); the ids are the native device or network ids.
     */
    public enum DeviceHardwareEnum {

        USB_DRIVE("U盘", "Storage", 0x01),
        MOUSE_KEYBOARD("鼠标键盘", "Normal", 0x02, 0x03),
        USB_HUB("USB扩展坞", "Normal", 0x04),
        OTHER_USB("其他USB", "Normal", 0x05, 0x06),
        DOCK_NETWORK("转接坞", "NET", 0x03),
        WIFI("无线WIFI", "NET", 0x01),
        MOBILE_NETWORK("4G/5G模块", "NET", 0x02);

        private final String name;

        private final String hwGroup;

        private final List<Integer> newHwDeviceIds;

        DeviceHardwareEnum(String name, String hwGroup, Integer... newHwDeviceIds) {
            this.name = name;
            this.hwGroup = hwGroup;
            this.newHwDeviceIds = Collections.unmodifiableList(Arrays.asList(newHwDeviceIds));
        }

        public String getName() {
            return name;
        }

        public String getHwGroup() {
            return hwGroup;
        }

        public List<Integer> getNewHwDeviceIds() {
            return newHwDeviceIds;
        }
    }
}
