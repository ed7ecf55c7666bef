/*
 * Runs a configured antivirus scanner on a target path by launching a batch command through a
 * process-creation helper. The scanner kind is bound from the property apq.antivirus.type to an
 * enum constant. Its install directory is looked up lazily in the installed-program cache by the
 * constant's display name. That directory is stored on the enum constant itself, so every holder
 * of that constant shares it. doAntivirus always calls initExePath first and launches the command
 * only when that returns true.
 */
package com.dortavel.ipcbutlerframe.event.service;

import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.context.ApplicationContext;
import com.dortavel.ipcbutlerframe.common.context.InstalledProgramCache;
import com.dortavel.ipcbutlerframe.event.utils.ProcessExtensionsApqUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class AntivirusDoService {
    private static final Logger log = LoggerFactory.getLogger(AntivirusDoService.class);

    @Resource
    private InstalledProgramCache installedProgramCache;

    /**
     * Spring turns the text into a constant name, so the value must match one as written, for
     * example P360 or trendmicro.
     */
    @Value("${apq.antivirus.type:P360}")
    public AntivirusProcessEnum antivirusProcess;

    public enum AntivirusProcessEnum {

        /**
         * P360's command is prefixed with the runtime environment path, while trendmicro's is a
         * bare batch file name.
         */
        P360("360", "360杀毒",  ApplicationContext.getRuntimeEnvPath()+"s360sd.bat", "未发现威胁文件",
            "Log\\VirusScanLog", "\\d{14}.log", Arrays.asList(0, 2, 3, 4, 5, 6, 7, 8, -1)),

        /**
         * 其他
         */
        TENCENT,NORTON,KASPERSKY,

        trendmicro("trendmicro", "趋势科技","sqssd.bat", "未发现威胁文件",
            "Log\\VirusScanLog", "\\d{14}.log", Arrays.asList(0, 2, 3, 4, 5, 6, 7, 8, -1));


        private String code;

        private String name;

        private String exeName;
        /**
         * Set at runtime by initExePath rather than by the constructors, and kept for the life of
         * the constant.
         */
        private String exePath;

        private String rightStr;

        private String logPath;

        private String logNamePattern;

        private List<Integer> logLines;

        AntivirusProcessEnum() {
        }

        AntivirusProcessEnum(String code, String name, String exeName, String rightStr, String logPath, String logNamePattern, List<Integer> logLines) {
            this.code = code;
            this.name = name;
            this.exeName = exeName;
            this.rightStr = rightStr;
            this.logPath = logPath;
            this.logNamePattern = logNamePattern;
            this.logLines = logLines;
        }

        public void exePath(String exePath) {
            this.exePath = exePath;
        }
        /**
         * Joins the install directory and the relative log folder, e.g. exePath C:\AV gives
         * C:\AV\Log\VirusScanLog. Before initExePath succeeds, exePath is null, so the result
         * starts with null\.
         */
        public String logPath() {
            return this.exePath + "\\" + logPath;
        }


        public String logNamePattern() {
            return logNamePattern;
        }

        public String rightStr() {
            return rightStr;
        }


        public List<Integer> logLines() {
            return logLines;
        }


    }


    /**
     * Returns true at once when a path is already set, so the lookup runs only while it is blank.
     * An empty lookup result returns false. An exception is logged and still yields true, leaving
     * exePath blank for the caller.
     */
    public boolean initExePath() {

        if (StrUtil.isBlank(antivirusProcess.exePath)) {
            try {
                String exePath = getExePath(antivirusProcess.name);
                if (!StrUtil.isEmpty(exePath)) {
                    antivirusProcess.exePath(exePath);
                    return true;
                } else {
                    log.warn("init antivirus exe path error.");
                    return false;
                }
            } catch (Exception e) {
                log.error("病毒查杀初始化路径异常", e);
                return true;
            }
        }
        return true;
    }


    /**
     * The parameter receives the display name, not the batch name. The first cache entry whose
     * name matches it, ignoring case, supplies its path. A null cache, a null list or no match all
     * give an empty string.
     */
    private String getExePath(String exeName) {

        if (Objects.isNull(installedProgramCache) || Objects.isNull(installedProgramCache.getPrograms())) {
            return "";
        }

        return installedProgramCache.getPrograms().stream()
            .filter(p -> StrUtil.equalsIgnoreCase(p.get("name"), exeName))
            .findFirst()
            .map(m -> m.get("path"))
            .orElse("");
    }

    public void doAntivirus(String antivirusTargetPath) {

        // On false, nothing is launched and the method just logs and returns.
        if (!initExePath()) {
            log
                .error("病毒查杀异常，杀毒程序可能未安装，或者配置错误, antivirusProcess:{}, exePath:{}", antivirusProcess.name,
                    antivirusProcess.exePath);
            return;
        }

        try {
            // Builds a command of the form: s360sd.bat "C:\AV" "D:\target". The quotes keep an
            // install path or a target with spaces as one argument.
            String pNameStr = antivirusProcess.exeName + " \"" + antivirusProcess.exePath + "\" \"" + antivirusTargetPath + "\"";
            ProcessExtensionsApqUtil.apq_CreateProcessAsUser(pNameStr);
        } catch (Exception e) {
            // Launch failures are logged here and never thrown to the caller.
            log
                .error("病毒查杀异常，杀毒程序可能未安装，或者配置错误, antivirusProcess:{}, exePath:{}", antivirusProcess.name,
                    antivirusProcess.exePath, e);
        }


    }

}
