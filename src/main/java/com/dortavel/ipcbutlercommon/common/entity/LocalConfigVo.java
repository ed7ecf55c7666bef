package com.dortavel.ipcbutlercommon.common.entity;

import java.util.List;

import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;

import com.dortavel.ipcbutlercommon.common.dto.event.EndpointMonitorConfig;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The local policy configuration: hardware control, software white list and attribute monitors.
 * Each section holds the params of the matching RPC policy.
 *
 * @name: LocalConfigVo
 * @package: com.dortavel.ipcbutlercommon.common.entity
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LocalConfigVo {

    private HardwareConfig hardwareConfig;

    private SoftwareConfig softwareConfig;

    private List<EndpointMonitorConfig> attrMonitors;

    /**
     * Params of the hardware control policy.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class HardwareConfig {

        /**
         * Controlled hardware conditions.
         */
        private JSONArray condition;

        /**
         * Control operation.
         */
        private Integer action;

        /**
         * How incidents are reported (IncidentReportConfig fields), by hardware key.
         */
        private JSONObject reportIncident;
    }

    /**
     * Params of the software white list policy.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SoftwareConfig {

        /**
         * Programs to check (RegisterParamDto fields).
         */
        private JSONObject condition;

        /**
         * Control operation.
         */
        private Integer action;

        /**
         * How incidents are reported (IncidentReportConfig fields).
         */
        private JSONObject reportIncident;
    }
}
