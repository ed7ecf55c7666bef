/*
 * Static registry for event monitoring. It reads two enable flags from SystemApplicationContext's
 * config cache, keeps the Future of each trigger-type monitor by key so it can be found and
 * cancelled, and keeps a device-change callback per key. All state is static, so the singleton
 * instance adds no state of its own.
 */
package com.dortavel.ipcbutlerframe.common.context;

import com.dortavel.ipcbutlercommon.common.dto.event.DevChange;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventApplicationContext {

    private static final Logger log = LoggerFactory.getLogger(EventApplicationContext.class);

    private EventApplicationContext() {
    }

    private static final EventApplicationContext INSTANCE = new EventApplicationContext();

    public static EventApplicationContext getInstance() {
        return INSTANCE;
    }

    /**
     * 启用远端文件配置
     *
     * @return boolean
     */
    public static boolean isRemoteConfigEnable() {
        // True only when the stored value equals the String "1"; a missing key, an Integer 1 or
        // "true" all give false.
        return "1".equals(SystemApplicationContext.getConfigCache("remoteConfigEnabled"));
    }

    /**
     * 启用自带文件配置
     *
     * @return boolean
     */
    public static boolean isLocalConfigEnable() {
        return "1".equals(SystemApplicationContext.getConfigCache("localConfigEnabled"));
    }

    /**
     * 触发类任务的缓存 采样类目前没有缓存
     */
    private static Map<String, Future<?>> triggerEventMonitors = new ConcurrentHashMap<>();

    public static Map<String, Future<?>> getTriggerEventMonitors() {
        return triggerEventMonitors;
    }

    /**
     * Replaces the whole map, so Futures kept only in the old map can no longer be reached through
     * this class.
     */
    public static void setTriggerEventMonitors(Map<String, Future<?>> triggerEventMonitors) {
        EventApplicationContext.triggerEventMonitors = triggerEventMonitors;
    }

    /**
     * 触发类设备信息变化的回调方法缓存
     */
    private static Map<String, Function<DevChange, Void>> callbackMap = new ConcurrentHashMap<>();

    /**
     * Returns null when no callback is registered under the key.
     */
    public static Function<DevChange, Void> getCallbackMap(String key) {
        return callbackMap.get(key);
    }

    /**
     * Replaces any callback already registered under the key; ConcurrentHashMap throws
     * NullPointerException for a null key or callback.
     */
    public static void setCallbackMap(String key, Function<DevChange, Void> callback) {
        callbackMap.put(key, callback);
    }

    public static void removeCallbackMap(String name) {
        callbackMap.remove(name);
    }

}
