/*
 * Reports Jetson board statistics as JSON by running the jtopinfo.py script from the application
 * directory and joining its output lines. On Windows or on a host where no Jetson tool is found,
 * it returns the JSON of an empty map, "{}".
 */
package com.dortavel.ipcbutlerframe.attributes.utils;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.dortavel.ipcbutlercommon.common.utils.CommandExecutionUtil;
import com.dortavel.ipcbutlercommon.context.ApplicationContext;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Jtop工具类
 */
@Deprecated
public class JtopUtil {
    private static final Logger log = LoggerFactory.getLogger(JtopUtil.class);

    private static final String JTOP_SCRIPT_PATH = ApplicationContext.getAppPath()
            + File.separator + "jtopinfo.py";

    public static String getJtopInfo() {
        String infoJson = null;
        // The Windows test comes first, so isJetson's external command is only run on other
        // systems.
        if (!ApplicationContext.isWindows() && isJetson()) {
            List<String> results = CommandExecutionUtil.executePythonScript(JTOP_SCRIPT_PATH);
            // Lines are joined with no separator, so output spread over several lines is
            // concatenated directly.
            infoJson = String.join("", results);
        } else {
            infoJson = JSONUtil.toJsonStr(MapUtil.empty());
        }
        return infoJson;
    }

    public static boolean isJetson() {
        if (ApplicationContext.isWindows()) {
            return false;
        }
        // Any output line containing "jetson", ignoring case, counts as a match; no output means
        // false.
        List<String> list = CommandExecutionUtil.executeLinuxCommandWaitTimeout("which jetson_clocks", 2L);
        if (CollUtil.isEmpty(list)) {
            return false;
        }
        if (list.stream().anyMatch(str -> StrUtil.containsAnyIgnoreCase(str, "jetson"))) {
            return true;
        }
        return false;
    }

    private JtopUtil() {
    }
}
