/*
 * Feeds fixed smartctl JSON for three disks through a static mock of the shell runner. It checks
 * what DiskSmartUtil keeps of that JSON and what DiskManagerImpl and DiskSmartImpl build from it.
 * The tests pass the refresh result to the manager and the scorer by storing it in
 * AttributeApplicationContext. That map is static, so it is saved before each test and put back
 * after it. An unknown command answers no lines.
 */
package com.dortavel.ipcbutlerframe.attributes;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.tuple;
import static org.mockito.ArgumentMatchers.anyString;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;
import cn.hutool.system.oshi.OshiUtil;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HWPartition;
import oshi.hardware.HardwareAbstractionLayer;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrDetail;
import com.dortavel.ipcbutlercommon.common.entity.health.HealthDetail;
import com.dortavel.ipcbutlercommon.common.utils.CommandExecutionUtil;
import com.dortavel.ipcbutlerframe.attributes.manager.def.DiskManagerImpl;
import com.dortavel.ipcbutlerframe.attributes.utils.DiskSmartUtil;
import com.dortavel.ipcbutlerframe.common.context.AttributeApplicationContext;
import com.dortavel.ipcbutlerframe.health.service.evaluate.DiskSmartImpl;

/**
 * The SMART data of three disks as smartctl prints it in JSON (an NVMe SSD worn to 98 %, a SATA SSD
 * with reallocated sectors and an end-to-end error, a USB-bridged HDD that needs "-d sat" and fails
 * its self-assessment):
 * what the SMART refresh keeps of it, the disk status and temperature built from it, and the SMART
 * health details scored from it. smartctl is answered through a static mock of the command runner,
 * on this thread only.
 */
class SmartctlParsingTest {

    /**
     * Maps each exact command text to the JSON it prints. The keys are the commands the refresh is
     * expected to run, including the second read of /dev/sdb with "-d sat".
     */
    private static final Map<String, String> OUTPUT = new HashMap<>();

