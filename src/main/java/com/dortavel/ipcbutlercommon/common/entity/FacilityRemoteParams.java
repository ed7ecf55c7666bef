package com.dortavel.ipcbutlercommon.common.entity;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Parameters of a remote access request from the platform (frpc / ssh reverse tunnel). The
 * property names are also the placeholders of the ssh command template.
 *
 * @name: FacilityRemoteParams
 * @package: com.dortavel.ipcbutlercommon.common.entity
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FacilityRemoteParams {

    /**
     * Token of the frp server.
     */
    private String frpToken;

    /**
     * Name of the proxy on the frp server.
     */
    private String proxyName;

    /**
     * Proxy type (e.g. tcp).
     */
    private String remoteType;

    /**
     * Local port exposed.
     */
    private String localPort;

    /**
     * Port opened on the frp server.
     */
    private String realRemotePort;

    /**
     * Address of the frp server.
     */
    private String frpsAddress;

    /**
     * Port of the frp server that frpc connects to.
     */
    private String frpsProxyPort;

    /**
     * ssh port of the frp server (ssh tunnel gateway).
     */
    private String frpsSshListenPort;
}
