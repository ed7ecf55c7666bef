/*
 * Binds the apq.driver-filter properties into two string lists, deviceClass and deviceName, with
 * Lombok's @Data supplying the accessors used for binding.
 */
package com.dortavel.ipcbutlerframe.api.config;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConfigurationProperties(prefix = "apq.driver-filter")
@lombok.Data
public class AppConfig {


    private List<String> deviceClass;
    private List<String> deviceName;

}
