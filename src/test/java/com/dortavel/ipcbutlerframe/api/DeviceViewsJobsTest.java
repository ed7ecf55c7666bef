/*
 * Checks read endpoints over rows that the test writes directly through mappers and a service:
 * operations tasks with their download, execution and script records, the attribute-monitor
 * catalogue, and the facility registration along with a refused licence import. It also checks the
 * port status. Each test removes what it wrote in a finally block. The records are linked by keys
 * the test chooses: the task sn, the progressRecordKey shared by the execution info and the script
 * row, and the download row's generated id written into the execution info.
 */
package com.dortavel.ipcbutlerframe.api;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

import com.dortavel.ipcbutlercommon.common.dto.om.OmTaskDownloadDetailRecordDto;
import com.dortavel.ipcbutlercommon.common.dto.om.OmTaskDto;
import com.dortavel.ipcbutlercommon.common.dto.om.OmTaskExecutionInfoDto;
import com.dortavel.ipcbutlercommon.common.dto.om.OmTaskScriptExecutionDto;
import com.dortavel.ipcbutlercommon.common.entity.AttrMonitor;
import com.dortavel.ipcbutlercommon.common.enums.TaskStatus;
import com.dortavel.ipcbutlercommon.common.vo.register.FacilityRegisterInfo;
import com.dortavel.ipcbutlerframe.api.mapper.AttrMonitorMapper;
import com.dortavel.ipcbutlerframe.api.mapper.FacilityRegisterInfoMapper;
import com.dortavel.ipcbutlerframe.api.mapper.OmTaskMapper;
import com.dortavel.ipcbutlerframe.api.service.IFacilityRegisterInfoService;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * The read-only views over rows other parts of the program write (operations tasks, the
 * attribute-monitor catalogue, the registration), the port status, and the licence import's
 * refusal of a file that fails the check. The rows are written here through the same mappers.
 */
class DeviceViewsJobsTest extends ApiJobsBase {

    @Autowired
    private OmTaskMapper omTaskMapper;

    @Autowired
    private AttrMonitorMapper attrMonitorMapper;

    @Autowired
    private FacilityRegisterInfoMapper registerInfoMapper;

    @Autowired
    private IFacilityRegisterInfoService registerInfoService;