    static {
        // The scan lists three devices, in the order sda, sdb, nvme0. The keys that follow hold
        // the -A -i read and the -H check for each of them.
        OUTPUT.put("sudo smartctl --scan -j", """
                {
                  "json_format_version": [1, 0],
                  "smartctl": {"version": [7, 3], "argv": ["smartctl", "--scan", "-j"], "exit_status": 0},
                  "devices": [
                    {"name": "/dev/sda", "info_name": "/dev/sda [SAT]", "type": "sat", "protocol": "ATA"},
                    {"name": "/dev/sdb", "info_name": "/dev/sdb", "type": "scsi", "protocol": "SCSI"},
                    {"name": "/dev/nvme0", "info_name": "/dev/nvme0", "type": "nvme", "protocol": "NVMe"}
                  ]
                }""");
        // percentage_used 98 is what makes PERCENTAGE_USED abnormal and the write life
        // insufficient. Its spare of 100 and media_errors of 0 raise nothing.
        OUTPUT.put("sudo smartctl -A -i /dev/nvme0 -j", """
                {
                  "smartctl": {"version": [7, 3], "argv": ["smartctl", "-A", "-i", "/dev/nvme0", "-j"], "exit_status": 0},
                  "device": {"name": "/dev/nvme0", "info_name": "/dev/nvme0", "type": "nvme", "protocol": "NVMe"},
                  "model_name": "Samsung SSD 970 EVO Plus 500GB",
                  "serial_number": "S4EVNX0N123456A",
                  "firmware_version": "2B2QEXM7",
                  "nvme_smart_health_information_log": {
                    "critical_warning": 0, "temperature": 38, "available_spare": 100, "available_spare_threshold": 10,
                    "percentage_used": 98, "data_units_read": 1234567, "data_units_written": 2345678,
                    "power_on_hours": 8901, "unsafe_shutdowns": 45, "media_errors": 0, "num_err_log_entries": 12,
                    "warning_temp_time": 0, "critical_comp_time": 0
                  },
                  "temperature": {"current": 38},
                  "power_on_time": {"hours": 8901}
                }""");
        OUTPUT.put("sudo smartctl -H /dev/nvme0 -j", """
                {"smartctl": {"exit_status": 0}, "smart_status": {"passed": true, "nvme": {"value": 0}}}""");
        // rotation_rate 0 makes this disk an SSD. Reallocated_Sector_Ct with raw 8 and
        // End-to-End_Error with raw 1 are the two anomalies expected.
        OUTPUT.put("sudo smartctl -A -i /dev/sda -j", """
                {
                  "smartctl": {"version": [7, 3], "argv": ["smartctl", "-A", "-i", "/dev/sda", "-j"], "exit_status": 0},
                  "device": {"name": "/dev/sda", "info_name": "/dev/sda [SAT]", "type": "sat", "protocol": "ATA"},
                  "model_family": "Samsung based SSDs",
                  "model_name": "Samsung SSD 860 EVO 500GB",
                  "serial_number": "S3Z1NB0K123456X",
                  "rotation_rate": 0,
                  "ata_smart_attributes": {"revision": 1, "table": [
                    {"id": 5, "name": "Reallocated_Sector_Ct", "value": 100, "worst": 100, "thresh": 10,
                     "when_failed": "", "flags": {"value": 51, "string": "PO--CK "}, "raw": {"value": 8, "string": "8"}},
                    {"id": 9, "name": "Power_On_Hours", "value": 97, "worst": 97, "thresh": 0,
                     "when_failed": "", "flags": {"value": 50, "string": "-O--CK "}, "raw": {"value": 12345, "string": "12345"}},
                    {"id": 177, "name": "Wear_Leveling_Count", "value": 99, "worst": 99, "thresh": 0,
                     "when_failed": "", "flags": {"value": 19, "string": "PO--C- "}, "raw": {"value": 3, "string": "3"}},
                    {"id": 184, "name": "End-to-End_Error", "value": 99, "worst": 99, "thresh": 97,
                     "when_failed": "", "flags": {"value": 50, "string": "-O--CK "}, "raw": {"value": 1, "string": "1"}}
                  ]},
                  "temperature": {"current": 33}
                }""");
        OUTPUT.put("sudo smartctl -H /dev/sda -j", """
                {"smartctl": {"exit_status": 0}, "smart_status": {"passed": true}}""");
        // Exit status 1, with an error message and no device data. The refresh is expected to read
        // the same disk again with "-d sat".
        OUTPUT.put("sudo smartctl -A -i /dev/sdb -j", """
                {
                  "smartctl": {"version": [7, 3], "argv": ["smartctl", "-A", "-i", "/dev/sdb", "-j"],
                    "messages": [{"string": "/dev/sdb: Unknown USB bridge [0x152d:0x0578 (0x508)]", "severity": "error"}],
                    "exit_status": 1},
                  "local_time": {"time_t": 1705312800, "asctime": "Mon Jan 15 10:00:00 2024 UTC"}
                }""");
        // rotation_rate 5400 makes this disk an HDD. Its one attribute, Current_Pending_Sector,
        // has raw 0.
        OUTPUT.put("sudo smartctl -A -i /dev/sdb -j -d sat", """
                {
                  "smartctl": {"version": [7, 3], "argv": ["smartctl", "-A", "-i", "/dev/sdb", "-j", "-d", "sat"], "exit_status": 0},
                  "device": {"name": "/dev/sdb", "info_name": "/dev/sdb [SAT]", "type": "sat", "protocol": "ATA"},
                  "model_name": "WDC WD40EFRX-68N32N0",
                  "serial_number": "WD-WCC7K1234567",
                  "rotation_rate": 5400,
                  "ata_smart_attributes": {"revision": 16, "table": [
                    {"id": 197, "name": "Current_Pending_Sector", "value": 200, "worst": 200, "thresh": 0,
                     "when_failed": "", "flags": {"value": 50, "string": "-O--CK "}, "raw": {"value": 0, "string": "0"}}
                  ]},
                  "temperature": {"current": 41}
                }""");
        // passed false is what makes this disk FAULT and its self-test false.
        OUTPUT.put("sudo smartctl -H /dev/sdb -j -d sat", """
                {"smartctl": {"exit_status": 8}, "smart_status": {"passed": false}}""");
    }

    /**
     * The static map from before the test, put back afterwards.
     */
    private Map<String, String> smartInfosBefore;

    private MockedStatic<CommandExecutionUtil> commands;

