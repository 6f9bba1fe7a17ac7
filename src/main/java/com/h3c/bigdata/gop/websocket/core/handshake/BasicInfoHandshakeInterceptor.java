/*
 * Before each WebSocket handshake, records the connect time and the client IP into the handshake
 * attributes map under class-qualified keys, where the session can read them later. It always
 * returns true, so it never rejects a handshake.
 */
package com.h3c.bigdata.gop.websocket.core.handshake;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.web.socket.WebSocketHandler;

/**
 * 基本信息拦截器,用于收敛握手阶段的基本操作
 */
public class BasicInfoHandshakeInterceptor implements HandshakeInterceptorSupport {

    /**
     * {@code REMOTE_IP} #attribute name for remote ip
     */
    public static final String REMOTE_IP = BasicInfoHandshakeInterceptor.class.getName() + ".REMOTE_IP";

    /**
     * {@code CONNECT_TIME} #attribute name for websocket session connect time
     */
    public static final String CONNECT_TIME = BasicInfoHandshakeInterceptor.class.getName() + ".CONNECT_TIME";

    /**
     * http session id
     */
    public static final String SESSION_ID = BasicInfoHandshakeInterceptor.class.getName() + ".SESSION_ID";


    private final Logger logger = LoggerFactory.getLogger(this.getClass());


    @Override
    public boolean beforeHandshake(ServerHttpRequest request,
                                   ServerHttpResponse response,
                                   WebSocketHandler wsHandler,
                                   Map<String, Object> attributes) {
        // Stored as epoch milliseconds from the wall clock.
        long connectTime = System.currentTimeMillis();
        String remoteIp = getRemoteIp(request);

        if (logger.isDebugEnabled()) {
            logger.debug("------Ws基础信息填充");
            logger.debug("------{} -> {}", CONNECT_TIME, connectTime);
            logger.debug("------{} -> {}", REMOTE_IP, remoteIp);
        }
        // The values are put after logging, so the debug lines show exactly what is stored.
        attributes.put(CONNECT_TIME, connectTime);
        attributes.put(REMOTE_IP, remoteIp);

        return true;
    }

    /**
     * 获取客户端远程ip
     *
     * @param request request
     * @return remote ip
     */
    private String getRemoteIp(ServerHttpRequest request) {
        return request.getRemoteAddress().getAddress().getHostAddress();
    }

    private String getHttpSessionId(ServerHttpRequest request) {
        ServletServerHttpRequest serverRequest = (ServletServerHttpRequest) request;
        // getSession(true) creates an HTTP session when none exists. The cast requires a
        // servlet-based request.
        return serverRequest.getServletRequest().getSession(true).getId();
    }

}
