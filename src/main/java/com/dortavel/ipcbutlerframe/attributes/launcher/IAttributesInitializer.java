package com.dortavel.ipcbutlerframe.attributes.launcher;

/**
 * 属性初始化
 */
public interface IAttributesInitializer {
    /**
     * 初始化
     */
    void init();
}
