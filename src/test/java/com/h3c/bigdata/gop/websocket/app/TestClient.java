/*
 * A WebSocket client for the tests: it connects over plain WebSocket or SockJS, queues every text
 * frame except "h", counts the "h" frames, and completes a future when the connection closes.
 * Tests read replies in arrival order through next, which decodes each one with JacksonSerializer
 * into a BusinessMessage. The 5-second and 500 ms waits tell a missing message from a late one.
 */
package com.h3c.bigdata.gop.websocket.app;

import com.h3c.bigdata.gop.websocket.core.serialize.JacksonSerializer;
import com.h3c.bigdata.gop.websocket.core.session.BusinessMessage;

import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;
import org.springframework.web.socket.client.WebSocketClient;
import org.springframework.web.socket.client.standard.StandardWebSocketClient;
import org.springframework.web.socket.handler.TextWebSocketHandler;
import org.springframework.web.socket.sockjs.client.SockJsClient;
import org.springframework.web.socket.sockjs.client.WebSocketTransport;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * A socket of the tests: keeps what the server sends, counting the "h" heartbeats apart.
 */
public class TestClient extends TextWebSocketHandler {

    private static final JacksonSerializer<BusinessMessage> SERIALIZER = new JacksonSerializer<>(BusinessMessage.class);

    /**
     * The queue is filled on the connection's I/O thread and drained by the test thread, hence a
     * blocking queue; heartbeats and closed are shared across threads the same way.
     */
    private final BlockingQueue<String> messages = new LinkedBlockingQueue<>();

    public final AtomicInteger heartbeats = new AtomicInteger();

    private final CompletableFuture<CloseStatus> closed = new CompletableFuture<>();

    private WebSocketSession session;

    public static TestClient connect(String url) throws Exception {
        return connect(new StandardWebSocketClient(), url);
    }

    public static TestClient connectSockJs(String url) throws Exception {
        // SockJS is limited to its WebSocket transport, with no HTTP fallback.
        return connect(new SockJsClient(Collections.singletonList(new WebSocketTransport(new StandardWebSocketClient()))), url);
    }

    private static TestClient connect(WebSocketClient webSocketClient, String url) throws Exception {
        TestClient client = new TestClient();
        // Waits at most 5 seconds for the handshake; a refused handshake surfaces as an exception
        // from get.
        client.session = webSocketClient.doHandshake(client, url).get(5, TimeUnit.SECONDS);
        return client;
    }

    /**
     * Connects and logs in as user, returning the connect message.
     */
    public static TestClient login(String url, String user) throws Exception {
        // The user name is sent as the first message and the client itself is returned, so the
        // connect message still has to be read with next.
        return connect(url).send(user);
    }

    public TestClient send(String text) throws Exception {
        session.sendMessage(new TextMessage(text));
        return this;
    }

    public void close(CloseStatus status) throws Exception {
        session.close(status);
        // Blocks until afterConnectionClosed reports the close, for up to 5 seconds.
        closed.get(5, TimeUnit.SECONDS);
    }

    public BusinessMessage next() throws Exception {
        String message = messages.poll(5, TimeUnit.SECONDS);
        assertNotNull(message, "no message came");
        return SERIALIZER.deserialize(message);
    }

    public Object nextContent() throws Exception {
        return next().getContent();
    }

    public void assertNothingMore() throws Exception {
        // Passes only if nothing arrives within 500 ms, which is how tests check that a message
        // came exactly once.
        assertNull(messages.poll(500, TimeUnit.MILLISECONDS));
    }

    public CloseStatus closeStatus() throws Exception {
        return closed.get(5, TimeUnit.SECONDS);
    }

    @Override
    protected void handleTextMessage(WebSocketSession session, TextMessage message) {
        // Only a frame that is exactly "h" counts as a heartbeat; all other text is queued as is.
        if ("h".equals(message.getPayload())) {
            heartbeats.incrementAndGet();
        } else {
            messages.add(message.getPayload());
        }
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus status) {
        closed.complete(status);
    }
}
