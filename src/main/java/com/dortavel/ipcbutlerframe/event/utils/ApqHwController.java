/*
 * Static wrapper over a native hardware-port control library loaded through JNA. It exposes
 * initialize and uninitialize, get and set of device and network permits, and register and
 * unregister of device and network change notifications. The library is loaded once when the class
 * initializes, only on Windows, from an x64 or x32 folder chosen by the JVM's data model. On other
 * systems, or when loading fails, the instance stays null. Every wrapper catches any Throwable,
 * logs it, and returns false or -1, so no native or load failure reaches the caller. The nested
 * enums map the integer codes passed to and returned by the native calls.
 */
package com.dortavel.ipcbutlerframe.event.utils;

import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.utils.ParseUrlUtil;
import com.dortavel.ipcbutlercommon.context.ApplicationContext;
import com.sun.jna.Library;
import com.sun.jna.Native;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 动态库APQ_HWCONTROL相关操作
 * <p>
 */
public class ApqHwController {
    private static final Logger log = LoggerFactory.getLogger(ApqHwController.class);

    private static final String JVM_64_BITS = "64";

    /**
     * Base directory given to ParseUrlUtil when it resolves the relative library path.
     */
    private static final String DEF_PORT_CONTROLLER_DLL_PATH = System.getProperty("user.dir") + "/ipc-butler-frame";

    /**
     * Set once during class initialization and never reassigned; it is null when nothing was
     * loaded.
     */
    private static ApqHwControl instanceDll = buildHwPortControlInstance();

    private static ApqHwControl buildHwPortControlInstance() {
        // While this field is being initialized it is still null, so the check does not stop the
        // first load.
        if (!Objects.isNull(instanceDll)) return instanceDll;

        if (ApplicationContext.isWindows()) {
            // This property is "64" or "32" on common JVMs. A value containing "64" selects the
            // x64 folder; a missing or other value selects x32.
            String jvmBits = System.getProperty("sun.arch.data.model");
            String dllPath = ParseUrlUtil.parseAbsolutePath(
                    "/lib/windows/usb/" + (StrUtil.isNotEmpty(jvmBits) && StrUtil.contains(jvmBits, JVM_64_BITS) ? "x64" : "x32") + "/APQ_HWCONTROL_SDK.dll",
                    DEF_PORT_CONTROLLER_DLL_PATH
            );
            try {
                // JNA binds each ApqHwControl method to the exported symbol of the same name.
                return Native.load(dllPath, ApqHwControl.class);
            } catch (Throwable e) {// NOSONAR
                log.error("load dll error.", e);
            }
            return null;
        } else {
            return null;
        }
    }


    /**
     * [APQ_HWPORT_Initialize]
     * 初始化，若注册不成功，功能无法正常使用，请及时关闭当前程序
     * [응답결과]
     * 성공: TRUE
     * 失败：FALSE
     */
    public static boolean initApqHwControl() {
        try {
            // When no library was loaded, the call throws, is caught, and returns false, just as a
            // native failure does.
            return instanceDll.APQ_HWPORT_Initialize();
        } catch (Throwable e) {// NOSONAR
            log.error("init apq hw control error.", e);
        }
        return false;
    }

    /**
     * [APQ_HWPORT_Uninitialize]
     * 결과반환: TRUE:성공 FALSE:실패
     * [반환결과]
     * 성공: TRUE
     * 失败：FALSE
     */
    public static boolean unInitApqHwControl() {
        try {
            return instanceDll.APQ_HWPORT_Uninitialize();
        } catch (Throwable e) {// NOSONAR
            log.error("un init apq hw control error.", e);
        }
        return false;
    }

