package com.dortavel.ipcbutlerframe.serve.task.om;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.CharsetUtil;
import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.entity.om.OmTask;
import com.dortavel.ipcbutlercommon.context.ApplicationContext;
import com.dortavel.ipcbutlerframe.api.service.ISysSettingService;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Executes an om task according to its execute type.
 */
public interface OmTaskExecutor {

    void execute(OmTask omTask);

    /**
     * Runs the script in the download folder (its sub folder of the template code when the template has
     * resources, where they were downloaded) and returns its output lines (stdout and stderr).
     *
     * @param runningScript     script text
     * @param code              template code, "" when the template has no resources
     * @param sysSettingService gives the download folder
     * @return output lines
     */
    static List<String> executeScript(String runningScript, String code, ISysSettingService sysSettingService) {
        List<String> result = new ArrayList<>();
        if (StrUtil.isBlank(runningScript)) {
            result.add("script is empty.");
            return result;
        }
        boolean windows = ApplicationContext.isWindows();
        Charset charset = windows ? CharsetUtil.systemCharset() : StandardCharsets.UTF_8;
        File script = null;
        try {
            String downloadFilePath = sysSettingService.getSysSetting().getDownloadFilePath();
            File workDir = FileUtil.mkdir(FileUtil.newFile(StrUtil.isEmpty(code) ? downloadFilePath : downloadFilePath + File.separator + code));
            script = FileUtil.file(workDir, "om_script_" + System.nanoTime() + (windows ? ".bat" : ".sh"));
            FileUtil.writeString(runningScript, script, charset);
            ProcessBuilder builder = windows
                    ? new ProcessBuilder("cmd.exe", "/c", script.getAbsolutePath())
                    : new ProcessBuilder("bash", script.getAbsolutePath());
            Process process = builder.directory(workDir).redirectErrorStream(true).start();
            process.getOutputStream().close();
            IoUtil.readLines(process.getInputStream(), charset, result);
            process.waitFor();
        } catch (Exception e) {
            result.add("execute script error: " + e.getMessage());
        } finally {
            FileUtil.del(script);
        }
        return result;
    }
}
