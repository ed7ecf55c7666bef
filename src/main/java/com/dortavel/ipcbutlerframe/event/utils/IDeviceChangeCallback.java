/*
 * JNA callback that native code calls on device hot-plug events, passing message type and data.
 */
package com.dortavel.ipcbutlerframe.event.utils;

import com.sun.jna.Callback;
import com.sun.jna.Pointer;

/**
 * @description: usb监听 回调接口
 */
public interface IDeviceChangeCallback extends Callback {
    void devHotSwapMsgBack(int nMsgType, Pointer pData);//拔插监听回调
}
