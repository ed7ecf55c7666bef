/*
 * Drives one MQTT connection on a netty channel whose pipeline holds an optional TLS handler, the
 * MQTT codec, an idle timer and the inner MqttChannelHandler. connect() builds that pipeline. The
 * handler sends CONNECT on activation and completes the connect promise from the CONNACK. on() and
 * publish() put promises in maps keyed by packet id, which SUBACK and PUBACK complete and a lost
 * connection fails. Incoming PUBLISH packets are acknowledged, then handed to every handler whose
 * filter matches, on the handler executor. setEventLoop must be called before connect().
 */
package com.dortavel.ipcbutlercommon.mqtt;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.mqtt.MqttConnAckMessage;
import io.netty.handler.codec.mqtt.MqttConnectReturnCode;
import io.netty.handler.codec.mqtt.MqttDecoder;
import io.netty.handler.codec.mqtt.MqttEncoder;
import io.netty.handler.codec.mqtt.MqttFixedHeader;
import io.netty.handler.codec.mqtt.MqttMessage;
import io.netty.handler.codec.mqtt.MqttMessageBuilders;
import io.netty.handler.codec.mqtt.MqttMessageIdVariableHeader;
import io.netty.handler.codec.mqtt.MqttMessageType;
import io.netty.handler.codec.mqtt.MqttPublishMessage;
import io.netty.handler.codec.mqtt.MqttQoS;
import io.netty.handler.codec.mqtt.MqttSubAckMessage;
import io.netty.handler.codec.mqtt.MqttVersion;
import io.netty.handler.timeout.IdleState;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.handler.timeout.IdleStateHandler;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.ImmediateEventExecutor;
import io.netty.util.concurrent.Promise;

import java.io.IOException;
import java.nio.channels.ClosedChannelException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

/**
 * A small MQTT 3.1.1 client on netty's MQTT codec: CONNECT/CONNACK, SUBSCRIBE with one handler per
 * topic filter ("+" and "#" wildcards), PUBLISH at QoS 0 or 1 in both directions, PINGREQ
 * keep-alive and DISCONNECT. Every connect starts a clean session, so after a reconnect the topic
 * filters must be subscribed again with {@link #on}. It does not reconnect by itself.
 */
@Slf4j
public final class MqttClient {

    private final MqttClientConfig clientConfig;

    private final MqttHandler defaultHandler;

    private final AbstractListeningExecutor handlerExecutor;

    private MqttClientCallback callback;

    private EventLoopGroup eventLoop;

    /**
     * Topic filter to its handler.
     */
    private final Map<String, MqttHandler> subscriptions = new ConcurrentHashMap<>();

    /**
     * Packet id to the caller's SUBSCRIBE promise. Entries are completed by the SUBACK, or failed
     * and cleared when the connection is lost.
     */
    private final Map<Integer, Promise<Void>> pendingSubscribes = new ConcurrentHashMap<>();

    /**
     * Packet id to the promise of a QoS 1 publish. Entries are completed by the PUBACK, or failed
     * and cleared when the connection is lost.
     */
    private final Map<Integer, Promise<Void>> pendingPublishes = new ConcurrentHashMap<>();

    private final AtomicInteger messageIdSeq = new AtomicInteger();

    /**
     * Set as soon as the TCP connection exists and set again on an accepted CONNACK. It can
     * therefore be non-null before the session is accepted.
     */
    private volatile Channel channel;

    /**
     * True only between an accepted CONNACK and the loss, close or disconnect of that connection.
     */
    private volatile boolean connected;

    /**
     * Separates the first accepted CONNACK from later ones, so onSuccessfulReconnect fires only on
     * reconnects.
     */
    private volatile boolean everConnected;

    /**
     * The broker address of the last connect, used by reconnect() until cleanCacheParam().
     */
    private volatile String host;

    private volatile int port;

    private MqttClient(MqttClientConfig clientConfig, MqttHandler defaultHandler, AbstractListeningExecutor handlerExecutor) {
        this.clientConfig = clientConfig;
        this.defaultHandler = defaultHandler;
        this.handlerExecutor = handlerExecutor;
    }

    /**
     * @param defaultHandler receives messages that match no subscribed topic filter
     * @param handlerExecutor runs the handlers
     */
    public static MqttClient create(MqttClientConfig config, MqttHandler defaultHandler, AbstractListeningExecutor handlerExecutor) {
        return new MqttClient(config, defaultHandler, handlerExecutor);
    }

    public void setCallback(MqttClientCallback callback) {
        this.callback = callback;
    }

    public void setEventLoop(EventLoopGroup eventLoop) {
        this.eventLoop = eventLoop;
    }

    public MqttClientConfig getClientConfig() {
        return clientConfig;
    }

