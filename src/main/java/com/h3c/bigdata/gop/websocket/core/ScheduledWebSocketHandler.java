/*
 * Wraps another WebSocketHandler and adds a periodic "h" text frame to each open session,
 * forwarding every callback to the wrapped handler. On connect it schedules a fixed-rate task on
 * the shared executor and stores its future under the session id. On close it removes and cancels
 * that future. Message, error and partial-message calls pass straight through.
 */
package com.h3c.bigdata.gop.websocket.core;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.WebSocketMessage;
import org.springframework.web.socket.WebSocketSession;

/**
 * 支持心跳的webSocketHandler装饰器,在基本服务器的事件handler上扩展了心跳功能
 */
public class ScheduledWebSocketHandler implements WebSocketHandler {

    private final static Logger logger = LoggerFactory.getLogger(ScheduledWebSocketHandler.class);

    /**
     * 发送心跳包时的消息
     */
    private static final TextMessage heartbeatMessage = new TextMessage("h");

    private final WebSocketHandler webSocketHandler;

    /**
     * One thread runs the heartbeats of all sessions, so a slow send delays the others. Nothing
     * shuts it down, so it is a daemon and does not keep the JVM alive.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "Websocket-Heartbeat-Worker");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * 心跳间隔
     */
    private long heartbeat;

    private final Map<String, ScheduledFuture<?>> futures = new ConcurrentHashMap<>();

    /**
     * heartbeat is in milliseconds and must be positive, since scheduleAtFixedRate rejects a zero
     * or negative period.
     */
    public ScheduledWebSocketHandler(WebSocketHandler webSocketHandler,
                                     long heartbeat) {
        this.webSocketHandler = webSocketHandler;
        this.heartbeat = heartbeat;
    }

    @Override
    public void afterConnectionEstablished(WebSocketSession session) throws Exception {
        addSession(session);
        webSocketHandler.afterConnectionEstablished(session);
    }

    @Override
    public void handleMessage(WebSocketSession session, WebSocketMessage<?> message) throws Exception {
        webSocketHandler.handleMessage(session, message);
    }

    @Override
    public void handleTransportError(WebSocketSession session, Throwable exception) throws Exception {
        webSocketHandler.handleTransportError(session, exception);
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus closeStatus) throws Exception {
        // Cancelling before delegating stops further beats on a closed session, whatever the
        // wrapped handler then does.
        removeSession(session);
        webSocketHandler.afterConnectionClosed(session, closeStatus);
    }

    @Override
    public boolean supportsPartialMessages() {
        return webSocketHandler.supportsPartialMessages();
    }


    /**
     * 开启心跳任务
     *
     * @param session 会话
     */
    private void addSession(WebSocketSession session) {
        // The initial delay equals the period. With heartbeat 30000, beats go out at 30 s, 60 s
        // and 90 s after connect, not immediately.
        ScheduledFuture<?> future = executor
                .scheduleAtFixedRate(() -> heartbeat(session), heartbeat, heartbeat, TimeUnit.MILLISECONDS);
        futures.put(session.getId(), future);
    }

    /**
     * 关闭心跳任务
     *
     * @param session 会话
     */
    private void removeSession(WebSocketSession session) {
        // remove returns null for a session that has no task, so a second close call does nothing.
        ScheduledFuture<?> future = futures.remove(session.getId());
        if (future != null) {
            // Passing true interrupts a send that is in progress on the worker thread.
            future.cancel(true);
        }
    }

    /**
     * 向webSocket发送心跳信息,检测channel是否存活
     * 发送的消息格式为h
     */
    private void heartbeat(WebSocketSession session) {
        try {
            // Only IOException is caught; any other exception ends this session's periodic task
            // without a log line.
            // Sends are serialized on the session, as SessionContainer's are.
            synchronized (session) {
                session.sendMessage(heartbeatMessage);
            }
        } catch (IOException e) {
            // Only the message is logged, not the stack trace. The task keeps its schedule after
            // an IOException because the exception does not escape it.
            logger.error(e.getMessage());
        }
    }
}
