/*
 * The Spring Boot application the tests start: a plain WebSocket container on /chat that records
 * what users send, and a SockJS container on /feed. The nested services authenticate by the first
 * message and turn failures into "denied: ..." text. A fixed message is given for each session
 * event, and the interceptor admits only handshakes whose query contains "client=".
 */
package com.h3c.bigdata.gop.websocket.app;

import com.h3c.bigdata.gop.websocket.annotation.ConcreteContainer;
import com.h3c.bigdata.gop.websocket.annotation.EnableWs;
import com.h3c.bigdata.gop.websocket.core.handshake.HandshakeInterceptorSupport;
import com.h3c.bigdata.gop.websocket.core.security.AuthenticateFailureHandler;
import com.h3c.bigdata.gop.websocket.core.security.AuthenticateService;
import com.h3c.bigdata.gop.websocket.core.security.AuthenticationException;
import com.h3c.bigdata.gop.websocket.core.session.BasicMessageStrategy;
import com.h3c.bigdata.gop.websocket.core.session.BusinessMessage;
import com.h3c.bigdata.gop.websocket.core.session.SessionContainer;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.http.server.ServerHttpRequest;
import org.springframework.http.server.ServerHttpResponse;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.WebSocketMessage;

/**
 * The application side of the tests: two containers, as an application declares them.
 */
@SpringBootApplication
@EnableCaching
@EnableWs
public class TestApplication {

    /**
     * A heartbeat of 200 is far below the example container's 10_000, so heartbeats arrive often
     * while a test runs.
     */
    @ConcreteContainer(value = "chat", handle = "/chat", heartbeat = 200, authenticateTimeout = 1000,
            messageStrategy = Strategy.class, interceptors = ClientInterceptor.class,
            authenticateService = NameService.class, authenticateFailureHandler = FailureHandler.class)
    public static class Chat extends SessionContainer {

        /**
         * This queue is public so a test can poll what the container received. Each entry reads
         * "user: payload", for example "alice: hi".
         */
        public final BlockingQueue<String> received = new LinkedBlockingQueue<>();

        public Chat(CacheManager cacheManager) {
            super(cacheManager.getCache("chat"));
        }

        @Override
        protected void onMessage(String user, WebSocketMessage<?> message) {
            // The message is only recorded and is never sent on to other sessions.
            received.add(user + ": " + message.getPayload());
        }
    }

    /**
     * This container declares no interceptors and does not override onMessage.
     */
    @ConcreteContainer(value = "feed", handle = "/feed", enableSockJs = true, messageStrategy = Strategy.class,
            authenticateService = NameService.class, authenticateFailureHandler = FailureHandler.class)
    public static class Feed extends SessionContainer {

        public Feed(CacheManager cacheManager) {
            super(cacheManager.getCache("feed"));
        }
    }

    public static class NameService implements AuthenticateService {

        @Override
        public String authenticate(WebSocketMessage<?> message) throws AuthenticationException {
            String user = String.valueOf(message.getPayload()).trim();
            // The name is trimmed first, so blank input fails with "no name", and FailureHandler
            // turns that into "denied: no name".
            if (user.isEmpty()) {
                throw new AuthenticationException("no name");
            }
            return user;
        }
    }

    public static class FailureHandler implements AuthenticateFailureHandler {

        @Override
        public String handle(AuthenticationException e) {
            return "denied: " + e.getMessage();
        }
    }

    /**
     * Each text names the event and the user, so a test can tell from the content which event
     * fired. The remote address appears only in the connect text.
     */
    public static class Strategy implements BasicMessageStrategy {

        @Override
        public BusinessMessage onUserSessionConflict(String username, String older, String newer) {
            return new BusinessMessage(12, false, "conflict " + username);
        }

        @Override
        public BusinessMessage onUserIpConflict(String username, String olderIp, String newerIp) {
            return new BusinessMessage(11, false, "ip " + olderIp + " -> " + newerIp);
        }

        @Override
        public BusinessMessage onConnect(String username, String remote) {
            return new BusinessMessage(1, false, "connect " + username + " " + remote);
        }

        @Override
        public BusinessMessage onReconnect(String username, String remote) {
            return new BusinessMessage(2, false, "reconnect " + username);
        }

        @Override
        public BusinessMessage onLogoutSuccess(String username) {
            return new BusinessMessage(3, false, "logout " + username);
        }
    }

    public static class ClientInterceptor implements HandshakeInterceptorSupport {

        @Override
        public boolean beforeHandshake(ServerHttpRequest request, ServerHttpResponse response,
                                       WebSocketHandler wsHandler, Map<String, Object> attributes) {
            // The raw query is searched as plain text. A missing query becomes "null" and fails,
            // while "?myclient=x" passes because it contains "client=". No response status is set
            // on rejection.
            return String.valueOf(request.getURI().getQuery()).contains("client=");
        }
    }
}
