package com.dortavel.ipcbutlercommon.common.vo.register;

import java.util.Date;

import lombok.Data;

/**
 * Row of facility_register_info: the facility's identity and broker from the imported licence, and
 * the registration state the platform reports.
 */
@Data
public class FacilityRegisterInfo {

    private Integer id;

    private Long tenantId;

    private Long customerId;

    private Long productId;

    /**
     * The facility (device) code; the MQTT client id.
     */
    private String facilityCode;

    private String secretKey;

    /**
     * Token the platform hands out on registration and heartbeats.
     */
    private String token;

    private Date tokenUpdateTime;

    private String mqttAddrHost;

    private String mqttAddrPort;

    /**
     * HTTP gateway of the platform (software downloads, upgrades).
     */
    private String gatewayHost;

    private String gatewayPort;

    /**
     * FacilityRegisterStatus code (200 registered, 201 registering).
     */
    private Integer registerCode;

    private String registerMsg;

    private Date registerExpirationTime;
}