    @Test
    void operationsTasksAreListedCountedAndShownWithTheirRunsDownloadsAndScripts() {
        // One day ahead so these tasks are newer than any existing ones; w4-new has the later
        // reception time and is expected alone on the first one-row page.
        long now = System.currentTimeMillis() + 86_400_000L;
        // The counts are read before inserting so that the assertions compare increases rather
        // than absolute numbers.
        JsonNode counts = get("/om/countOmTasks").get("data");
        omTaskMapper.addOmTask(OmTaskDto.builder().sn("w4-done").status(TaskStatus.FINISH).taskName("clean")
                .taskReceptionTime(now).latestExecutionTime(now).build());
        // w4-new is NORMAL with an execution time of 0, while w4-done is FINISH. The counts expect
        // total to grow by two but executed by only one.
        omTaskMapper.addOmTask(OmTaskDto.builder().sn("w4-new").status(TaskStatus.NORMAL).taskName("reboot")
                .taskReceptionTime(now + 1).latestExecutionTime(0L).build());
        try {
            OmTaskDownloadDetailRecordDto download = OmTaskDownloadDetailRecordDto.builder().sn("w4-done")
                    .fileName("/nonexistent/w4.sh").fileUrl("http://127.0.0.1/w4.sh").progress(100).createTime(now).build();
            // The insert fills the download's generated id, which the execution info then refers
            // to as text in sourceFileDownloadRecords.
            omTaskMapper.addOmTaskDownloadDetail(download);
            omTaskMapper.addOmTaskExecutionInfo(OmTaskExecutionInfoDto.builder().sn("w4-done").progressRecordKey("w4-run")
                    .sourceFileDownloadRecords(String.valueOf(download.getId())).startExecuteTime(now).build());
            OmTaskScriptExecutionDto script = OmTaskScriptExecutionDto.builder().progressRecordKey("w4-run")
                    .templateName("tpl").scriptExecutionStatus(TaskStatus.RUNNING).build();
            // The insert must return the script's id, which the update uses to move its status
            // from RUNNING to FINISH; the detail below must show FINISH.
            omTaskMapper.addOmTaskScriptExecutionDto(script);
            assertThat(script.getId()).isNotNull();
            omTaskMapper.updateOmTaskScriptExecutionDto(OmTaskScriptExecutionDto.builder().id(script.getId())
                    .scriptExecutionStatus(TaskStatus.FINISH).build());

            JsonNode page = get("/om/getOmTaskList?pageNum=1&pageSize=1").get("data");
            assertThat(page.get("total").asLong()).isEqualTo(counts.get("total").asLong() + 2);
            assertThat(page.get("rows").get(0).get("sn").asText()).isEqualTo("w4-new");
            assertThat(get("/om/getOmTaskExecutionInfoList/w4-done").get("data").findValuesAsText("progressRecordKey"))
                    .containsExactly("w4-run");
            // The detail joins the records: taskName comes from the task row, fileUrl through the
            // download id, and the script run through the shared progressRecordKey.
            JsonNode detail = get("/om/getOmTaskExecutionDetail?sn=w4-done&progressRecordKey=w4-run").get("data");
            assertThat(detail.get("taskName").asText()).isEqualTo("clean");
            assertThat(detail.get("fileDownloadDetail").get(0).get("fileUrl").asText()).isEqualTo("http://127.0.0.1/w4.sh");
            JsonNode scriptRun = detail.get("scriptExecutionDetail").get(0);
            assertThat(scriptRun.get("templateName").asText()).isEqualTo("tpl");
            assertThat(scriptRun.get("scriptExecutionStatus").asText()).isEqualTo("FINISH");
            JsonNode countsAfter = get("/om/countOmTasks").get("data");
            assertThat(countsAfter.get("total").asLong()).isEqualTo(counts.get("total").asLong() + 2);
            assertThat(countsAfter.get("executed").asLong()).isEqualTo(counts.get("executed").asLong() + 1);
        } finally {
            omTaskMapper.removeOmTask("w4-done");
            omTaskMapper.removeOmTask("w4-new");
        }
        // a removed task's details are empty
        JsonNode gone = get("/om/getOmTaskExecutionDetail?sn=w4-done");
        // After the tasks are removed, the detail still answers 200, with a null taskName rather
        // than an error.
        assertThat(gone.path("code").asInt()).isEqualTo(200);
        assertThat(gone.get("data").get("taskName").isNull()).isTrue();
    }

    /**
     * Only id, code and enabled are set, which is enough for the catalogue to filter and
     * deduplicate.
     */
    private static AttrMonitor monitor(int id, String code, int enabled) {
        AttrMonitor monitor = new AttrMonitor();
        monitor.setId(id);
        monitor.setCode(code);
        monitor.setEnabled(enabled);
        return monitor;
    }

