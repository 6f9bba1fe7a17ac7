/*
 * Gives both Spring HandshakeInterceptor callbacks default bodies, so an implementer overrides
 * only the one it needs, as BasicInfoHandshakeInterceptor does with beforeHandshake.
 */
package com.h3c.bigdata.gop.websocket.core.handshake;

import java.util.Map;

import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.server.HandshakeInterceptor;

/**
 * 握手拦截器支持
 * <p>
 * 通过暴露 {@code beforeHandshake},{@code afterHandshake} 方法
 * 供{@code handshakeInterceptor}执行扩展功能,默认实现不做任何处理
 */
public interface HandshakeInterceptorSupport extends HandshakeInterceptor {

    @Override
    default boolean beforeHandshake(ServerHttpRequest request,
                                    ServerHttpResponse response,
                                    WebSocketHandler wsHandler,
                                    Map<String, Object> attributes) throws Exception {
        // Returning true lets the handshake go on. An override that returns false stops it.
        return true;
    }

    /**
     * exception is the handshake failure, or null when the handshake succeeded. The default
     * ignores it.
     */
    @Override
    default void afterHandshake(ServerHttpRequest request,
                               ServerHttpResponse response,
                               WebSocketHandler wsHandler,
                               Exception exception) {
    }

}
