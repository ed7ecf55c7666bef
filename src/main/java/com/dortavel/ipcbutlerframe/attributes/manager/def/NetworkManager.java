/*
 * Abstract base for network attribute managers that implements nothing itself. Every
 * INetworkManager query is redeclared abstract, from adapter identity and IP settings to real-time
 * send and receive rates, link status and signal strength. A concrete subclass must provide all
 * fourteen.
 */
package com.dortavel.ipcbutlerframe.attributes.manager.def;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;
import com.dortavel.ipcbutlerframe.attributes.manager.INetworkManager;

public abstract class NetworkManager implements INetworkManager {

    @Override
    public abstract FacilityAttrContent getNetworkModelName();

    @Override
    public abstract FacilityAttrContent getNetworkClassification();

    @Override
    public abstract FacilityAttrContent getNetworkMac();

    @Override
    public abstract FacilityAttrContent getNetworkDriver();

    @Override
    public abstract FacilityAttrContent getNetworkSpeed();

    @Override
    public abstract FacilityAttrContent getNetworkDhcpEnabled();

    @Override
    public abstract FacilityAttrContent getNetworkIpv4Address();

    @Override
    public abstract FacilityAttrContent getNetworkSubnetMask();

    @Override
    public abstract FacilityAttrContent getNetworkGateway();

    /**
     * 获取网络实时发送速度
     *
     * @return
     */
    @Override
    public abstract FacilityAttrContent getNetworkRealTimeRateSend();

    /**
     * 获取网络实时接收速度
     *
     * @return
     */
    @Override
    public abstract FacilityAttrContent getNetworkRealTimeRateRecv();

    /**
     * Link status and the Wi-Fi and mobile signal queries have no default here. A subclass for
     * hardware without such a radio must still return something, as BoardManager returns null for
     * its fan queries.
     */
    @Override
    public abstract FacilityAttrContent getNetworkLinkStatus();

    @Override
    public abstract FacilityAttrContent getNetworkWifiSignal();

    @Override
    public abstract FacilityAttrContent getNetworkMobileSignal();
}
