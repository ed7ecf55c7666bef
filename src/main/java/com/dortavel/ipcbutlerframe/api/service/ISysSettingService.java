/*
 * Declares CRUD operations on SysSetting records, plus reading and setting the service startup
 * value.
 */
package com.dortavel.ipcbutlerframe.api.service;

import com.dortavel.ipcbutlercommon.common.entity.SysSetting;
import com.dortavel.ipcbutlercommon.common.vo.ServiceStartupVo;

import java.util.List;

/**
 * <p>
 * 策略开关设置表 服务类
 * </p>
 *
 */
public interface ISysSettingService {

    SysSetting getSysSettingById(Integer id);

    SysSetting getSysSetting();

    List<SysSetting> getSysSettingList();

    Integer addSysSetting(SysSetting sysSetting);

    Integer updateSysSetting(SysSetting sysSetting);

    Integer deleteSysSettingById(Integer id);

    /**
     * The startup value is returned as a boxed Integer.
     */
    Integer getServiceStartup();

    /**
     * Takes its input as a ServiceStartupVo and reports the outcome as a Boolean.
     */
    Boolean setServiceStartup(ServiceStartupVo serviceStartupVo);

}
