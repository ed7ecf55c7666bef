/*
 * Declares one read of the current InterfaceStatusVo.
 */
package com.dortavel.ipcbutlerframe.api.service;

import com.dortavel.ipcbutlercommon.common.vo.hardware.InterfaceStatusVo;

public interface IInterfaceStatusService {
    InterfaceStatusVo getInterfaceStatus();
}