    public boolean isConnected() {
        Channel ch = channel;
        // Both the accepted-CONNACK flag and a live channel are required. A socket that is open
        // but still waiting for its CONNACK counts as not connected.
        return connected && ch != null && ch.isActive();
    }

    /**
     * Opens the connection and sends CONNECT. The promise completes with the CONNACK result (a
     * refused CONNACK closes the connection) or fails if the connection cannot be made or closes
     * first.
     */
    public Promise<MqttConnectResult> connect(String host, int port) {
        this.host = host;
        this.port = port;
        Channel old = channel;
        if (old != null) {
            // connected is cleared before the old channel is closed. The old channel's
            // channelInactive therefore sees no established session and does not call
            // connectionLost.
            connected = false;
            old.close();
        }
        Promise<MqttConnectResult> connectPromise = eventLoop.next().newPromise();
        Bootstrap bootstrap = new Bootstrap()
                .group(eventLoop)
                .channel(NioSocketChannel.class)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    protected void initChannel(SocketChannel ch) {
                        if (clientConfig.getSslContext() != null) {
                            // TLS comes first in the pipeline, so the MQTT bytes are encrypted.
                            // Host and port are passed to the TLS handler for the peer check.
                            ch.pipeline().addLast(clientConfig.getSslContext().newHandler(ch.alloc(), host, port));
                        }
                        int keepAlive = clientConfig.getKeepAliveSeconds();
                        ch.pipeline().addLast(new MqttDecoder(clientConfig.getMaxBytesInMessage()));
                        ch.pipeline().addLast(MqttEncoder.INSTANCE);
                        // The client sends a PINGREQ after keepAlive seconds without writing, and
                        // closes the connection after twice that without reading. A keep-alive of
                        // 0 disables both checks.
                        ch.pipeline().addLast(new IdleStateHandler(2L * keepAlive, keepAlive, 0, TimeUnit.SECONDS));
                        ch.pipeline().addLast(new MqttChannelHandler(connectPromise));
                    }
                });
        bootstrap.connect(host, port).addListener((ChannelFutureListener) future -> {
            if (future.isSuccess()) {
                channel = future.channel();
            } else {
                // Only a failed TCP connect is handled here. Later outcomes come from the CONNACK
                // or from channelInactive.
                connectPromise.tryFailure(future.cause());
            }
        });
        return connectPromise;
    }

    /**
     * Connects again to the broker of the last connect. Fails at once after cleanCacheParam().
     */
    public Future<MqttConnectResult> reconnect() {
        if (host == null) {
            return ImmediateEventExecutor.INSTANCE.newFailedFuture(new IllegalStateException("no broker address to reconnect to"));
        }
        return connect(host, port);
    }

    /**
     * Registers the handler for the topic filter (replacing an earlier one) and sends SUBSCRIBE at
     * QoS 1. The future completes on the SUBACK; it fails if the broker refused the filter or the
     * client is not connected.
     */
    public Future<Void> on(String topic, MqttHandler handler) {
        // The handler is stored before the connection check. It stays registered even when the
        // SUBSCRIBE cannot be sent now, and later messages on that filter still reach it.
        subscriptions.put(topic, handler);
        Channel ch = channel;
        if (!isConnected()) {
            return ImmediateEventExecutor.INSTANCE.newFailedFuture(new IOException("mqtt client is not connected"));
        }
        int messageId = nextMessageId();
        Promise<Void> promise = ch.eventLoop().newPromise();
        pendingSubscribes.put(messageId, promise);
        ch.writeAndFlush(MqttMessageBuilders.subscribe().messageId(messageId).addSubscription(MqttQoS.AT_LEAST_ONCE, topic).build())
                .addListener(future -> {
                    // Only a write failure is handled here. Success waits for the SUBACK, which
                    // onSubAck matches by packet id.
                    if (!future.isSuccess()) {
                        pendingSubscribes.remove(messageId);
                        promise.tryFailure(future.cause());
                    }
                });
        return promise;
    }

    /**
     * Publishes the payload (released by netty once written) at QoS 0 or 1. The future completes
     * when the packet is written (QoS 0) or on the PUBACK (QoS 1), and fails if the client is not
     * connected or the connection closes first.
     */
    public Future<Void> publish(String topic, ByteBuf payload, MqttQoS qos) {
        Channel ch = channel;
        if (!isConnected()) {
            // The payload never reaches netty on this path, so it is released here.
            payload.release();
            return ImmediateEventExecutor.INSTANCE.newFailedFuture(new IOException("mqtt client is not connected"));
        }
        boolean acknowledged = qos != MqttQoS.AT_MOST_ONCE;
        // QoS 0 packets carry no packet id, so 0 is used and no PUBACK is awaited.
        int messageId = acknowledged ? nextMessageId() : 0;
        Promise<Void> promise = ch.eventLoop().newPromise();
        if (acknowledged) {
            pendingPublishes.put(messageId, promise);
        }
        MqttPublishMessage message = MqttMessageBuilders.publish().topicName(topic).qos(qos).retained(false)
                .messageId(messageId).payload(payload).build();
        ch.writeAndFlush(message).addListener(future -> {
            if (!future.isSuccess()) {
                pendingPublishes.remove(messageId);
                promise.tryFailure(future.cause());
            } else if (!acknowledged) {
                promise.trySuccess(null);
            }
        });
        return promise;
    }

    /**
     * Sends DISCONNECT and closes the connection; the callback is not told of this loss.
     */
    public void disconnect() {
        // connected is cleared first. The channelInactive that follows then sees no established
        // session and skips the callback.
        connected = false;
        Channel ch = channel;
        if (ch == null) {
            return;
        }
        if (ch.isActive()) {
            // DISCONNECT is flushed before the socket is closed, so the broker sees a clean end of
            // the session.
            ch.writeAndFlush(new MqttMessage(new MqttFixedHeader(MqttMessageType.DISCONNECT, false, MqttQoS.AT_MOST_ONCE, false, 0)))
                    .addListener(ChannelFutureListener.CLOSE);
        } else {
            ch.close();
        }
    }

    /**
     * Forgets the broker address and the subscribed topic filters, so the client will not reconnect.
     */
    public void cleanCacheParam() {
        host = null;
        port = 0;
        subscriptions.clear();
    }

    private int nextMessageId() {
        // Packet identifiers run from 1 to 65535.
        return (messageIdSeq.getAndIncrement() & Integer.MAX_VALUE) % 0xFFFF + 1;
    }

    /**
     * MQTT topic filter matching: "+" matches one level, a trailing "#" matches the rest
     * (including the parent level).
     */
    static boolean matches(String filter, String topic) {
        // The limit -1 keeps empty levels. For example, "a/" splits into "a" and "".
        String[] filterLevels = filter.split("/", -1);
        String[] topicLevels = topic.split("/", -1);
        for (int i = 0; i < filterLevels.length; i++) {
            if ("#".equals(filterLevels[i])) {
                // For example, filter "a/#" matches topic "a". At the second filter level, "#"
                // returns true before the topic runs out.
                return true;
            }
            if (i >= topicLevels.length) {
                return false;
            }
            if (!"+".equals(filterLevels[i]) && !filterLevels[i].equals(topicLevels[i])) {
                return false;
            }
        }
        // For example, filter "a/+" and topic "a/b/c" agree on two levels. The topic is longer, so
        // this returns false.
        return filterLevels.length == topicLevels.length;
    }

    private void dispatch(String topic, byte[] payload) {
        // A set, so a handler registered under several matching filters runs only once per
        // message.
        Set<MqttHandler> handlers = new LinkedHashSet<>();
        subscriptions.forEach((filter, handler) -> {
            if (matches(filter, topic)) {
                handlers.add(handler);
            }
        });
        // The default handler gets only messages that no subscribed filter matched.
        if (handlers.isEmpty() && defaultHandler != null) {
            handlers.add(defaultHandler);
        }
        for (MqttHandler handler : handlers) {
            handlerExecutor.execute(() -> {
                try {
                    // Each handler gets its own buffer over the same copied bytes. An exception in
                    // a handler is logged and does not affect the other handlers.
                    handler.onMessage(topic, Unpooled.wrappedBuffer(payload));
                } catch (Exception e) {
                    log.error("mqtt handler failed on topic {}", topic, e);
                }
            });
        }
    }

    private class MqttChannelHandler extends SimpleChannelInboundHandler<MqttMessage> {

        private final Promise<MqttConnectResult> connectPromise;

        private Throwable cause;

        MqttChannelHandler(Promise<MqttConnectResult> connectPromise) {
            this.connectPromise = connectPromise;
        }

        @Override
        public void channelActive(ChannelHandlerContext ctx) {
            String username = clientConfig.getUsername();
            ctx.writeAndFlush(MqttMessageBuilders.connect()
                    .protocolVersion(MqttVersion.MQTT_3_1_1)
                    .clientId(clientConfig.getClientId())
                    .cleanSession(true)
                    .keepAlive(clientConfig.getKeepAliveSeconds())
                    .hasUser(username != null)
                    .username(username)
                    .build());
            ctx.fireChannelActive();
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, MqttMessage msg) {
            // A packet the decoder could not parse ends the connection. channelInactive then fails
            // whatever is pending.
            if (msg.decoderResult().isFailure()) {
                log.warn("invalid mqtt packet, closing the connection.", msg.decoderResult().cause());
                ctx.close();
                return;
            }
            switch (msg.fixedHeader().messageType()) {
                case CONNACK:
                    onConnAck(ctx, (MqttConnAckMessage) msg);
                    break;
                case SUBACK:
                    onSubAck((MqttSubAckMessage) msg);
                    break;
                case PUBLISH:
                    onPublish(ctx, (MqttPublishMessage) msg);
                    break;
                case PUBACK:
                    Promise<Void> promise = pendingPublishes.remove(((MqttMessageIdVariableHeader) msg.variableHeader()).messageId());
                    if (promise != null) {
                        promise.trySuccess(null);
                    }
                    break;
                default:
                    // PINGRESP and anything else need no action.
                    break;
            }
        }

        private void onConnAck(ChannelHandlerContext ctx, MqttConnAckMessage msg) {
            MqttConnectReturnCode returnCode = msg.variableHeader().connectReturnCode();
            if (returnCode == MqttConnectReturnCode.CONNECTION_ACCEPTED) {
                channel = ctx.channel();
                connected = true;
                connectPromise.trySuccess(new MqttConnectResult(true, returnCode));
                // Runs only on the event loop of this connection. The connect promise is completed
                // before the reconnect callback is called.
                if (everConnected && callback != null) {
                    callback.onSuccessfulReconnect();
                }
                everConnected = true;
            } else {
                connectPromise.trySuccess(new MqttConnectResult(false, returnCode));
                // A refused CONNACK has already completed the promise. The close that follows only
                // clears the state in channelInactive.
                ctx.close();
            }
        }

        private void onSubAck(MqttSubAckMessage msg) {
            Promise<Void> promise = pendingSubscribes.remove(msg.variableHeader().messageId());
            if (promise == null) {
                return;
            }
            // A granted QoS of 0x80 is MQTT's failure code, returned when the broker refuses the
            // filter.
            if (msg.payload().grantedQoSLevels().contains(0x80)) {
                promise.tryFailure(new IOException("subscription refused by the broker"));
            } else {
                promise.trySuccess(null);
            }
        }

        private void onPublish(ChannelHandlerContext ctx, MqttPublishMessage msg) {
            String topic = msg.variableHeader().topicName();
            // The bytes are copied because the inbound handler releases the message once
            // channelRead0 returns, while the handlers run later on other threads.
            byte[] payload = ByteBufUtil.getBytes(msg.content());
            if (msg.fixedHeader().qosLevel() == MqttQoS.AT_LEAST_ONCE) {
                // QoS 1 packets are acknowledged when they arrive, before any handler has run.
                ctx.writeAndFlush(MqttMessageBuilders.pubAck().packetId(msg.variableHeader().packetId()).build());
            }
            dispatch(topic, payload);
        }

        @Override
        public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
            if (evt instanceof IdleStateEvent) {
                if (((IdleStateEvent) evt).state() == IdleState.WRITER_IDLE) {
                    ctx.writeAndFlush(new MqttMessage(new MqttFixedHeader(MqttMessageType.PINGREQ, false, MqttQoS.AT_MOST_ONCE, false, 0)));
                } else if (((IdleStateEvent) evt).state() == IdleState.READER_IDLE) {
                    log.warn("no packet from the mqtt broker for two keep-alive periods, closing the connection.");
                    ctx.close();
                }
                return;
            }
            super.userEventTriggered(ctx, evt);
        }

        @Override
        public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
            log.warn("mqtt connection error.", cause);
            // The error is kept so channelInactive can fail pending promises with the real cause
            // rather than a plain ClosedChannelException.
            this.cause = cause;
            ctx.close();
        }

        @Override
        public void channelInactive(ChannelHandlerContext ctx) throws Exception {
            // Only the current connection's loss changes the client state.
            boolean current = ctx.channel() == channel;
            // The callback fires only when this connection had an accepted session that was not
            // ended by disconnect() or by a newer connect().
            boolean wasConnected = current && connected;
            Throwable lost = cause != null ? cause : new ClosedChannelException();
            // This does nothing if the CONNACK already completed the promise. It fails a connect
            // that closed before any CONNACK arrived.
            connectPromise.tryFailure(lost);
            if (current) {
                connected = false;
                pendingPublishes.values().forEach(p -> p.tryFailure(lost));
                pendingPublishes.clear();
                pendingSubscribes.values().forEach(p -> p.tryFailure(lost));
                pendingSubscribes.clear();
            }
            if (wasConnected && callback != null) {
                callback.connectionLost(lost);
            }
            super.channelInactive(ctx);
        }
    }
}
