/*
 * Rejects a WebSocket handshake unless the query of the request URL has a "client" parameter.
 */
package com.h3c.bigdata.gop.websocket.example;

import com.h3c.bigdata.gop.websocket.core.handshake.HandshakeInterceptorSupport;

import java.util.Map;

import org.springframework.http.HttpStatus;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * 拒绝(403) url 中没有 client 参数的握手
 */
public class ClientParameterInterceptor implements HandshakeInterceptorSupport {

    @Override
    public boolean beforeHandshake(ServerHttpRequest request, ServerHttpResponse response,
                                   WebSocketHandler wsHandler, Map<String, Object> attributes) {
        // The key alone is enough: "?client" and "?client=" pass just as "?client=web" does.
        if (UriComponentsBuilder.fromUri(request.getURI()).build().getQueryParams().containsKey("client")) {
            return true;
        }
        // The 403 must be set before returning false, which aborts the handshake with that
        // response.
        response.setStatusCode(HttpStatus.FORBIDDEN);
        return false;
    }
}
