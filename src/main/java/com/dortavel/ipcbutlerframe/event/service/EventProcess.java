package com.dortavel.ipcbutlerframe.event.service;

import com.dortavel.ipcbutlercommon.common.vo.event.EventMessage;

/**
 * 事件处理接口
 *
 */
public interface EventProcess {
    
    /**
     * 处理事件消息
     *
     * @param eventMessage 事件消息
     */
    void process(EventMessage eventMessage);
}
