package com.dortavel.ipcbutlercommon.common.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A bundled debugging tool offered to the user (table debug_tool).
 *
 * @name: DebugTool
 * @package: com.dortavel.ipcbutlercommon.common.entity
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DebugTool {

    private Integer id;

    private String toolName;

    /**
     * Icon of the tool (e.g. a data URI). Stored with ";" written as "!!!!".
     */
    private String toolIcon;

    /**
     * Path of the program, relative to the parent directory of the application path.
     */
    private String toolProgramPath;
}
