/*
 * Converts a native network-state notification into a DevChange event, always tagged NET_ETH
 * whatever the adapter type. The event's incident id and description are filled from the
 * connection state and adapter type. It is then passed to the callback registered under the
 * NET_ETH key. Last, an ApqControlJob task is chosen by the network type. getIncidentId routes by
 * status, and the two switch helpers map a NetworkType constant to fixed incident ids and return
 * the event they were given.
 */
package com.dortavel.ipcbutlerframe.event.utils.win;

import com.dortavel.ipcbutlercommon.common.dto.event.DevChange;
import com.dortavel.ipcbutlercommon.common.enums.event.DevChangeEnum;
import com.dortavel.ipcbutlerframe.common.context.EventApplicationContext;
import com.dortavel.ipcbutlerframe.event.job.ApqControlJob;
import com.dortavel.ipcbutlerframe.event.utils.ApqHwController;
import com.dortavel.ipcbutlerframe.event.utils.INetChangeCallback;

import java.util.function.Function;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * 当计算机连接的网络状态发生变化时的，回调这里
 */
@Slf4j
@Component
public class NetChangeCallbackImpl implements INetChangeCallback {

    /**
     * 程序控制任务
     */
    @Resource
    private ApqControlJob apqControlJob;

    /**
     * 网络状态变化回调
     *
     * @param netType 网络类型，2转接坞网卡，3WiFi无线网卡，4移动网络
     * @param conneStatus 网络状态 0：断网  1：联网
     */
    @Override
    public void devNetWorkMsgBack(int netType, int conneStatus) {
        log.info("devNetWorkMsgBack netType:{} conneStatus:{}", netType, conneStatus);
        //构建事件
        DevChange changeEvent = new DevChange();
        changeEvent.setChangeDev(DevChangeEnum.NET_ETH);
        // The helpers fill and return the same instance, but an unrecognised status or enum
        // constant makes them return null, and that null is what the callback then receives.
        changeEvent = getIncidentId(netType, conneStatus, changeEvent);

        //有线网卡
        Function<DevChange, Void> callbackFun = EventApplicationContext.getCallbackMap(DevChangeEnum.NET_ETH.name());
        if (callbackFun != null) {
            callbackFun.apply(changeEvent);
        }

        // The task is chosen from the raw netType alone, so connect and disconnect trigger the
        // same task; types outside 2 to 4 run none.
        if (netType == 2) {
            //转接坞网卡
            apqControlJob.controlProgramTask("转接坞");
        } else if (netType == 3) {
            //wifi无线网卡
            apqControlJob.controlProgramTask("无线WIFI");
        } else if (netType == 4) {
            //移动网络
            apqControlJob.controlProgramTask("4G/5G模块");
        }
    }

    /**
     * Status 0 goes to the disconnect mapping and 1 to the connect mapping. getByOrder receives
     * netType - 1, so for example WiFi type 3 looks up order 2 and mobile type 4 looks up order 3.
     */
    private DevChange getIncidentId(int netType, int conneStatus, DevChange changeEvent) {
        if (conneStatus == 0) { // 网络断开
            return getDisconnectedIncidentId(ApqHwController.NetworkType.getByOrder(netType - 1), changeEvent);
        } else if (conneStatus == 1) { // 网络连接
            return getConnectedIncidentId(ApqHwController.NetworkType.getByOrder(netType - 1), changeEvent);
        } else {
            log.warn("Invalid connection status: {}", conneStatus);
            return null;
        }
    }

    /**
     * Fills the disconnect incident id and description for ETHERNET, WLAN or MOBILE; any other
     * constant logs a warning and yields null.
     */
    private DevChange getDisconnectedIncidentId(ApqHwController.NetworkType netType, DevChange changeEvent) {
        switch (netType) {
            case ETHERNET:
            changeEvent.setIncidentId("P0601001");
            changeEvent.setChangeDevDesc("ETHERNET disconnect");
                return changeEvent;
            case WLAN:
            changeEvent.setIncidentId("P0602002");
            changeEvent.setChangeDevDesc("WLAN disconnect");
                return changeEvent;
            case MOBILE:
            changeEvent.setIncidentId("P0603002");
            changeEvent.setChangeDevDesc("MOBILE disconnect");
                return changeEvent;
            default:
                log.warn("Network disconnected, but not ETH or WIFI or 4G.");
            return null;
        }
    }

    /**
     * Same mapping for a connection, with its own incident ids; an unmatched constant again yields
     * null.
     */
    private DevChange getConnectedIncidentId(ApqHwController.NetworkType netType, DevChange changeEvent) {
        switch (netType) {
            case ETHERNET:
            changeEvent.setIncidentId("P0601002");
            changeEvent.setChangeDevDesc("ETHERNET Connect");
                return changeEvent;
            case WLAN:
            changeEvent.setIncidentId("P0602004");
            changeEvent.setChangeDevDesc("WLAN Connect");
                return changeEvent;
            case MOBILE:
            changeEvent.setIncidentId("P0603003");
            changeEvent.setChangeDevDesc("MOBILE Connect");
                return changeEvent;
            default:
                log.warn("Network connected, but not ETH or WIFI or 4G.");
            return null;
        }
    }
}
