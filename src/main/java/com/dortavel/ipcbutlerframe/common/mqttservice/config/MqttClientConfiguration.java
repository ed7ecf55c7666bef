/*
 * Registers two Spring beans for the MQTT client: a Netty NIO event loop group with one thread,
 * and a listening executor whose pool size of one comes from an anonymous subclass.
 */
package com.dortavel.ipcbutlerframe.common.mqttservice.config;

import com.dortavel.ipcbutlercommon.mqtt.AbstractListeningExecutor;

import io.netty.channel.nio.NioEventLoopGroup;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class MqttClientConfiguration {

  public static final int NIO_EVENT_LOOP_GROUP_THREADS = 1;

  private static final int LISTENING_EXECUTOR_SIZE = 1;

  @Bean
  public NioEventLoopGroup getNioEventLoopGroupBean() {
    return new NioEventLoopGroup(NIO_EVENT_LOOP_GROUP_THREADS);
  }

  @Bean
  public AbstractListeningExecutor getListeningExecutorBean() {
    AbstractListeningExecutor handlerExecutor = new AbstractListeningExecutor() {
      @Override
      protected int getThreadPollSize() {
        return LISTENING_EXECUTOR_SIZE;
      }
    };
    // The executor's init() is called before the bean is returned, so the container and its users
    // get an initialised executor.
    handlerExecutor.init();
    return handlerExecutor;
  }
}
