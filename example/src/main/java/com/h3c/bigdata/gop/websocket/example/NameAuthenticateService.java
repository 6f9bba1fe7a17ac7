/*
 * Authenticates a session by its first text message, taking the trimmed payload as the user name.
 */
package com.h3c.bigdata.gop.websocket.example;

import com.h3c.bigdata.gop.websocket.core.security.AuthenticateService;
import com.h3c.bigdata.gop.websocket.core.security.AuthenticationException;
import com.h3c.bigdata.gop.websocket.util.StringUtil;

import org.springframework.web.socket.WebSocketMessage;

/**
 * 首条文本消息即为用户名
 */
public class NameAuthenticateService implements AuthenticateService {

    @Override
    public String authenticate(WebSocketMessage<?> message) throws AuthenticationException {
        String user = String.valueOf(message.getPayload()).trim();
        // Trimming first makes a whitespace-only message count as missing, and " bob " logs in as
        // "bob".
        if (StringUtil.isBlank(user)) {
            throw new AuthenticationException("a user name is required");
        }
        return user;
    }
}
