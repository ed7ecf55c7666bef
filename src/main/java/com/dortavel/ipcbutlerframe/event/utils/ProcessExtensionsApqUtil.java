/*
 * On Windows, loads a native library matched to the JVM's bitness once at class load and exposes
 * its apq_CreateProcessAsUser function. The command string is copied into native memory, and the
 * native status code comes back, or 0 on any failure.
 */
package com.dortavel.ipcbutlerframe.event.utils;

import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.utils.ParseUrlUtil;
import com.dortavel.ipcbutlercommon.context.ApplicationContext;
import com.sun.jna.Library;
import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 实现进程跨会话
 */
public class ProcessExtensionsApqUtil {

    private static final Logger log = LoggerFactory.getLogger(ProcessExtensionsApqUtil.class);

    /**
     * Compared against sun.arch.data.model to choose the 64-bit library; any value that contains
     * "64" counts.
     */
    private static final String JVM_64_BITS = "64";

    private static final String CP_X86_FILE = "32/apq_CreatProcess.dll";
    private static final String CP_X64_FILE = "64/apq_CreatProcessx64.dll";

    private static final String DEF_CP_DLL_PATH = System.getProperty("user.dir") + "/ipc-butler-frame";

    private static ProcessExtensionsApq cpInstance;

    static {
        // Runs once at class load. The library path comes from ParseUrlUtil.parseAbsolutePath,
        // given the chosen relative file and DEF_CP_DLL_PATH; a missing or empty bitness property
        // selects the 32-bit file. A load error is logged and leaves cpInstance null, as it also
        // stays off Windows.
        try {
            if (ApplicationContext.isWindows()) {
                String jvmBits = System.getProperty("sun.arch.data.model");
                String cpDllPath = ParseUrlUtil.parseAbsolutePath("/lib/windows/apq/" +
                        (StrUtil.isNotEmpty(jvmBits) && StrUtil.contains(jvmBits, JVM_64_BITS) ? CP_X64_FILE : CP_X86_FILE), DEF_CP_DLL_PATH);
                cpInstance = Native.loadLibrary(cpDllPath, ProcessExtensionsApq.class);
            }
        } catch (Throwable e) {// NOSONAR
            log.error("init ProcessExtensionsApq error.", e);
        }
    }

    /**
     * 跨会话启动新进程并返回状态
     *
     * @return 0 失败 1 成功
     */
    public static int apq_CreateProcessAsUser(String pNameStr) {
        // Returns the native result, or 0 when anything throws, including when cpInstance is null
        // because the library was not loaded. The buffer is one byte longer than the UTF-8 length,
        // leaving room for the terminating NUL that setString writes.
        int resultCode = 0;
        try {
            log.info("start creating process, the process cmd: {}", pNameStr);
            byte[] bytes = pNameStr.getBytes(StandardCharsets.UTF_8);
            Pointer pName = new Memory(bytes.length + 1);
            pName.setString(0, pNameStr);
            resultCode = cpInstance.apq_CreateProcessAsUser(pName);
            log.info("creating process end, the creating result is: {}", resultCode == 1);
        } catch (Exception e) {
            log.error("creating process error, execute apq_CreateProcessAsUser error", e);
        }
        return resultCode;
    }

    /**
     * JNA binds this method by name to the native export with the same name.
     */
    private interface ProcessExtensionsApq extends Library {
        int apq_CreateProcessAsUser(Pointer pName);
    }

}
