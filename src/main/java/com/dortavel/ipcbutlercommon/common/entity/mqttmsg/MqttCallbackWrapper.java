package com.dortavel.ipcbutlercommon.common.entity.mqttmsg;

import java.util.function.Consumer;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * The success and failure callbacks registered for one buffered message; either may be null.
 */
@Data
@AllArgsConstructor
public class MqttCallbackWrapper {

    private Consumer<Void> successCallback;

    private Consumer<Throwable> failureCallback;
}
