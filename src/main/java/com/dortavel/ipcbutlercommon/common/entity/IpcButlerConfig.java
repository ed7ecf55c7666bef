package com.dortavel.ipcbutlercommon.common.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A key/value switch of the butler (table ipc_butler_config), e.g. remoteConfigEnabled,
 * localConfigEnabled, ipcButlerVersion.
 *
 * @name: IpcButlerConfig
 * @package: com.dortavel.ipcbutlercommon.common.entity
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class IpcButlerConfig {

    private Integer id;

    private String key;

    private String value;
}
