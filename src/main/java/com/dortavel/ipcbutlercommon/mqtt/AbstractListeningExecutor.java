package com.dortavel.ipcbutlercommon.mqtt;

import cn.hutool.core.thread.ThreadUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Fixed pool of daemon threads on which a {@link MqttClient} runs its message handlers; the
 * subclass gives the pool size. init() must be called before use.
 */
public abstract class AbstractListeningExecutor implements Executor {

    private ExecutorService service;

    protected abstract int getThreadPollSize();

    public void init() {
        this.service = Executors.newFixedThreadPool(getThreadPollSize(),
                ThreadUtil.newNamedThreadFactory("mqtt-handler-", true));
    }

    @Override
    public void execute(Runnable command) {
        service.execute(command);
    }

    /**
     * Stops the pool (Spring calls it when the bean is destroyed).
     */
    public void shutdown() {
        if (service != null) {
            service.shutdownNow();
        }
    }
}