    @BeforeEach
    void smartctlAnswers() {
        smartInfosBefore = AttributeApplicationContext.getDiskSmartInfos();
        commands = Mockito.mockStatic(CommandExecutionUtil.class);
        // Answers each known command with its JSON split into lines, and an unknown command with
        // an empty list.
        commands.when(() -> CommandExecutionUtil.executeLinuxSh(anyString()))
                .thenAnswer(call -> OUTPUT.containsKey(call.<String>getArgument(0))
                        ? OUTPUT.get(call.<String>getArgument(0)).lines().toList() : List.of());
    }

    @AfterEach
    void restore() {
        commands.close();
        AttributeApplicationContext.setDiskSmartInfos(smartInfosBefore);
    }

    @Test
    void eachDiskKeepsItsIdentityTypeTemperatureSelfTestAndAnomalies() {
        // Runs the whole refresh against the mock.
        Map<String, String> disks = DiskSmartUtil.getDiskInfoFromSmart();

        // Keyed by device name, each value being a JSON string.
        assertThat(disks).containsOnlyKeys("/dev/nvme0", "/dev/sda", "/dev/sdb");
        JSONObject nvme = JSONUtil.parseObj(disks.get("/dev/nvme0"));
        assertThat(List.of(nvme.getStr("modelName"), nvme.getStr("serialNumber"), nvme.getStr("diskType"),
                nvme.getStr("diskProtocol"), nvme.getStr("diskTemp"), nvme.getStr("diskHealthSelfTest")))
                .containsExactly("Samsung SSD 970 EVO Plus 500GB", "S4EVNX0N123456A", "SSD", "NVMe", "38", "true");
        // diskSmartAbnormalInfos is a JSON string nested inside the JSON, hence the second parse.
        assertThat(JSONUtil.parseArray(nvme.getStr("diskSmartAbnormalInfos")))
                .extracting(info -> ((JSONObject) info).getStr("incidentId")).containsExactly("PERCENTAGE_USED");
        // NVMe details are name:value pairs taken from the health log.
        assertThat(nvme.getJSONArray("diskSmartInfoDetail").toList(String.class))
                .contains("percentage_used:98", "media_errors:0");

        JSONObject sataSsd = JSONUtil.parseObj(disks.get("/dev/sda"));
        assertThat(List.of(sataSsd.getStr("diskType"), sataSsd.getStr("diskProtocol"))).containsExactly("SSD", "ATA");
        // Anomalies come in table order.
        assertThat(JSONUtil.parseArray(sataSsd.getStr("diskSmartAbnormalInfos")))
                .extracting(info -> ((JSONObject) info).getStr("incidentId"))
                .containsExactly("REALLOCATED_SECTOR_CT", "END_TO_END_ERROR");
        // ATA details start with the first table row, id 5, and its figures 100, 100, 10 and 8 in
        // the order of the JSON fields.
        assertThat(sataSsd.getJSONArray("diskSmartInfoDetail").toList(String.class))
                .startsWith("Reallocated_Sector_Ct(5):当前-100; 最差-100; 阈值-10; 原始-8");

        // read again with "-d sat" after exit status 1; spinning, so a HDD
        JSONObject hdd = JSONUtil.parseObj(disks.get("/dev/sdb"));
        assertThat(List.of(hdd.getStr("serialNumber"), hdd.getStr("diskType"), hdd.getStr("diskProtocol"),
                hdd.getStr("diskHealthSelfTest"))).containsExactly("WD-WCC7K1234567", "HDD", "ATA", "false");

        // The manager reads the refresh result from the shared context.
        AttributeApplicationContext.setDiskSmartInfos(disks);
        DiskManagerImpl diskManager = new DiskManagerImpl();
        // nvme0 and sda pass their self-assessment but carry anomalies, so they show CAUTION. sdb
        // failed its self-assessment and shows FAULT.
        assertThat(diskManager.getDiskSmartStatus().getAttrData())
                .isEqualTo("/dev/nvme0(CAUTION);/dev/sda(CAUTION);/dev/sdb(FAULT)");
        // The highest of 38, 33 and 41.
        assertThat(diskManager.getDiskTemp().getAttrData()).isEqualTo(41);
    }

    @Test
    void withNoDiskAnsweringSmartctlTheSmartDiskItemsAreEmpty() {
        // Overrides the stub so every command, the scan included, answers nothing.
        commands.when(() -> CommandExecutionUtil.executeLinuxSh(anyString())).thenReturn(List.of());
        // The refresh result is empty, yet each item must still be built: "" with no details, not
        // null.
        AttributeApplicationContext.setDiskSmartInfos(DiskSmartUtil.getDiskInfoFromSmart());

        DiskManagerImpl diskManager = new DiskManagerImpl();
        for (FacilityAttrContent item : List.of(diskManager.getDiskModel(), diskManager.getDiskType(),
                diskManager.getDiskProtocol(), diskManager.getDiskPartitions())) {
            assertThat(item.getAttrData()).isEqualTo("");
            assertThat(item.getAttrDetails()).isEmpty();
        }
    }

