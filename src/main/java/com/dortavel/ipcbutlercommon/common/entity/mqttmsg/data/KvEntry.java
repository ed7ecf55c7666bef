package com.dortavel.ipcbutlercommon.common.entity.mqttmsg.data;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One key/value pair of an attributes message.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class KvEntry {

    private String key;

    /**
     * String, Long, Double, Boolean or null.
     */
    private Object value;
}
