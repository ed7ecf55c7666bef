package com.dortavel.ipcbutlerframe.common.mqttservice.impl;

import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.MessageFuturePair;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.MqttPersistentMessage;
import com.dortavel.ipcbutlerframe.common.mqttservice.context.MqttServiceContext;

import io.netty.util.concurrent.Future;

import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

/**
 * Follows the publish futures the sender queues. A delivered message runs its success callback and
 * completes its delivery future; a failed one runs its failure callback, fails its delivery future
 * and is saved for resend. It warns while the queue holds more than the warning threshold.
 */
@Slf4j
public class MqttMessageSendMonitor implements Runnable {

    /**
     * The queue size warning is repeated at most this often.
     */
    private static final long WARNING_INTERVAL_MS = 30000L;

    private final MqttServiceContext mqttServiceContext;

    private final BlockingQueue<MessageFuturePair> incomingQueue;

    private final int incomingQueueWarningThreshold;

    private long lastWarningTime;

    public MqttMessageSendMonitor(MqttServiceContext mqttServiceContext, BlockingQueue<MessageFuturePair> incomingQueue,
                                  int incomingQueueWarningThreshold) {
        this.mqttServiceContext = mqttServiceContext;
        this.incomingQueue = incomingQueue;
        this.incomingQueueWarningThreshold = incomingQueueWarningThreshold;
    }

    @Override
    public void run() {
        while (!Thread.interrupted()) {
            try {
                checkQueueSize();
                MessageFuturePair messageFuturePair = incomingQueue.take();
                Future<? super Void> future = messageFuturePair.getFuture();
                // The queue keeps being watched while a publish waits for its acknowledgement.
                while (!future.await(1, TimeUnit.SECONDS)) {
                    checkQueueSize();
                }
                MqttPersistentMessage message = messageFuturePair.getMessage();
                UUID id = message.getId();
                if (future.isSuccess()) {
                    mqttServiceContext.getSuccessCallback(id).ifPresent(callback -> callback.accept(null));
                    mqttServiceContext.resolveFutureSuccess(id);
                } else {
                    log.warn("publish of message [{}] on [{}] failed, saved for resend: {}", message.getMessageId(),
                            message.getTopic(), String.valueOf(future.cause()));
                    mqttServiceContext.getFailureCallback(id).ifPresent(callback -> callback.accept(future.cause()));
                    mqttServiceContext.resolveFutureFailed(id, future.cause());
                    mqttServiceContext.saveForResend(message);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Throwable e) {
                log.error("monitor mqtt message error.", e);
            }
        }
    }

    private void checkQueueSize() {
        int size = incomingQueue.size();
        long now = System.currentTimeMillis();
        if (size > incomingQueueWarningThreshold && now - lastWarningTime >= WARNING_INTERVAL_MS) {
            log.warn("[{}] published messages are waiting for acknowledgement, above the warning threshold [{}]",
                    size, incomingQueueWarningThreshold);
            lastWarningTime = now;
        }
    }
}
