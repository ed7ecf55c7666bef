/*
 * Static holder for system-wide state: the current system settings, a 100-entry LRU cache and a
 * config map. The set of third-party clients is kept in the LRU cache under "sdk_list" and is
 * changed by reading it, editing it and putting it back. Config values here are read elsewhere,
 * such as the "1" flags in EventApplicationContext.
 */
package com.dortavel.ipcbutlerframe.common.context;

import cn.hutool.cache.CacheUtil;
import cn.hutool.cache.impl.LRUCache;

import com.dortavel.ipcbutlercommon.common.entity.SysSetting;
import com.dortavel.ipcbutlercommon.common.entity.ThirdClient;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description 系统缓存
 * @ClassName SystemApplicationContext
 */
public class SystemApplicationContext {

    private static final Logger log = LoggerFactory.getLogger(SystemApplicationContext.class);

    private SystemApplicationContext() {
    }

    private static final SystemApplicationContext INSTANCE = new SystemApplicationContext();

    public static SystemApplicationContext getInstance() {
        return INSTANCE;
    }


    /**
     * 系统设置
     */
    private static SysSetting sysSetting;


    public static SysSetting getSysSetting() {
        return sysSetting;
    }

    public static void setSysSetting(SysSetting sysSetting) {
        SystemApplicationContext.sysSetting = sysSetting;
    }

    /**
     * 系统缓存
     */
    private static LRUCache<Object, Object> lruCache = CacheUtil.newLRUCache(100);

    public static LRUCache<Object, Object> getLruCache() {
        return lruCache;
    }

    public static void setLruCache(LRUCache<Object, Object> lruCache) {
        SystemApplicationContext.lruCache = lruCache;
    }


    /**
     * If "sdk_list" has been evicted from the LRU cache, this starts from an empty set, so the new
     * set holds only dealClient.
     */
    public static void addCache(ThirdClient dealClient) {
        Set<ThirdClient> clients = getClientSet();
        clients.add(dealClient);
        // The put is needed because getClientSet returns a new, unstored set when the entry is
        // absent. It also marks the entry as recently used.
        getLruCache().put("sdk_list", clients);
    }

    public static void removeCache(ThirdClient dealClient) {
        Set<ThirdClient> clients = getClientSet();
        clients.remove(dealClient);
        getLruCache().put("sdk_list", clients);
    }

    /**
     * Returns the cached set itself, so changes to it show in the cache, or a new empty set that
     * is not stored.
     */
    public static Set<ThirdClient> getClientSet() {
        Object cache = getLruCache().get("sdk_list");
        Set<ThirdClient> clients = new HashSet<>();
        if (cache != null) {
            clients = (Set<ThirdClient>) cache;
        }
        return clients;
    }

    /**
     * 配置缓存
     */
    private static Map<String, Object> configCache = new ConcurrentHashMap<>();

    public static Map<String, Object> getConfigCache() {
        return configCache;
    }

    /**
     * Returns null for a missing key.
     */
    public static Object getConfigCache(String key) {
        return configCache.get(key);
    }

    /**
     * Replaces the whole map; a map obtained earlier through getConfigCache() is no longer the one
     * read here.
     */
    public static void setConfigCache(Map<String, Object> configCache) {
        SystemApplicationContext.configCache = configCache;
    }


}
