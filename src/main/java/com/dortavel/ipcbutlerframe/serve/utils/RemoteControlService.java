package com.dortavel.ipcbutlerframe.serve.utils;

import com.dortavel.ipcbutlercommon.common.utils.CommandExecutionUtil;
import com.dortavel.ipcbutlercommon.common.utils.WaitUtil;
import com.dortavel.ipcbutlercommon.context.ApplicationContext;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Drives the VNC server of the host: a Windows service (sc query/start/stop), or a Linux program
 * (started by its command, found and stopped by its process name).
 */
@Component
public class RemoteControlService {

    private static final Logger log = LoggerFactory.getLogger(RemoteControlService.class);

    public static final String RUNNING = "RUNNING";

    public static final String STOPPED = "STOPPED";

    /**
     * Windows service name of the VNC server.
     */
    @Value("${apq.remote-control.windows-service:tvnserver}")
    private String windowsService;

    /**
     * Linux command that starts the VNC server (it must return once the server runs).
     */
    @Value("${apq.remote-control.linux-start-command:x11vnc -display :0 -forever -shared -bg}")
    private String linuxStartCommand;

    /**
     * Linux process name of the VNC server (pgrep -x / pkill -x).
     */
    @Value("${apq.remote-control.linux-process-name:x11vnc}")
    private String linuxProcessName;

    /**
     * @return "RUNNING" when the VNC server runs, otherwise "STOPPED"
     */
    public String vncServerIsRunning() {
        if (ApplicationContext.isWindows()) {
            List<String> lines = CommandExecutionUtil.executeWinCommand("sc query " + windowsService);
            boolean running = lines.stream().anyMatch(l -> l.contains("STATE") && l.contains(RUNNING));
            return running ? RUNNING : STOPPED;
        }
        List<String> lines = CommandExecutionUtil.executeLinuxCommand("pgrep -x " + linuxProcessName);
        boolean running = lines.stream().anyMatch(l -> l.trim().matches("\\d+"));
        return running ? RUNNING : STOPPED;
    }

    public void startVncServer(String params) {
        log.info("start vnc server, params: {}", params);
        List<String> result = ApplicationContext.isWindows()
                ? CommandExecutionUtil.executeWinCommand("sc start " + windowsService)
                : CommandExecutionUtil.executeLinuxCommand(linuxStartCommand);
        log.info("start vnc server result: {}", result);
        if (!awaitRunning(true)) {
            throw new IllegalStateException("vnc server did not start: " + result);
        }
    }

    public void stopVncServer() {
        List<String> result = ApplicationContext.isWindows()
                ? CommandExecutionUtil.executeWinCommand("sc stop " + windowsService)
                : CommandExecutionUtil.executeLinuxCommand("pkill -x " + linuxProcessName);
        log.info("stop vnc server result: {}", result);
        if (!awaitRunning(false)) {
            throw new IllegalStateException("vnc server did not stop: " + result);
        }
    }

    /**
     * A service reports START_PENDING / STOP_PENDING first: the state is checked up to 5 times, 1 s apart.
     */
    private boolean awaitRunning(boolean running) {
        for (int i = 0; i < 5; i++) {
            if (RUNNING.equals(vncServerIsRunning()) == running) {
                return true;
            }
            WaitUtil.waitMilli(1000L);
        }
        return false;
    }
}
