package com.dortavel.ipcbutlerframe.attributes.manager.def;

import cn.hutool.core.util.StrUtil;
import cn.hutool.system.oshi.OshiUtil;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrDetail;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;

import oshi.software.os.OperatingSystem;

/**
 * Operating system name and version read through OSHI, and the drivers bound to the plug-and-play
 * (PCI and USB) devices from the Linux sysfs.
 */
@Component
public class OperatingSystemManagerImpl extends OperatingSystemManager {

    private static final List<String> PNP_DEVICE_DIRS = Arrays.asList("/sys/bus/pci/devices", "/sys/bus/usb/devices");

    @Override
    public FacilityAttrContent getOperatingSystemInfo() {
        // Family, version and code name, e.g. "Debian GNU/Linux 12 bookworm" or
        // "Windows 10 Pro".
        OperatingSystem os = OshiUtil.getOs();
        String info = Stream.of(os.getFamily(), os.getVersionInfo().getVersion(), os.getVersionInfo().getCodeName())
                .filter(StrUtil::isNotBlank)
                .collect(Collectors.joining(" "));
        return FacilityAttrContent.builder().attrData(info).build();
    }

    @Override
    public FacilityAttrContent getOperatingSystemVersion() {
        // Version with its build, e.g. "12 (bookworm) build 6.1.0-18-amd64" (the build is the
        // kernel release on Linux) or "10 (Pro) build 19045".
        return FacilityAttrContent.builder().attrData(OshiUtil.getOs().getVersionInfo().toString()).build();
    }

    @Override
    public FacilityAttrContent getPnPDrivers() {
        // One detail per device that has a driver bound (device address as record id); attrData
        // joins the distinct driver names with ",".
        List<FacilityAttrDetail> details = new ArrayList<>();
        for (String dir : PNP_DEVICE_DIRS) {
            File[] devices = new File(dir).listFiles();
            if (devices == null) {
                continue;
            }
            Arrays.sort(devices);
            for (File device : devices) {
                File driver = new File(device, "driver");
                if (!driver.exists()) {
                    continue;
                }
                try {
                    details.add(FacilityAttrDetail.builder()
                            .recordId(device.getName())
                            .value(driver.toPath().toRealPath().getFileName().toString())
                            .build());
                } catch (IOException e) {
                    // The device was unbound while being read; it has no driver to list.
                }
            }
        }
        return FacilityAttrContent.builder()
                .attrData(details.stream().map(detail -> (String) detail.getValue()).distinct()
                        .collect(Collectors.joining(",")))
                .attrDetails(details)
                .build();
    }
}
