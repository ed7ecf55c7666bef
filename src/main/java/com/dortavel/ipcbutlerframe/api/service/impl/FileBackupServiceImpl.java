/*
 * Runs the rdiff-backup command-line tool for backup, compare, restore and removal of old
 * increments. Each method formats a command template, sends it to the Windows or Linux executor
 * depending on the host, and logs the output lines. getSuccessStr cuts that output down to its
 * summary part. Backup also checks the paths first and fails when no summary is found.
 */
package com.dortavel.ipcbutlerframe.api.service.impl;

import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.exception.ServiceException;
import com.dortavel.ipcbutlercommon.common.utils.CommandExecutionUtil;
import com.dortavel.ipcbutlercommon.context.ApplicationContext;
import com.dortavel.ipcbutlerframe.api.service.FileBackupService;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class FileBackupServiceImpl implements FileBackupService {

    private static final Logger log = LoggerFactory.getLogger(FileBackupServiceImpl.class);

    private static final String BACKUP_CMD = "rdiff-backup -v5 backup \"%s\" \"%s\" ";

    private static final String RESTORE_CMD = "rdiff-backup -v5 --force  restore --at %s \"%s\" \"%s\" ";

    private static final String COMPARE_CMD = "rdiff-backup -v5 compare \"%s\" \"%s\" ";

    /**
     * %d takes a session count, so 3 becomes "--older-than 3B". rdiff-backup reads the B suffix as
     * a number of backup sessions.
     */
    private static final String REMOVE_CMD = "rdiff-backup -v5 remove increments --older-than %dB \"%s\" ";

    @Override
    public List<String> compare(String src, String dest) {

        // An empty result means no summary line was found in the output, not that the command
        // failed.
        List<String> strings = ApplicationContext.isWindows() ?
                CommandExecutionUtil.executeWinCommand(String.format(COMPARE_CMD, src, dest)) :
                CommandExecutionUtil.executeLinuxCommand(String.format(COMPARE_CMD, src, dest));
        log.info("compare-result: \n{}", strings);
        return getSuccessStr(strings);
    }

    @Override
    public List<String> backup(String src, String dest) throws RuntimeException {

        if (!FileUtil.exist(src)) {
            throw new IllegalArgumentException("备份源文件路径：" + src + " 不存在！");
        }

        if (!FileUtil.exist(dest)) {
            log.warn("备份目标路径 {} 不存在，正在创建", dest);
            FileUtil.mkdir(dest);
        }

        // A non-empty destination is accepted only if it directly holds an entry named exactly
        // rdiff-backup-data, that is, an existing repository.
        if (!FileUtil.isDirEmpty(FileUtil.newFile(dest)) && !FileUtil.exist(dest, "^(rdiff-backup-data)$")) {
            throw new IllegalArgumentException("备份目标路径：" + dest + " 非空文件夹！");
        }

        List<String> strings = ApplicationContext.isWindows() ?
                CommandExecutionUtil.executeWinCommand(String.format(BACKUP_CMD, src, dest)) :
                CommandExecutionUtil.executeLinuxCommand(String.format(BACKUP_CMD, src, dest));
        log.info("backup-result: \n{}", strings);
        List<String> successStr = getSuccessStr(strings);
        if (successStr.isEmpty()) {
            // The exception carries the full raw output, so the cause of the failure is kept.
            throw new ServiceException(strings.toString());
        }
        return successStr;
    }

    private List<String> getSuccessStr(List<String> echoStr) {
        List<String> result = new ArrayList<>();
        int size = echoStr.size();
        for (int i = 0; i < size; i++) {
            String echoi = echoStr.get(i);
            if (echoi.startsWith("* Backup:")) {
                result = echoStr.subList(i, size - 1);
                break;
            }
            if (echoi.startsWith("* Cleaning up")) {
                // 包含清理行之前的两行输出
                if (i >= 2) {
                    result = echoStr.subList(i - 2, size - 1);
                } else {
                    result = echoStr.subList(i, size - 1);
                }
                break;
            }
        }
        return result;
    }

    @Override
    public List<String> restore(String repo, String destdir, String fromDateTime) {
        if (StrUtil.isNotBlank(fromDateTime)) {
            DateTime dateTime = DateUtil.parse(fromDateTime);
            // Any date text hutool can parse is turned into the ISO local form rdiff-backup
            // accepts, for example 2020-01-02T03:04:05. A blank value restores the latest state.
            fromDateTime = dateTime.toString("yyyy-MM-dd'T'HH:mm:ss");
        } else {
            fromDateTime = "now";
        }
        log.info("cmd formate : {}", String.format(RESTORE_CMD, fromDateTime, repo, destdir));
        List<String> strings = ApplicationContext.isWindows() ?
                CommandExecutionUtil.executeWinCommand(String.format(RESTORE_CMD, fromDateTime, repo, destdir)) :
                CommandExecutionUtil.executeLinuxCommand(String.format(RESTORE_CMD, fromDateTime, repo, destdir));
        log.info("restore-result: \n{}", strings);
        List<String> successStr = getSuccessStr(strings);
        if (!successStr.isEmpty()) {
            // On success the caller gets one element with the summary lines joined by newlines.
            // Otherwise it gets the raw output lines.
            strings = new ArrayList<>();
            strings.add(StrUtil.join("\n", successStr));
        }
        return strings;
    }

    @Override
    public List<String> remove(String repo, Integer numberOfSession) {

        List<String> strings = ApplicationContext.isWindows() ?
                CommandExecutionUtil.executeWinCommand(String.format(REMOVE_CMD, numberOfSession, repo)) :
                CommandExecutionUtil.executeLinuxCommand(String.format(REMOVE_CMD, numberOfSession, repo));
        log.info("remove-result: \n{}", strings);
        return getSuccessStr(strings);
    }
}
