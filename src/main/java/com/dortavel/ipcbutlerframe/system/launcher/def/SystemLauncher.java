/*
 * Runs the startup sequence as a Spring component: it scans the installed program list, starts the
 * cleanup and heartbeat tasks, then applies system settings, in that order. Each step has its own
 * try block, so a failure is only logged and the later steps still run. Nothing is rethrown, so a
 * caller of launch cannot tell from the call whether any step failed.
 */
package com.dortavel.ipcbutlerframe.system.launcher.def;

import com.dortavel.ipcbutlerframe.common.context.InstalledProgramCache;
import com.dortavel.ipcbutlerframe.system.AppCleanupTask;
import com.dortavel.ipcbutlerframe.system.AppHeartbeatTask;
import com.dortavel.ipcbutlerframe.system.AppSystemSettingsTask;
import com.dortavel.ipcbutlerframe.system.launcher.ISystemLauncher;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * <p>
 * System launcher for initial program system.
 * </p>
 */
@Component
public class SystemLauncher implements ISystemLauncher {
    /**
     * <p>
     * Logger for SystemLauncher.
     * </p>
     */
    private static final Logger log = LoggerFactory.getLogger(SystemLauncher.class);

    @Resource
    private InstalledProgramCache installedProgramCache;

    @Resource
    private AppCleanupTask appCleanupTask;

    @Resource
    private AppHeartbeatTask appHeartbeatTask;

    @Resource
    private AppSystemSettingsTask appSystemSettingsTask;

    /**
     * System launcher start up.
     * {@inheritDoc}
     */
    @Override
    public void launch() {
        // scan program list.
        try {
            // Runs before either task is started, and an exception here does not stop the tasks
            // from starting.
            this.installedProgramCache.scanProgramList();
        } catch (Exception e) {
            log.error("scan program list error.", e);
        }

        // start app cleanup task.
        try {
            this.appCleanupTask.startAppCleanupTask();
        } catch (Exception e) {
            log.error("start app clean up task error.", e);
        }

        // start app heartbeat task.
        try {
            this.appHeartbeatTask.startAppHeartbeatTask();
        } catch (Exception e) {
            log.error("start app heartbeat task error.", e);
        }

        // apply system settings.
        try {
            // Settings are applied last, after both start attempts, whether or not either task
            // started.
            this.appSystemSettingsTask.initSystemSettings();
        } catch (Exception e) {
            log.error("init system settings error.", e);
        }
    }
}
