/*
 * Declares network adapter attribute queries, each returning a FacilityAttrContent. They cover
 * adapter identity (model, classification, MAC, driver, speed), IP settings (DHCP flag, IPv4
 * address, subnet mask, gateway), real-time send and receive rates, link status, and Wi-Fi and
 * mobile signal.
 */
package com.dortavel.ipcbutlerframe.attributes.manager;

import com.dortavel.ipcbutlercommon.common.entity.attr.FacilityAttrContent;

public interface INetworkManager {

    FacilityAttrContent getNetworkModelName();

    FacilityAttrContent getNetworkClassification();

    FacilityAttrContent getNetworkMac();

    FacilityAttrContent getNetworkDriver();

    FacilityAttrContent getNetworkSpeed();

    FacilityAttrContent getNetworkDhcpEnabled();

    FacilityAttrContent getNetworkIpv4Address();

    FacilityAttrContent getNetworkSubnetMask();

    FacilityAttrContent getNetworkGateway();

    FacilityAttrContent getNetworkRealTimeRateSend();

    FacilityAttrContent getNetworkRealTimeRateRecv();

    FacilityAttrContent getNetworkLinkStatus();

    FacilityAttrContent getNetworkWifiSignal();

    FacilityAttrContent getNetworkMobileSignal();
}
