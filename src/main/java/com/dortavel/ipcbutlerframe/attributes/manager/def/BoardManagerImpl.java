package com.dortavel.ipcbutlerframe.attributes.manager.def;

import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.system.oshi.OshiUtil;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrDetail;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.stereotype.Component;

import oshi.hardware.Firmware;
import oshi.util.FileUtil;

/**
 * Baseboard attributes read through OSHI (type, version, BIOS, fans) and, for the temperature,
 * from the Linux thermal and hwmon sensors.
 */
@Component
public class BoardManagerImpl extends BoardManager {

    private static final String UNKNOWN = "unknown";

    private static final String THERMAL_DIR = "/sys/class/thermal";
    private static final String HWMON_DIR = "/sys/class/hwmon";

    /**
     * The ACPI thermal zone measures the board, not the processor.
     */
    private static final String ACPI_THERMAL_ZONE_TYPE = "acpitz";

    /**
     * hwmon labels of board sensors on Super I/O chips (e.g. "SYSTIN", "Motherboard").
     */
    private static final String BOARD_SENSOR_LABEL = "(?i).*(SYSTIN|board).*";

    /**
     * Fan names as the fan monitors expect them: the first fan is boardFan1, which they take as
     * the CPU fan when no fan is named boardFan(CPU).
     */
    private static final String FAN_NAME_PREFIX = "boardFan";

    @Override
    public FacilityAttrContent getBoardType() {
        return FacilityAttrContent.builder().attrData(OshiUtil.getSystem().getBaseboard().getModel()).build();
    }

    @Override
    public FacilityAttrContent getBoardVersion() {
        return FacilityAttrContent.builder().attrData(OshiUtil.getSystem().getBaseboard().getVersion()).build();
    }

    @Override
    public FacilityAttrContent getBoardDriverInfo() {
        // The BIOS (firmware) of the board: maker, version and release date, e.g.
        // "American Megatrends Inc. 1.20 2021-03-05".
        Firmware firmware = OshiUtil.getSystem().getFirmware();
        String biosInfo = Stream.of(firmware.getManufacturer(), firmware.getVersion(), firmware.getReleaseDate())
                .filter(StrUtil::isNotBlank)
                .filter(value -> !UNKNOWN.equalsIgnoreCase(value))
                .collect(Collectors.joining(" "));
        return FacilityAttrContent.builder().attrData(StrUtil.blankToDefault(biosInfo, UNKNOWN)).build();
    }

    @Override
    public FacilityAttrContent getBoardTemp() {
        // Highest board sensor reading in ℃, 1 decimal; 0.0 when the machine has no board sensor.
        List<Double> temps = readAcpiZoneTemps();
        if (temps.isEmpty()) {
            temps = readHwmonBoardTemps();
        }
        double boardTemp = temps.stream().mapToDouble(Double::doubleValue).max().orElse(0D);
        return FacilityAttrContent.builder().attrData(NumberUtil.round(boardTemp, 1).doubleValue()).build();
    }

    @Override
    public FacilityAttrContent getBoardFan() {
        // One detail whose value maps each fan to its speed in RPM (Integer); no details when the
        // machine reports no fan. attrData lists them as "boardFan1:1200,boardFan2:800".
        int[] fanSpeeds = OshiUtil.getSensors().getFanSpeeds();
        Map<String, Integer> fans = new LinkedHashMap<>();
        for (int index = 0; index < fanSpeeds.length; index++) {
            fans.put(FAN_NAME_PREFIX + (index + 1), fanSpeeds[index]);
        }
        List<FacilityAttrDetail> details = fans.isEmpty() ? Collections.emptyList()
                : Collections.singletonList(FacilityAttrDetail.builder().recordId(FAN_NAME_PREFIX).value(fans).build());
        return FacilityAttrContent.builder()
                .attrData(fans.entrySet().stream()
                        .map(fan -> fan.getKey() + ":" + fan.getValue())
                        .collect(Collectors.joining(",")))
                .attrDetails(details)
                .build();
    }

    private static List<Double> readAcpiZoneTemps() {
        List<Double> temps = new ArrayList<>();
        for (File zone : listDir(THERMAL_DIR, "thermal_zone")) {
            if (ACPI_THERMAL_ZONE_TYPE.equals(StrUtil.trim(FileUtil.getStringFromFile(zone.getPath() + "/type")))) {
                addMilliDegrees(temps, zone.getPath() + "/temp");
            }
        }
        return temps;
    }

    private static List<Double> readHwmonBoardTemps() {
        List<Double> temps = new ArrayList<>();
        for (File hwmon : listDir(HWMON_DIR, "hwmon")) {
            for (File label : listDir(hwmon.getPath(), "temp")) {
                String name = label.getName();
                if (name.endsWith("_label")
                        && ReUtil.isMatch(BOARD_SENSOR_LABEL, StrUtil.trim(FileUtil.getStringFromFile(label.getPath())))) {
                    addMilliDegrees(temps, hwmon.getPath() + "/" + StrUtil.removeSuffix(name, "_label") + "_input");
                }
            }
        }
        return temps;
    }

    /**
     * Sysfs gives temperatures in millidegrees: "45000" is 45.0 ℃. Unreadable or zero readings
     * are left out.
     */
    private static void addMilliDegrees(List<Double> temps, String path) {
        long milliDegrees = FileUtil.getLongFromFile(path);
        if (milliDegrees > 0) {
            temps.add(milliDegrees / 1000D);
        }
    }

    private static List<File> listDir(String dir, String namePrefix) {
        File[] files = new File(dir).listFiles((parent, name) -> name.startsWith(namePrefix));
        return files == null ? Collections.emptyList() : Arrays.asList(files);
    }
}
