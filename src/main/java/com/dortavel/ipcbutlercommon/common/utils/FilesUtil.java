package com.dortavel.ipcbutlercommon.common.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File size and free space checks.
 */
public final class FilesUtil {

    private static final Logger log = LoggerFactory.getLogger(FilesUtil.class);

    private FilesUtil() {
    }

    /**
     * @return the size in bytes of a file, or the summed size of all regular files under a
     * folder (links are not followed; unreadable entries are skipped); 0 when the path does not
     * exist
     */
    public static long calculateTotalSize(String path) {
        if (path == null) {
            return 0L;
        }
        Path root = new File(path).toPath();
        if (!Files.exists(root)) {
            return 0L;
        }
        AtomicLong total = new AtomicLong();
        try {
            Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    if (attrs.isRegularFile()) {
                        total.addAndGet(attrs.size());
                    }
                    return FileVisitResult.CONTINUE;
                }

                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    log.warn("cannot read {}: {}", file, exc.getMessage());
                    return FileVisitResult.CONTINUE;
                }
            });
        } catch (IOException e) {
            log.warn("calculate size of {} failed: {}", path, e.getMessage());
        }
        return total.get();
    }

    /**
     * Checks that the file system holding {@code dir} has at least {@code bytesNeeded} usable
     * bytes. A folder that does not exist yet is judged by its nearest existing parent.
     *
     * @return true when enough space is available; false otherwise or when no parent exists
     */
    public static boolean checkDiskSpace(String dir, long bytesNeeded) {
        if (dir == null) {
            return false;
        }
        File existing = new File(dir).getAbsoluteFile();
        while (existing != null && !existing.exists()) {
            existing = existing.getParentFile();
        }
        if (existing == null) {
            return false;
        }
        long usable = existing.getUsableSpace();
        log.debug("usable space of {}: {} bytes, needed: {} bytes", existing, usable, bytesNeeded);
        return usable >= bytesNeeded;
    }
}
