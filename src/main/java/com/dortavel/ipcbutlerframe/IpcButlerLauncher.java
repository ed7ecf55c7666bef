/*
 * Starts the application's background parts once Spring Boot reports the application ready,
 * calling five injected beans in a fixed sequence: attribute initialization, then the attribute,
 * event, serve and system launchers. All calls run on the thread that delivers
 * ApplicationReadyEvent. A launcher that blocks or throws therefore holds up or stops every
 * launcher after it.
 */
package com.dortavel.ipcbutlerframe;

import com.dortavel.ipcbutlerframe.attributes.launcher.IAttributesInitializer;
import com.dortavel.ipcbutlerframe.attributes.launcher.IAttributesLauncher;
import com.dortavel.ipcbutlerframe.event.launcher.IEventLauncher;
import com.dortavel.ipcbutlerframe.serve.launcher.IServeLauncher;
import com.dortavel.ipcbutlerframe.system.launcher.ISystemLauncher;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.stereotype.Component;

/**
 * @name: IpcButlerLauncher
 * @package: com.dortavel.ipcbutlerframe
 */
@Component
public class IpcButlerLauncher implements ApplicationListener<ApplicationReadyEvent> {

    private static final Logger log = LoggerFactory.getLogger(IpcButlerLauncher.class);

    @Resource
    private IAttributesInitializer attrInitializer;
    @Resource
    private IAttributesLauncher attrLauncher;
    @Resource
    private IEventLauncher eventLauncher;
    @Resource
    private IServeLauncher serveLauncher;
    @Resource
    private ISystemLauncher systemLauncher;

    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {

        // 属性初始化
        attrInitializer.init();
        // 属性监控器启动
        attrLauncher.launch();
        // 事件监控器启动
        eventLauncher.launch();
        // 管理服务启动
        serveLauncher.launch();
        // 系统服务启动
        systemLauncher.launch();
    }

}
