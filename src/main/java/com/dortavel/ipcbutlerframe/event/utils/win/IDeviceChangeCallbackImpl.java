/*
 * Turns a native USB hot-plug notification into a DevChange event. The raw device text is read
 * from native memory and tagged with an incident id and description chosen by the change type. The
 * event goes to whatever callback is registered under the USB key in EventApplicationContext. The
 * text is then matched by substring to pick a category for ApqControlJob.controlProgramTask.
 * Change types other than 1 and 2 are logged and dropped before any callback or control task runs.
 */
package com.dortavel.ipcbutlerframe.event.utils.win;

import com.dortavel.ipcbutlercommon.common.dto.event.DevChange;
import com.dortavel.ipcbutlercommon.common.enums.event.DevChangeEnum;
import com.dortavel.ipcbutlerframe.common.context.EventApplicationContext;
import com.dortavel.ipcbutlerframe.event.job.ApqControlJob;
import com.dortavel.ipcbutlerframe.event.utils.IDeviceChangeCallback;
import com.sun.jna.Pointer;

import java.util.function.Function;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

/**
 * 当设备热插拔时的回调方法类
 */
@Slf4j
@Component
public class IDeviceChangeCallbackImpl implements IDeviceChangeCallback {
    /**
     * 程序控制任务For USB
     */
    @Resource
    private ApqControlJob apqControlJob;

    /**
     * 实现回调方法接口 设备发生改变接口
     *
     * @param changeType : 设备改变类型 1 设备进入, 2 设备拔出
     * @param data : 具体事件
     */
    @Override
    public void devHotSwapMsgBack(int changeType, Pointer data) {
        // JNA reads a NUL-terminated string from offset 0 of the native buffer and decodes it as
        // GBK; this same text feeds both the event description and the category match below.
        String changeData = data.getString(0, "GBK");
        //具体设备事件
        log.info("devHotSwapMsgBack changeType:{} data:{}", changeType, changeData);
        //构建事件
        DevChange changeEvent = new DevChange();
        changeEvent.setChangeDev(DevChangeEnum.USB);
        // Type 1 is an insertion and type 2 a removal; each sets its own incident id and a
        // description made of the device text plus the state.
        if (changeType == 1) {
            changeEvent.setIncidentId("P0701002");
            changeEvent.setChangeDevDesc("设备接口：" + changeData + "；状态:插入");
        } else if (changeType == 2) {
            changeEvent.setIncidentId("P0701001");
            changeEvent.setChangeDevDesc("设备接口：" + changeData + "；状态:拔出");
        } else {
            log.warn("Invalid connection status: {}, data:{} ", changeType, changeData);
            return;
        }
        log.info("devHotSwapMsgBack changeType:{} data:{}", changeType, changeData);
        //USB
        Function<DevChange, Void> callbackFun = EventApplicationContext.getCallbackMap(DevChangeEnum.USB.name());
        // A missing USB callback is not an error: the event is only logged, and the control task
        // below still runs.
        if (callbackFun != null) {
            callbackFun.apply(changeEvent);
        }
        //是否U盘
        if (changeData.contains("DiskDrive")) {
            //U盘控制
            apqControlJob.controlProgramTask("U盘");
        } else if (changeData.contains("Keyboard") || changeData.contains("Mouse")) {
            //鼠标键盘
            apqControlJob.controlProgramTask("鼠标键盘");
        } else if (changeData.contains("UsbHub")) {
            //usb扩展坞
            apqControlJob.controlProgramTask("USB扩展坞");
        } else if (changeData.contains("Camera") || changeData.contains("Bluetooth")) {
            //其他USB
            apqControlJob.controlProgramTask("其他USB");
        }
    }

}
