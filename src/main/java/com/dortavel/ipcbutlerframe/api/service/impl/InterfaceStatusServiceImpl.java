package com.dortavel.ipcbutlerframe.api.service.impl;

import com.dortavel.ipcbutlercommon.common.vo.hardware.InterfaceStatusVo;
import com.dortavel.ipcbutlercommon.context.ApplicationContext;
import com.dortavel.ipcbutlerframe.api.service.IInterfaceStatusService;
import com.dortavel.ipcbutlerframe.event.utils.ApqHwController;

import org.springframework.stereotype.Service;

/**
 * Reads each port's permit from the APQ_HWCONTROL library: 0 allowed, 1 denied, -1 unknown.
 */
@Service
public class InterfaceStatusServiceImpl implements IInterfaceStatusService {

    /** HwPermEnum.PERM_UNKNOWN, also what the permit getters return when the call fails */
    private static final int PERM_UNKNOWN = -1;

    @Override
    public InterfaceStatusVo getInterfaceStatus() {
        // Same gate as ApqControlJob: the library is loaded on Windows only, and unusable until it initialises.
        if (!(ApplicationContext.isWindows() && ApqHwController.initApqHwControl())) {
            return InterfaceStatusVo.builder()
                    .usbDisk(PERM_UNKNOWN).mouse(PERM_UNKNOWN).keyboard(PERM_UNKNOWN)
                    .usbHub(PERM_UNKNOWN).camera(PERM_UNKNOWN).bluetooth(PERM_UNKNOWN)
                    .wifi(PERM_UNKNOWN).cellular(PERM_UNKNOWN).wiredNetwork(PERM_UNKNOWN)
                    .build();
        }
        // Device ids of ApqHwController.ApqHwportDevid, network ids of ApqHwController.ApqHwPortNET.
        return InterfaceStatusVo.builder()
                .usbDisk(ApqHwController.getNormalDevicePermit(0x01))
                .mouse(ApqHwController.getNormalDevicePermit(0x02))
                .keyboard(ApqHwController.getNormalDevicePermit(0x03))
                .usbHub(ApqHwController.getNormalDevicePermit(0x04))
                .camera(ApqHwController.getNormalDevicePermit(0x05))
                .bluetooth(ApqHwController.getNormalDevicePermit(0x06))
                .wifi(ApqHwController.getNetworkDevicePermit(0x01))
                .cellular(ApqHwController.getNetworkDevicePermit(0x02))
                .wiredNetwork(ApqHwController.getNetworkDevicePermit(0x03))
                .build();
    }
}
