/*
 * Detects newly mounted file-system roots by comparing File.listRoots() against a static snapshot
 * taken at class load and replaced whenever the number of roots changes.
 */
package com.dortavel.ipcbutlerframe.event.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: USB检测类
 */
public class USBCheck {

    private static final Logger log = LoggerFactory.getLogger(USBCheck.class);
    /**
     * Shared snapshot that getAddUSB reads and replaces; it reflects the last observed change in
     * the root count, not always the current roots.
     */
    static File[] files = File.listRoots();//记录当前操作系统中的磁盘变量

    /**
     * 说明:判断是否有USB插入，如果有则返回插入磁盘号
     * 参数:无
     * 返回值:插入U盘磁盘号
     */
    public static List<String> getAddUSB() {

        // Waits 1.5 s before listing roots; an interrupt is logged and the check goes on.
        try {
            Thread.sleep(1500);
        } catch (InterruptedException e) {
            log.error("", e);
        }
        List oldRoots = new ArrayList<File>();
        List newRoots = new ArrayList<File>();
        List<String> addFiles = new ArrayList<>();
        File[] newFiles = File.listRoots();//与旧的磁盘变量作比较
        // Only the count decides: if one root vanishes and another appears between calls, the
        // counts match, nothing is returned and the snapshot is kept. New roots are found by
        // removing the old ones by File equality, and each is reported by its first path
        // character; for example, "E:\" gives "E".
        if (newFiles.length > files.length) {//判断是否有盘被插入
            oldRoots.addAll(Arrays.asList(files));
            newRoots.addAll(Arrays.asList(newFiles));
            newRoots.removeAll(oldRoots);
            for (Object file : newRoots) {
                File root = (File) file;
                char[] pathChars = root.getPath().toCharArray();
                log.info("插入:" + pathChars[0] + " 盘");
                addFiles.add(pathChars[0] + "");
            }
            files = newFiles;
        } else if (newFiles.length < files.length) {
            // A removal only refreshes the snapshot and returns an empty list.
            log.info("U盘已拔出");
            //当有U盘拔出，则不在获取盘符
            files = newFiles;
        }
        return addFiles;
    }

}
