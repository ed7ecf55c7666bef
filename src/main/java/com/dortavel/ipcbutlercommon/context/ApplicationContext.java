package com.dortavel.ipcbutlercommon.context;

import java.io.File;
import java.util.Locale;

/**
 * Static facts about the running program: the host system and the folders the program works in.
 * All folders hang off the application path, which is the working directory (user.dir).
 * Usable from static initialisers, so it does not depend on Spring.
 */
public final class ApplicationContext {

    private static final boolean WINDOWS =
            System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");

    private ApplicationContext() {
    }

    /**
     * @return true when the host system is Windows.
     */
    public static boolean isWindows() {
        return WINDOWS;
    }

    /**
     * @return the application folder (the working directory), without a trailing separator.
     */
    public static String getAppPath() {
        String appPath = new File(System.getProperty("user.dir")).getAbsolutePath();
        if (appPath.length() > 1 && appPath.endsWith(File.separator)) {
            appPath = appPath.substring(0, appPath.length() - 1);
        }
        return appPath;
    }

    /**
     * @return the folder of the bundled runtime tools (autoExe.exe, s360sd.bat, ...):
     * {@code <appPath>/runtime-env/}, ending with a separator.
     */
    public static String getRuntimeEnvPath() {
        return getAppPath() + File.separator + "runtime-env" + File.separator;
    }

    /**
     * @return the plugins folder (e.g. frpc/): {@code <appPath>/plugins/}, ending with a separator.
     */
    public static String getPluginsPath() {
        return getAppPath() + File.separator + "plugins" + File.separator;
    }

    /**
     * @return the folder of the program's configuration files (e.g. ipc_public.properties):
     * {@code <appPath>/config/}, ending with a separator.
     */
    public static String getConfigFilePath() {
        return getAppPath() + File.separator + "config" + File.separator;
    }
}