    @Test
    void aSmartDiskWithoutAnOshiPairKeepsItsSerialAndHasNoPartitions() {
        // SMART knows three disks, while OSHI, mocked below, knows only /dev/vda with one
        // partition at "/".
        AttributeApplicationContext.setDiskSmartInfos(DiskSmartUtil.getDiskInfoFromSmart());
        HWDiskStore vda = Mockito.mock(HWDiskStore.class);
        Mockito.when(vda.getName()).thenReturn("/dev/vda");
        // 1L << 30 is 1,073,741,824 bytes, which shows as "1.0G".
        Mockito.when(vda.getPartitions()).thenReturn(List.of(new HWPartition("/dev/vda1", "vda1", "ext4", "", 1L << 30, 254, 1, "/")));
        HardwareAbstractionLayer hardware = Mockito.mock(HardwareAbstractionLayer.class);
        Mockito.when(hardware.getDiskStores()).thenReturn(List.of(vda));

        // OshiUtil is mocked on this thread only, and only inside the try.
        try (MockedStatic<OshiUtil> oshi = Mockito.mockStatic(OshiUtil.class)) {
            oshi.when(OshiUtil::getHardware).thenReturn(hardware);
            DiskManagerImpl diskManager = new DiskManagerImpl();
            // The serials come from SMART, joined with commas, so all three stay even though no
            // OSHI device has their names.
            assertThat(diskManager.getDiskSN().getAttrData()).isEqualTo("S4EVNX0N123456A,S3Z1NB0K123456X,WD-WCC7K1234567");
            // One entry per SMART disk: the first holds the "/" partition and the other two are
            // "".
            assertThat(diskManager.getDiskPartitions().getAttrDetails()).extracting(FacilityAttrDetail::getValue)
                    .containsExactly("/: 1.0G", "", "");
        }
    }

    @Test
    void smartHealthScoresWornLifeAndRemappedSectors() {
        AttributeApplicationContext.setDiskSmartInfos(DiskSmartUtil.getDiskInfoFromSmart());

        // Constructed directly, the scorer works from the stored SMART data.
        List<HealthDetail> details = new DiskSmartImpl().getUnhealthyValue();

        // Exactly these five items, in any order. nvme0 at 98 % used is level 3 with 30 points,
        // and sda's 8 reallocated sectors are level 3 with 60. A spare of 100, no media errors and
        // no pending sectors each score level 0 with 0 points. sda's end-to-end error yields no
        // health item.
        assertThat(details).extracting(HealthDetail::getGroupName, HealthDetail::getItem, HealthDetail::getLevel,
                HealthDetail::getExceptionScores).containsExactlyInAnyOrder(
                tuple("/dev/nvme0", "WRITE_LIFE_INSUFFICIENT", 3, 30),
                tuple("/dev/nvme0", "AVAILABLE_SPARE", 0, 0),
                tuple("/dev/nvme0", "MEDIA_ERRORS", 0, 0),
                tuple("/dev/sda", "REALLOCATED_SECTOR", 3, 60),
                tuple("/dev/sdb", "PENDING_SECTOR", 0, 0));
        assertThat(details).allMatch(detail -> "SMART".equals(detail.getType()));
    }

    @Test
    void noSpareLeftIsTheWorstLevel() {
        // A minimal entry with only type, protocol and one detail pair is enough for the scorer.
        AttributeApplicationContext.setDiskSmartInfos(Map.of("/dev/nvme1",
                "{\"diskType\":\"SSD\",\"diskProtocol\":\"NVMe\",\"diskSmartInfoDetail\":[\"available_spare:0\"]}"));

        // With zero spare left, the single item is level 4 with 120 points, above the level 3 of
        // the worn and remapped cases.
        assertThat(new DiskSmartImpl().getUnhealthyValue()).extracting(HealthDetail::getLevel, HealthDetail::getExceptionScores)
                .containsExactly(tuple(4, 120));
    }
}
