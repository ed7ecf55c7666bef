package com.dortavel.ipcbutlercommon.common.utils;

import java.io.File;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.dortavel.ipcbutlercommon.context.ApplicationContext;

/**
 * Resolves the absolute path of a file bundled with the program.
 */
public final class ParseUrlUtil {

    private static final Logger log = LoggerFactory.getLogger(ParseUrlUtil.class);

    private ParseUrlUtil() {
    }

    /**
     * Finds {@code relativePath} (e.g. "/lib/windows/smart/smartctl.exe") in this order:
     * <ol>
     *     <li>on the class path, when it is a plain file there (file: URL);</li>
     *     <li>under the application path, when the file exists there;</li>
     *     <li>otherwise under {@code defaultBaseDir} (whether it exists or not).</li>
     * </ol>
     * Never throws.
     *
     * @return the absolute path of the file
     */
    public static String parseAbsolutePath(String relativePath, String defaultBaseDir) {
        String relative = relativePath == null ? "" : relativePath.replace('\\', '/');
        try {
            String resourceName = relative.startsWith("/") ? relative.substring(1) : relative;
            URL url = ParseUrlUtil.class.getClassLoader().getResource(resourceName);
            if (url != null && "file".equals(url.getProtocol())) {
                File file = new File(url.toURI());
                if (file.isFile()) {
                    return file.getAbsolutePath();
                }
            }
        } catch (Exception e) {
            log.debug("resource {} not resolved on the class path: {}", relative, e.getMessage());
        }
        File inApp = new File(ApplicationContext.getAppPath(), relative);
        if (inApp.exists()) {
            return inApp.getAbsolutePath();
        }
        return new File(defaultBaseDir == null ? ApplicationContext.getAppPath() : defaultBaseDir, relative)
                .getAbsolutePath();
    }
}
