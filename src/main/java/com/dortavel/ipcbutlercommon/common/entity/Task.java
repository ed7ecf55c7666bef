package com.dortavel.ipcbutlercommon.common.entity;

import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.data.MqttRpcDataMessage;
import com.dortavel.ipcbutlercommon.common.enums.TaskStatus;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A task received by RPC and kept in the task context.
 *
 * @name: Task
 * @package: com.dortavel.ipcbutlercommon.common.entity
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class Task {

    /**
     * Run state of the task.
     */
    private TaskStatus status;

    /**
     * The RPC message the task came with.
     */
    private MqttRpcDataMessage taskMsg;
}