    @Test
    void theCatalogueListsEachEnabledCodeOnceUnderThePlatformsIds() {
        // Two enabled rows share W4_A, W4_B is disabled and W4_C is enabled, so the catalogue must
        // list W4_A once and W4_C, and leave W4_B out.
        int[] ids = {94001, 94002, 94003, 94004};
        attrMonitorMapper.insert(monitor(ids[0], "W4_A", 1));
        attrMonitorMapper.insert(monitor(ids[1], "W4_A", 1));
        attrMonitorMapper.insert(monitor(ids[2], "W4_B", 0));
        attrMonitorMapper.insert(monitor(ids[3], "W4_C", 1));
        try {
            assertThat(attrMonitorMapper.selectByPrimaryKey(ids[3]).getCode()).isEqualTo("W4_C");
            JsonNode catalogue = get("/attrMonitor/selectAll?pageNum=1&pageSize=1000").get("data");
            assertThat(catalogue.get("rows").findValuesAsText("code"))
                    .filteredOn(code -> code.startsWith("W4_")).containsExactlyInAnyOrder("W4_A", "W4_C");
            // Page 2 of size 1 must hold one row and report the same total as the 1000-row page,
            // so the total does not depend on the page size.
            JsonNode onePage = get("/attrMonitor/selectAll?pageNum=2&pageSize=1").get("data");
            assertThat(onePage.get("rows")).hasSize(1);
            assertThat(onePage.get("total")).isEqualTo(catalogue.get("total"));
        } finally {
            // Deleting by id in finally leaves the table as it was found even when an assertion
            // fails.
            for (int id : ids) {
                attrMonitorMapper.deleteByPrimaryKey(id);
            }
        }
    }

    @Test
    void theRegistrationIsShownAndAFileThatFailsTheLicenceCheckIsRefusedWithoutTouchingIt() {
        // All identifying fields are set, so get by id, the current registration and the list can
        // be compared as whole JSON nodes.
        FacilityRegisterInfo registered = new FacilityRegisterInfo();
        registered.setMqttAddrHost("127.0.0.1");
        registered.setMqttAddrPort(String.valueOf(MQTT_PORT));
        registered.setFacilityCode("W4-VIEW");
        registered.setProductId(33L);
        registered.setTenantId(11L);
        registered.setCustomerId(22L);
        registered.setSecretKey("w4-secret");
        registerInfoMapper.addFacilityRegisterInfo(registered);
        try {
            String path = "/facilityRegisterInfo/getFacilityRegisterInfo";
            JsonNode byId = get("/facilityRegisterInfo/getFacilityRegisterInfoById/" + registered.getId()).get("data");
            assertThat(byId.get("facilityCode").asText()).isEqualTo("W4-VIEW");
            // The current registration must be this row, as the same JSON as the by-id read.
            assertThat(get(path).get("data")).isEqualTo(byId);
            assertThat(get("/facilityRegisterInfo/getFacilityRegisterInfoList").get("data")).contains(byId);

            // well formed (AES key, hex length, data, signature) but not signed with the licence key
            String unsigned = "0123456789abcdef" + "018" + "QUJDREVGR0hJSktMTU5PUA==" + "ab".repeat(64);
            // A multipart form with one file part; the anonymous ByteArrayResource gives the part
            // a filename, as an uploaded file carries.
            MultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
            form.add("file", new ByteArrayResource(unsigned.getBytes(StandardCharsets.UTF_8)) {
                @Override
                public String getFilename() {
                    return "licence.lic";
                }
            });
            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.MULTIPART_FORM_DATA);
            JsonNode refused = rest.postForObject("/import/facility", new HttpEntity<>(form, headers), JsonNode.class);
            // Refused with 500 and the fixed message, and the current registration read afterwards
            // is unchanged.
            assertThat(refused.get("code").asInt()).isEqualTo(500);
            assertThat(refused.get("msg").asText()).isEqualTo("授权文件错误，请检查授权文件是否正确！");
            assertThat(get(path).get("data")).isEqualTo(byId);
        } finally {
            registerInfoMapper.deleteFacilityRegisterInfoById(registered.getId());
            // The row is removed by id, and when no registration is left the service's own delete
            // also runs.
            if (registerInfoMapper.getFacilityRegisterInfoList().isEmpty()) {
                registerInfoService.deleteFacilityRegisterInfo();
            }
        }
    }

    @Test
    void everyPortStatusIsUnknownWithoutTheVendorLibrary() {
        // The list must not be empty, so allSatisfy cannot pass with nothing to check, and every
        // entry must be -1.
        JsonNode status = get("/interface/getInterfaceStatus").get("data");
        assertThat(status).isNotEmpty().allSatisfy(port -> assertThat(port.asInt()).isEqualTo(-1));
    }
}