    /**
     * [APQ_HWPORT_SetDevicePermit]
     * USB에 대한 일부 권한 설정
     * 【参数说明】
     * nDev 访问类型 seePublicEnum.APQ_HWPORT_DEVID_XXX 类型
     * Perm 访问权限 参见enum.HwPermEnum 类型，仅支持禁止/允许
     * [결과반환]
     * 성공: TRUE
     * 失败：FALSE
     */
    public static boolean setNormalDevicePermit(int deviceId, int permit) {
        try {
            return instanceDll.APQ_HWPORT_SetDevicePermit(deviceId, permit);
        } catch (Throwable e) {// NOSONAR
            log.error("set normal device permit error.", e);
        }
        return false;
    }

    /**
     * [APQ_HWPORT_GetDevicePermit]
     * 查询USB是否可用
     * [참고 설명 참고]
     * nDev 访问类型 seePublicEnum.APQ_HWPORT_DEVID_XXX 类型
     * [결과반환]
     * 성공: 0:허가 1:금지
     */
    public static int getNormalDevicePermit(int deviceId) {
        try {
            // The -1 fallback cannot be confused with the 0 and 1 permit results and equals
            // PERM_UNKNOWN's code.
            return instanceDll.APQ_HWPORT_GetDevicePermit(deviceId);
        } catch (Throwable e) {// NOSONAR
            log.error("get normal device permit error.", e);
        }
        return -1;
    }

    /**
     * [APQ_HWPORT_RegisterDevNotification]
     * 注册获取获取USB设备连接状态，此接口会挂起程序一直循环扫描USB连接状态
     * [응답결과]
     * 성공: TRUE
     * 失败：FALSE
     */
    public static boolean registerNormalDeviceNotification(IDeviceChangeCallback callbackFun) {
        try {
            // The caller must keep callbackFun reachable for as long as it is registered, because
            // JNA frees the native stub of a callback once it is garbage collected.
            return instanceDll.APQ_HWPORT_RegisterDevNotification(callbackFun);
        } catch (Throwable e) {// NOSONAR
            log.error("register normal device notification error.", e);
        }
        return false;
    }

    /**
     * [APQ_HWPORT_UnRegisterDeviceNotification]
     * 取消获取USB设备连接状态，回收系统资源
     * [반환결과]
     * 성공: TRUE
     * 失败：FALSE
     */
    public static boolean unRegisterNormalDeviceNotification() {
        try {
            return instanceDll.APQ_HWPORT_UnRegisterDeviceNotification();
        } catch (Throwable e) {// NOSONAR
            log.error("un register normal device notification error.", e);
        }
        return false;
    }

    /**
     * Device kind codes 1 to 6. getByCode scans all values and returns null for any other code.
     */
    static enum ApqHwportDevid {
        APQ_HWPORT_DEVID_USBDISK(0x01),
        APQ_HWPORT_DEVID_MOUSE(0x02),
        APQ_HWPORT_DEVID_KEYBOARD(0x03),
        APQ_HWPORT_DEVID_USBHUB(0x04),
        APQ_HWPORT_DEVID_CAMERA(0x05),
        APQ_HWPORT_DEVID_BLUETOOTH(0x06);

        private int code;

        ApqHwportDevid(int code) {
            this.code = code;
        }

        public static ApqHwportDevid getByCode(int code) {
            for (ApqHwportDevid value : values()) {
                if (value.getCode() == code) {
                    return value;
                }
            }
            return null;
        }

        public int getCode() {
            return code;
        }

    }

    /**
     * [APQ_HWPORT_SetNetworkPermit]
     * [参数说明]
     * nDev 访问类型 seePublicEnum.APQ_HWPORT_NET_XXX 类型
     * Perm 访问权限 参见enum.HwPermEnum 类型
     * [응답결과]
     * 성공: TRUE
     * 失败：FALSE
     */
    public static boolean setNetworkDevicePermit(int netId, int permit) {
        try {
            return instanceDll.APQ_HWPORT_SetNetworkPermit(netId, permit);
        } catch (Throwable e) {// NOSONAR
            log.error("set network device permit error.", e);
        }
        return false;
    }

