/*
 * JNA callback that native code calls with a network connection message type and status.
 */
package com.dortavel.ipcbutlerframe.event.utils;

import com.sun.jna.Callback;

/**
 * @description: 联网监听 回调接口
 */
public interface INetChangeCallback extends Callback {
    void devNetWorkMsgBack(int nMsgType, int nStatus);//联网状态监听回调
}
