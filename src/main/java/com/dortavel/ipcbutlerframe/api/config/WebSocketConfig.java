/*
 * Turns on WebSocket support and exposes a ServerEndpointExporter, which registers classes
 * annotated with @ServerEndpoint with the container's standard WebSocket runtime.
 */
package com.dortavel.ipcbutlerframe.api.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.socket.config.annotation.EnableWebSocket;
import org.springframework.web.socket.server.standard.ServerEndpointExporter;

@Configuration
// 启用WebSocket
@EnableWebSocket
public class WebSocketConfig {
    @Bean
    public ServerEndpointExporter serverEndpointExporter(){
        return new ServerEndpointExporter();
    }
}