    /**
     * [APQ_HWPORT_GetNetworkPermit]
     * 查询网络是否可用
     * 【参数说明】
     * nDev 访问类型 seePublicEnum.APQ_HWPORT_NET_XXX 类型
     * [결과반환]
     * 성공: 0:허가 1:금지
     */
    public static int getNetworkDevicePermit(int netId) {
        try {
            return instanceDll.APQ_HWPORT_GetNetworkPermit(netId);
        } catch (Throwable e) {// NOSONAR
            log.error("get network device permit error.", e);
        }
        return -1;
    }

    /**
     * [APQ_HWPORT_RegisterNetworkNotification]
     * 注册获取获取网络连接状态，此接口会挂起程序一直循环扫描
     * [응답결과]
     * 성공: TRUE
     * 失败：FALSE
     */
    public static boolean registerNetworkDeviceNotification(INetChangeCallback callbackFun) {
        try {
            return instanceDll.APQ_HWPORT_RegisterNetworkNotification(callbackFun);
        } catch (Throwable e) {// NOSONAR
            log.error("register network device notification error.", e);
        }
        return false;
    }

    /**
     * [APQ_HWPORT_UnRegisterNetworkNotification]
     * 取消获取网络连接状态，回收系统资源
     * [서버 응답 데이터 결과]
     * 성공: TRUE
     * 失败：FALSE
     */
    public static boolean unRegisterNetworkDeviceNotification() {
        try {
            return instanceDll.APQ_HWPORT_UnRegisterNetworkNotification();
        } catch (Throwable e) {// NOSONAR
            log.error("un register network device notification error.", e);
        }
        return false;
    }

    /**
     * Network kind codes 1 to 3. getByCode returns null for any other code.
     */
    static enum ApqHwPortNET {
        APQ_HWPORT_NET_WIFI(0x01),
        APQ_HWPORT_NET_CELLULAR(0x02),
        APQ_HWPORT_NET_WIREDNETWORK(0x03);

        private int code;

        ApqHwPortNET(int code) {
            this.code = code;
        }

        public static ApqHwPortNET getByCode(int code) {
            for (ApqHwPortNET value : values()) {
                if (value.getCode() == code) {
                    return value;
                }
            }
            return null;
        }

        public int getCode() {
            return code;
        }

    }

    /**
     * Permit codes: 0 allows, 1 denies, and -1 is unknown.
     */
    static enum HwPermEnum {
        PERM_UNKNOWN(-1),
        PERM_ALLOW(0),
        PERM_DENY(1);


        private int code;

        HwPermEnum(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * Mapped by declaration order, not by an explicit code: 0 is NOT_NETWORK through 4 for error.
     * Reordering the constants changes which native value maps to which type.
     */
    public enum NetworkType {
        NOT_NETWORK,                // 0
        ETHERNET,                   // 1
        WLAN,                       // 2
        MOBILE,                     // 3
        error;

        /**
         * For example, order 2 gives WLAN. Any value outside 0 to 4 gives null.
         */
        public static NetworkType getByOrder(int order) {
            for (NetworkType type : NetworkType.values()) {
                if (type.ordinal() == order) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Method names must match the library's exported symbols exactly. JNA passes each Java boolean
     * return as a native int by default.
     */
    public interface ApqHwControl extends Library {
        /**
         * 初始化，若注册不成功，功能无法正常使用，请及时关闭当前程序
         */
        boolean APQ_HWPORT_Initialize();

        boolean APQ_HWPORT_Uninitialize();

        boolean APQ_HWPORT_SetDevicePermit(int nDev, int Perm);

        int APQ_HWPORT_GetDevicePermit(int nDev);

        boolean APQ_HWPORT_RegisterDevNotification(IDeviceChangeCallback callbackFun);

        boolean APQ_HWPORT_UnRegisterDeviceNotification();

        boolean APQ_HWPORT_SetNetworkPermit(int nDev, int Perm);

        int APQ_HWPORT_GetNetworkPermit(int nDev);

        boolean APQ_HWPORT_RegisterNetworkNotification(INetChangeCallback callbackFun);

        boolean APQ_HWPORT_UnRegisterNetworkNotification();
    }
}
