/*
 * Declares access to IpcButlerConfig entries: listing, key lookup, updates by primary key or by
 * key, refreshing cached context configuration, reading and setting the local configuration, and
 * reading the version.
 */
package com.dortavel.ipcbutlerframe.api.service;

import com.dortavel.ipcbutlercommon.common.entity.IpcButlerConfig;
import com.dortavel.ipcbutlercommon.common.entity.LocalConfigVo;

import java.util.List;

public interface IpcButlerConfigService {
    List<IpcButlerConfig> selectAll();

    /**
     * The key is a String, separate from the primary key used by updateByPrimaryKey.
     */
    IpcButlerConfig selectByKey(String key);

    int updateByPrimaryKey(IpcButlerConfig row);

    /**
     * 修改后更新上下文中的配置
     */
    void updateAppContextConfigCache();

    /**
     * 更新配置值
     */
    int updateValByKey(String key, String val);

    /**
     * 获取全部本地配置
     */
    LocalConfigVo getLocalConfig();

    /**
     * 配置本地配置
     */
    LocalConfigVo configLocal(LocalConfigVo localConfig) throws Exception;

    /**
     * Returns the version as a String.
     */
    String getIpcButlerVersion();
}
