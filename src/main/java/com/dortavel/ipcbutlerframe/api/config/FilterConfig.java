/*
 * Registers the injected SDK authentication filter bean with the servlet container and limits it
 * to one URL pattern.
 */
package com.dortavel.ipcbutlerframe.api.config;

import com.dortavel.ipcbutlerframe.api.filter.SDKAuthenticationFilter;

import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class FilterConfig {

    @Bean
    public FilterRegistrationBean<SDKAuthenticationFilter> authenticationFilter(SDKAuthenticationFilter sdkAuthenticationFilter) {
        FilterRegistrationBean<SDKAuthenticationFilter> registrationBean = new FilterRegistrationBean<>();
        registrationBean.setFilter(sdkAuthenticationFilter);
        // A servlet pattern without a wildcard matches only this exact path, so requests such as
        // /api/client/register bypass the filter.
        registrationBean.addUrlPatterns("/api/strategy");
        return registrationBean;
    }
}
