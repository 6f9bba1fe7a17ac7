/*
 * Routes each chat text from a logged-in user: a leading "@name " sends the rest to that one user,
 * the exact text "logout" ends the sender's login, and anything else goes to every session. A
 * failed send is only logged and is never reported back to the sender.
 */
package com.h3c.bigdata.gop.websocket.example;

import com.h3c.bigdata.gop.websocket.annotation.ConcreteContainer;
import com.h3c.bigdata.gop.websocket.core.session.BusinessMessage;
import com.h3c.bigdata.gop.websocket.core.session.MessageTransportException;
import com.h3c.bigdata.gop.websocket.core.session.SessionContainer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.CacheManager;
import org.springframework.web.socket.WebSocketMessage;

/**
 * "@bob words" 只发给 bob, "logout" 登出发送者, 其他文本发给所有人
 */
@ConcreteContainer(value = "chat", handle = "/chat", heartbeat = 10_000,
        messageStrategy = ExampleMessageStrategy.class,
        interceptors = ClientParameterInterceptor.class,
        authenticateService = NameAuthenticateService.class,
        authenticateFailureHandler = ReadableFailureHandler.class)
public class ChatContainer extends SessionContainer {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    public ChatContainer(CacheManager cacheManager) {
        // The entries of this container live in the cache named "chat" of the application's
        // CacheManager.
        super(cacheManager.getCache("chat"));
    }

    @Override
    protected void onMessage(String user, WebSocketMessage<?> message) {
        String text = String.valueOf(message.getPayload());
        // With "@bob hi", space is 4, so the target is "bob" and the body "hi" goes out as "alice:
        // hi". The text "@bob" alone has no space, so it is broadcast as written.
        int space = text.indexOf(' ');
        try {
            if (text.startsWith("@") && space > 0) {
                send(text.substring(1, space), new BusinessMessage(20, false, user + ": " + text.substring(space + 1)));
            } else if ("logout".equals(text)) {
                logout(user);
            } else {
                send(new BusinessMessage(20, false, user + ": " + text));
            }
        } catch (MessageTransportException e) {
            logger.error("send {}'s message failed: {}", user, e.getMessage());
        }
    }
}
