package com.dortavel.ipcbutlerframe.attributes.manager.def;

import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrDetail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

import oshi.util.FileUtil;

/**
 * Camera drivers from the Linux video4linux devices: one detail per camera (its name as record
 * id, the kernel driver bound to it as value, e.g. "uvcvideo"); attrData joins the distinct
 * drivers with ",". No camera gives "" and no details.
 */
@Component
public class CameraManagerImpl extends CameraManager {

    private static final Logger log = LoggerFactory.getLogger(CameraManagerImpl.class);

    private static final String VIDEO4LINUX_DIR = "/sys/class/video4linux";

    @Override
    public FacilityAttrContent getCameraDrivers() {
        File[] videoNodes = new File(VIDEO4LINUX_DIR).listFiles((dir, name) -> name.startsWith("video"));
        // A camera often has several nodes (video0 for frames, video1 for metadata) on the same
        // device, so nodes are grouped by device and the camera is listed once.
        Map<Path, FacilityAttrDetail> cameras = new LinkedHashMap<>();
        if (videoNodes != null) {
            Arrays.sort(videoNodes);
            for (File node : videoNodes) {
                try {
                    Path device = node.toPath().resolve("device").toRealPath();
                    String driver = device.resolve("driver").toRealPath().getFileName().toString();
                    String name = StrUtil.blankToDefault(StrUtil.trim(
                            FileUtil.getStringFromFile(node.getPath() + "/name")), node.getName());
                    cameras.putIfAbsent(device, FacilityAttrDetail.builder().recordId(name).value(driver).build());
                } catch (IOException e) {
                    // A node with no bound device or driver has nothing to report.
                    log.debug("no driver for video node {}.", node, e);
                }
            }
        }
        List<FacilityAttrDetail> details = new ArrayList<>(cameras.values());
        return FacilityAttrContent.builder()
                .attrData(details.stream().map(detail -> (String) detail.getValue()).distinct()
                        .collect(Collectors.joining(",")))
                .attrDetails(details)
                .build();
    }
}
