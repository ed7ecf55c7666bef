/*
 * Pins the lookups the enums and Result offer, with each test pairing known keys against the
 * fallback for unknown and null input. RPC methods and attributes fall back to a catch-all
 * constant, heartbeat codes to UNDEFINED, and incidents and incident levels to null, so callers
 * must handle whichever fallback applies.
 */
package com.dortavel.ipcbutlercommon.common;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

import com.dortavel.ipcbutlercommon.common.entity.api.Result;
import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttributes;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.heartbeat.FacilityHeartbeatStatus;
import com.dortavel.ipcbutlercommon.common.enums.IncidentLevelEnum;
import com.dortavel.ipcbutlercommon.common.enums.event.Event;
import com.dortavel.ipcbutlercommon.common.enums.event.RemoteRpcTask;

/**
 * The lookups and builders the data model carries, on which RPC routing, attribute collection,
 * monitors, heartbeats and the REST answers rest.
 */
class DataModelRulesTest {

    @Test
    void rpcMethodsRouteToTheirTaskAndAnyOtherToTheCommonTask() {
        // Method names match exactly: the lowercase "whitelist" below does not reach the white
        // list task, and null falls to the common task without throwing.
        assertThat(RemoteRpcTask.getRemoteRpcTaskByMethod("WhiteList")).isEqualTo(RemoteRpcTask.WHITE_LIST_START);
        assertThat(RemoteRpcTask.getRemoteRpcTaskByMethod("WhiteList_allow")).isEqualTo(RemoteRpcTask.WHITE_LIST_STOP);
        assertThat(RemoteRpcTask.getRemoteRpcTaskByMethod("BlackList")).isEqualTo(RemoteRpcTask.BLACK_LIST_START);
        assertThat(RemoteRpcTask.getRemoteRpcTaskByMethod("controll")).isEqualTo(RemoteRpcTask.HARDWARE_CONTROL_START);
        assertThat(RemoteRpcTask.getRemoteRpcTaskByMethod("remote_control")).isEqualTo(RemoteRpcTask.REMOTE_CONTROL_START);
        assertThat(RemoteRpcTask.getRemoteRpcTaskByMethod("remote_control_accept")).isEqualTo(RemoteRpcTask.REMOTE_CONTROL_ACCEPT);
        assertThat(RemoteRpcTask.getRemoteRpcTaskByMethod("attrMonitor")).isEqualTo(RemoteRpcTask.ATTR_MONITOR_START);
        assertThat(RemoteRpcTask.getRemoteRpcTaskByMethod("whitelist")).isEqualTo(RemoteRpcTask.COMMON_REMOTE_RPC_TASK);
        assertThat(RemoteRpcTask.getRemoteRpcTaskByMethod(null)).isEqualTo(RemoteRpcTask.COMMON_REMOTE_RPC_TASK);
    }

    @Test
    void everyAttributeIsFoundByItsOwnNameAndAnythingElseIsUndefined() {
        assertThat(FacilityAttributes.getCollectItemByIdentifier("driveLetter")).isEqualTo(FacilityAttributes.DRIVE_LETTER);
        assertThat(FacilityAttributes.getCollectItemByIdentifier("partitionUsage")).isEqualTo(FacilityAttributes.PARTITION_USAGE);
        assertThat(FacilityAttributes.getCollectItemByIdentifier("partitionUsagePercentage"))
                .isEqualTo(FacilityAttributes.PARTITION_USAGE_PERCENTAGE);
        // Round-tripping every constant, UNDEFINED included, through its own item name shows each
        // one is reachable and no two constants share a name.
        for (FacilityAttributes attribute : FacilityAttributes.values()) {
            assertThat(FacilityAttributes.getCollectItemByIdentifier(attribute.getItemName())).isEqualTo(attribute);
        }
        assertThat(FacilityAttributes.getCollectItemByIdentifier("noSuchItem")).isEqualTo(FacilityAttributes.UNDEFINED);
        assertThat(FacilityAttributes.getCollectItemByIdentifier(null)).isEqualTo(FacilityAttributes.UNDEFINED);
    }

    @Test
    void everyIncidentIsFoundByItsOwnIdAndAnUnknownIdByNone() {
        assertThat(Event.getIncidentById("P0802001")).isEqualTo(Event.CPU_INTERRUPT_HIGH);
        // The same round trip for incidents by their id.
        for (Event event : Event.values()) {
            assertThat(Event.getIncidentById(event.getIncidentId())).isEqualTo(event);
        }
        // The key is the incident id and not the constant name, so the name finds nothing; null
        // likewise returns null.
        assertThat(Event.getIncidentById("CPU_INTERRUPT_HIGH")).isNull();
        assertThat(Event.getIncidentById(null)).isNull();
    }

    @Test
    void heartbeatCodesMapToTheirStatusAndAnUnknownCodeToUndefined() {
        assertThat(FacilityHeartbeatStatus.getHeartbeatStatusByCode(200)).isEqualTo(FacilityHeartbeatStatus.NORMAL);
        assertThat(FacilityHeartbeatStatus.getHeartbeatStatusByCode(403)).isEqualTo(FacilityHeartbeatStatus.INVALID_TOKEN);
        // Codes are plain ints, and one with no status maps to UNDEFINED.
        assertThat(FacilityHeartbeatStatus.getHeartbeatStatusByCode(999)).isEqualTo(FacilityHeartbeatStatus.UNDEFINED);
    }

    @Test
    void incidentLevelsAreFoundByNameInAnyCaseOrByNumber() {
        assertThat(IncidentLevelEnum.getIncidentLevel("HIGH")).isEqualTo(IncidentLevelEnum.HIGH);
        // Names match in any case, and a number written as text selects a level by its number,
        // here 2 for MEDIUM; anything else, and null, yields null.
        assertThat(IncidentLevelEnum.getIncidentLevel("low")).isEqualTo(IncidentLevelEnum.LOW);
        assertThat(IncidentLevelEnum.getIncidentLevel("2")).isEqualTo(IncidentLevelEnum.MEDIUM);
        assertThat(IncidentLevelEnum.getIncidentLevel("URGENT")).isNull();
        assertThat(IncidentLevelEnum.getIncidentLevel(null)).isNull();
    }

    @Test
    void okKeepsTheDataWhileFailWithTextPutsTheTextInTheMessage() {
        // ok sets code 200 and carries the data unchanged.
        Result<String> ok = Result.ok("payload");
        assertThat(ok.getCode()).isEqualTo(200);
        assertThat(ok.getData()).isEqualTo("payload");

        // A single String argument picks the fail variant that writes its text to msg, with code
        // 500 and no data.
        Result<String> fail = Result.fail("disk is full");
        assertThat(fail.getCode()).isEqualTo(500);
        assertThat(fail.getMsg()).isEqualTo("disk is full");
        assertThat(fail.getData()).isNull();
    }
}
