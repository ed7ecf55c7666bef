package com.dortavel.ipcbutlercommon.common.utils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Archives folders.
 */
public final class SevenZipUtil {

    private static final Logger log = LoggerFactory.getLogger(SevenZipUtil.class);

    private SevenZipUtil() {
    }

    /**
     * Writes a zip archive of everything under {@code srcDir} to {@code targetZipPath}. Entry
     * names are relative to srcDir ('/'-separated, folders end with '/'). The archive may lie
     * inside srcDir: it is never packed into itself, and an older archive at that path is
     * replaced.
     *
     * @return the zip file
     * @throws IllegalArgumentException when srcDir is not a folder
     * @throws IllegalStateException when writing fails (a partial archive is removed)
     */
    public static File zipFile(String srcDir, String targetZipPath) {
        Path src = new File(srcDir).toPath().toAbsolutePath().normalize();
        if (!Files.isDirectory(src)) {
            throw new IllegalArgumentException("not a folder: " + srcDir);
        }
        Path target = new File(targetZipPath).toPath().toAbsolutePath().normalize();
        Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
        try {
            if (target.getParent() != null) {
                Files.createDirectories(target.getParent());
            }
            try (OutputStream out = Files.newOutputStream(tmp);
                 ZipOutputStream zip = new ZipOutputStream(out)) {
                Files.walkFileTree(src, new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                        if (!dir.equals(src)) {
                            zip.putNextEntry(new ZipEntry(entryName(src, dir) + "/"));
                            zip.closeEntry();
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                        if (file.equals(target) || file.equals(tmp) || !attrs.isRegularFile()) {
                            return FileVisitResult.CONTINUE;
                        }
                        ZipEntry entry = new ZipEntry(entryName(src, file));
                        entry.setTime(attrs.lastModifiedTime().toMillis());
                        zip.putNextEntry(entry);
                        Files.copy(file, zip);
                        zip.closeEntry();
                        return FileVisitResult.CONTINUE;
                    }
                });
            }
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            log.info("zipped {} to {}", src, target);
            return target.toFile();
        } catch (IOException e) {
            try {
                Files.deleteIfExists(tmp);
            } catch (IOException ignored) {
                // nothing more to do
            }
            throw new IllegalStateException("zip " + srcDir + " to " + targetZipPath + " failed", e);
        }
    }

    private static String entryName(Path root, Path path) {
        return root.relativize(path).toString().replace(File.separatorChar, '/');
    }
}
