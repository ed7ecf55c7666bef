/*
 * Reports network connects and disconnects as DevChange events. On Linux, startMonitor for NET_ETH
 * runs nmcli dev monitor and reads its output line by line until the process ends. Each line that
 * names a disconnected or connected device gets an incidentId chosen by the device type, which
 * getDevType asks nmcli for. On Windows, startMonitor only registers the callback in
 * EventApplicationContext under the enum name and returns. stopMonitor removes that callback and
 * destroys the nmcli process, and the Spring lifecycle stop calls it for NET_ETH.
 */
package com.dortavel.ipcbutlerframe.event.trigger.impl;

import cn.hutool.core.util.StrUtil;

import com.dortavel.ipcbutlercommon.common.dto.event.DevChange;
import com.dortavel.ipcbutlercommon.common.enums.event.DevChangeEnum;
import com.dortavel.ipcbutlercommon.common.utils.CommandExecutionUtil;
import com.dortavel.ipcbutlercommon.context.ApplicationContext;
import com.dortavel.ipcbutlerframe.common.context.EventApplicationContext;
import com.dortavel.ipcbutlerframe.event.trigger.IDevChangeMonitor;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.SmartLifecycle;

@org.springframework.stereotype.Component("networkStatusMonitor")
public class NetworkStatusNmcliImpl implements IDevChangeMonitor, SmartLifecycle {

    private static final Logger log = LoggerFactory.getLogger(NetworkStatusNmcliImpl.class);
    /**
     * Holds the running nmcli process between startMonitor and stopMonitor, and is null when none
     * has been started or after a stop.
     */
    private Process process ;
    private boolean running = false;
    /**
     * 查看网卡类型，返回值 4g 是 gsm
     */
    public final static String queryDevType = " nmcli -g GENERAL.TYPE dev show  %s ";


    @Override
    public void startMonitor(DevChangeEnum devChangeEnum, Function<DevChange, Void> callback) {
        // On Windows the vendor DLL callbacks (event.utils.win) report changes through this map.
        if (ApplicationContext.isWindows()) {
            EventApplicationContext.setCallbackMap(devChangeEnum.name(), callback);
            return;
        }
        // On Linux, only NET_ETH starts a monitor; any other value returns without doing anything.
        if(devChangeEnum.equals(DevChangeEnum.NET_ETH)){
            log.info("start ETH monitor");
            try {
                ProcessBuilder processBuilder = new ProcessBuilder("nmcli", "dev", "monitor");
                // The process is kept in a field so stopMonitor can destroy it. Its output then
                // closes, readLine returns null and the loop ends. This loop keeps its own
                // reference, as stopMonitor nulls the field.
                Process nmcli = process = processBuilder.start();

                log.info("start ETH monitor use nmcli");
                BufferedReader reader = new BufferedReader(new InputStreamReader(nmcli.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    // The device name is the text before the first colon of the line. A line
                    // without a colon yields the whole line as the name.
                    String networkName = StrUtil.split(line, ":").get(0);
                    // Disconnect words are checked first because "disconnected" contains
                    // "connected". In the other order, every disconnect would be reported as a
                    // connect.
                    if(StrUtil.containsAny(line,"disconnected","已断开","unavailable","不可用")){
                        DevChange changeEvent =new DevChange();
                        changeEvent.setChangeDev(devChangeEnum);
                        log.info("nmcli monitor Network {} disconnected.", networkName);
                        changeEvent.setChangeDevDesc(networkName+", 已断开");
                        // Each matched line costs a separate nmcli call, with a 1 s timeout, to
                        // learn the device type.
                        String devType = getDevType(networkName);
                        // The types ethernet, wifi and gsm each pick an incidentId. Any other
                        // type, including an empty result, skips the line without a callback.
                        if(StrUtil.equals(devType,"ethernet")){
                            changeEvent.setIncidentId("P0601001");
                        }else if (StrUtil.equals(devType,"wifi")){
                            changeEvent.setIncidentId("P0602002");
                        }else if (StrUtil.equals(devType,"gsm")){
                            changeEvent.setIncidentId("P0603002");
                        }else {
                            log.warn("Network {} disconnected, but not ETH or WIFI or 4G.",networkName);
                            continue;
                        }
                        callback.apply(changeEvent);
                    }else if(StrUtil.containsAny(line,"connected","已连接")){
                        DevChange changeEvent =new DevChange();
                        changeEvent.setChangeDev(devChangeEnum);
                        log.info("nmcli monitor Network {} connected.",networkName);
                        changeEvent.setChangeDevDesc(networkName+", 已连接");
                        // The same type lookup and mapping as for disconnects applies, with the
                        // connect incidentIds.
                        String devType = getDevType(networkName);
                        if(StrUtil.equals(devType,"ethernet")){
                            changeEvent.setIncidentId("P0601002");
                        }else if (StrUtil.equals(devType,"wifi")){
                            changeEvent.setIncidentId("P0602004");
                        }else if (StrUtil.equals(devType,"gsm")){
                            changeEvent.setIncidentId("P0603003");
                        }else {
                            log.warn("Network {} connected, but not ETH or WIFI or 4G.",networkName);
                            continue;
                        }
                        callback.apply(changeEvent);

                    }
                }
                // This is reached once the output closes, for example after stopMonitor destroys
                // the process, and waitFor then gives the exit code.
                int exitCode = nmcli.waitFor();
                log.info("Process exited with code: " + exitCode);
            } catch (Exception e) {
                // A failure to start nmcli or to read its output ends this run; it is printed, not
                // rethrown.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void stopMonitor(DevChangeEnum devChangeEnum) {
        // The callback is removed for every enum value on any OS, but only NET_ETH also destroys
        // the process.
        EventApplicationContext.removeCallbackMap(devChangeEnum.name());
        if(devChangeEnum.equals(DevChangeEnum.NET_ETH)){
            if(process != null){
                process.destroy();
                process = null;
                log.info("ETH Monitoring stopped.");
            }

        }
    }

    @Override
    public void start() {
        running = true;
    }

    @Override
    public void stop() {
        stopMonitor(DevChangeEnum.NET_ETH);
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }


    public static String getDevType(String devName) {
        // The command's output lines are collected with a 1000 ms wait, and only the first line is
        // used, for example "ethernet".
        List<String> commandResult = CommandExecutionUtil.executeLinuxCommandWaitTimeout(String.format(queryDevType,devName), 1000L);
        // An empty result gives "", which startMonitor skips as an unknown type.
        return commandResult.isEmpty() ? "" : commandResult.get(0);
    }
}
