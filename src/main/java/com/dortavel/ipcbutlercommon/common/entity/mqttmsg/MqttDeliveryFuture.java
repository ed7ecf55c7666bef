package com.dortavel.ipcbutlercommon.common.entity.mqttmsg;

import java.util.concurrent.CompletableFuture;

/**
 * Completes with TRUE once a buffered message is delivered, or exceptionally when it fails.
 */
public class MqttDeliveryFuture extends CompletableFuture<Boolean> {
}
