/*
 * Holds two string lists bound from properties under the apq prefix, apqSuggestEvent and
 * netMonitorEvents, which Spring fills through the setters at startup. A list that is absent from
 * the configuration stays null, so callers of the getters must handle null.
 */
package com.dortavel.ipcbutlerframe.api.config;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * @name: ApqProperties
 * @package: com.dortavel.ipcbutlerframe.api.config
 * @description: 配置主动上传事件
 */
@Configuration
@ConfigurationProperties(prefix = "apq")
public class ApqProperties {

    private List<String> apqSuggestEvent;

    private List<String> netMonitorEvents;

    public List<String> getApqSuggestEvent() {
        return apqSuggestEvent;
    }

    public void setApqSuggestEvent(List<String> apqSuggestEvent) {
        this.apqSuggestEvent = apqSuggestEvent;
    }

    public List<String> getNetMonitorEvents() {
        return netMonitorEvents;
    }

    public void setNetMonitorEvents(List<String> netMonitorEvents) {
        this.netMonitorEvents = netMonitorEvents;
    }
}
