package com.dortavel.ipcbutlerframe.api.service;

/**
 * Has one abstract method, so a lambda can implement it.
 */
public interface IFacilityOfflineService {
    /**
     * 通知事件设施离线
     * @param reason 离线原因
     */
    void notifyFacilityOffline(String reason);
}
