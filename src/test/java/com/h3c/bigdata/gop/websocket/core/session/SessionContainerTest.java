/*
 * Starts the test application on a random port as service node-a with a simple cache, then drives
 * it through real websocket, SockJS and raw HTTP connections. Server-side effects are read from
 * the Chat bean: its received queue, its send and logout calls, and its mapped-session lookups.
 * Client-side effects are read from TestClient messages and close statuses. All tests share one
 * running application, so each test logs in its own user names to keep sessions from other tests
 * out of its assertions.
 */
package com.h3c.bigdata.gop.websocket.core.session;

import com.h3c.bigdata.gop.websocket.app.TestApplication;
import com.h3c.bigdata.gop.websocket.app.TestClient;
import com.h3c.bigdata.gop.websocket.core.SessionId;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.util.StreamUtils;
import org.springframework.web.socket.CloseStatus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Sending, logging in and out and closing on one node, through sockets on a running application.
 */
@SpringBootTest(classes = TestApplication.class, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = {"gop.websocket.service-id=node-a", "spring.cache.type=simple"})
class SessionContainerTest {

    @LocalServerPort
    private int port;

    @Autowired
    private TestApplication.Chat chat;

    // Builds the websocket URL with the client parameter; without that parameter the handshake is
    // refused, as interceptorAnsweringFalseRefusesTheHandshake checks.
    private String chat() {
        return "ws://127.0.0.1:" + port + "/chat?client=t";
    }

    // Sends a raw HTTP/1.0 request and returns the whole response, status line included. Each
    // header must end in CRLF because they are joined with no separator, and the extra CRLF ends
    // the request. With HTTP/1.0 the server closes the connection after answering, which lets
    // copyToString read to end of stream.
    private String get(String path, String... headers) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            OutputStream out = socket.getOutputStream();
            out.write(("GET " + path + " HTTP/1.0\r\n" + String.join("", headers) + "\r\n").getBytes(StandardCharsets.UTF_8));
            try (InputStream in = socket.getInputStream()) {
                return StreamUtils.copyToString(in, StandardCharsets.UTF_8);
            }
        }
    }

    @Test
    void loggedInSocketsGetSendToAllAndTheirMessagesReachOnMessage() throws Exception {
        // The container id joins the configured service id and the endpoint name with an at sign.
        assertEquals("node-a@chat", chat.getContainerId().toString());
        TestClient alice = TestClient.login(chat(), "alice");
        // The first message after a login carries the user name and the remote address.
        assertEquals("connect alice 127.0.0.1", alice.nextContent());
        TestClient bob = TestClient.login(chat(), "bob");
        // Consumes bob's connect message so the next read sees the broadcast.
        bob.next();

        alice.send("hello");
        // Text a client sends reaches the received queue prefixed with the sender's name; poll
        // waits up to five seconds for it.
        assertEquals("alice: hello", chat.received.poll(5, TimeUnit.SECONDS));

        chat.send(new BusinessMessage(20, false, "news"));
        assertEquals("news", alice.nextContent());
        assertEquals("news", bob.nextContent());
    }

    @Test
    void sendToUserReachesThatUserOnlyAndDropsAnUnknownOne() throws Exception {
        TestClient carol = TestClient.login(chat(), "carol");
        carol.next();
        TestClient dave = TestClient.login(chat(), "dave");
        dave.next();

        chat.send("dave", new BusinessMessage(21, false, "for dave"));
        // An unknown user raises nothing and delivers nothing.
        chat.send("nobody", new BusinessMessage(21, false, "for nobody"));
        assertEquals("for dave", dave.nextContent());
        dave.assertNothingMore();
        carol.assertNothingMore();
    }

    @Test
    void failedLoginGetsTheHandlersTextAndIsClosed() throws Exception {
        // A blank name fails login, and the handler's text comes back with real code 4 before the
        // socket is closed with 4999.
        TestClient client = TestClient.login(chat(), " ");
        BusinessMessage message = client.next();
        assertEquals("denied: no name", message.getContent());
        assertEquals(4, message.realCode());
        assertEquals(4999, client.closeStatus().getCode());
    }

    @Test
    void silentSocketGetsHeartbeatsThenAuthenticateTimeout() throws Exception {
        // Never logs in, so the server sends at least two heartbeats before it gives up with an
        // authenticate timeout.
        TestClient client = TestClient.connect(chat());
        assertEquals("authenticate timeout", client.nextContent());
        assertEquals(4999, client.closeStatus().getCode());
        assertTrue(client.heartbeats.get() >= 2, "heartbeats: " + client.heartbeats);
    }

    @Test
    void sameUserFromSameIpReplacesTheOldSocket() throws Exception {
        TestClient older = TestClient.login(chat(), "erin");
        older.next();
        // Same user from the same address: the old socket is told and closed with ONLY_CLOSE, and
        // the new one gets a takeover message instead of a connect message.
        TestClient newer = TestClient.login(chat(), "erin");
        assertEquals("i lost it :(", older.nextContent());
        assertEquals(new CloseStatus(4999, "ONLY_CLOSE"), older.closeStatus());
        assertEquals("i got it :)", newer.nextContent());

        // Messages for erin now go to the newer socket.
        chat.send("erin", new BusinessMessage(21, false, "still here"));
        assertEquals("still here", newer.nextContent());
    }

    @Test
    void sameUserFromAnotherIpWarnsTheOldSocket() throws Exception {
        TestClient older = TestClient.login(chat(), "frank");
        older.next();
        // Connecting over the IPv6 loopback gives a different remote address. The newer socket
        // gets a normal connect message, and the older one is only told of the address change.
        TestClient newer = TestClient.login("ws://[::1]:" + port + "/chat?client=t", "frank");
        assertEquals("connect frank 0:0:0:0:0:0:0:1", newer.nextContent());
        assertEquals("ip 127.0.0.1 -> 0:0:0:0:0:0:0:1", older.nextContent());
    }

    @Test
    void loginSoonAfterANormalCloseIsAReconnect() throws Exception {
        TestClient first = TestClient.login(chat(), "gina");
        first.next();
        // Keeps the session id before closing, so the session can still be looked up after the
        // close.
        SessionId sessionId = chat.getMappedSessionId("gina");
        first.close(CloseStatus.NORMAL);
        // The close reaches the server only after first.close returns, so this polls up to 50
        // times at 100 ms, about five seconds in all, until the session is dropped.
        for (int i = 0; i < 50 && chat.getMappedSession(sessionId) != null; i++) {
            Thread.sleep(100);
        }
        assertNull(chat.getMappedSession(sessionId), "the closed session is still held");
        // A login shortly after a normal close is reported as a reconnect, not a connect.
        assertEquals("reconnect gina", TestClient.login(chat(), "gina").nextContent());
    }

    @Test
    void logoutSendsTheLogoutMessageClosesAndForgetsTheUser() throws Exception {
        TestClient client = TestClient.login(chat(), "hank");
        client.next();
        chat.logout("hank");
        BusinessMessage message = client.next();
        assertEquals("logout hank", message.getContent());
        // The logout message carries both the close flag and the clean flag.
        assertTrue(message.requireClose() && message.requireClean());
        assertEquals(4999, client.closeStatus().getCode());
        // A fresh login gets connect rather than reconnect, which shows the logout forgot the
        // user.
        assertEquals("connect hank 127.0.0.1", TestClient.login(chat(), "hank").nextContent());
    }

    @Test
    void interceptorAnsweringFalseRefusesTheHandshake() {
        // Without the client query parameter, TestClient.connect fails with ExecutionException.
        assertThrows(ExecutionException.class, () -> TestClient.connect("ws://127.0.0.1:" + port + "/chat"));
    }

    @Test
    void sockJsEndpointAnswersCrossOriginInfoAndAuthenticates() throws Exception {
        // Requests the SockJS info URL with an Origin header from another host; the response must
        // echo that origin.
        String info = get("/feed/info", "Origin: http://elsewhere.test\r\n");
        assertTrue(info.startsWith("HTTP/1.1 200"), info);
        assertTrue(info.contains("Access-Control-Allow-Origin: http://elsewhere.test"), info);

        TestClient client = TestClient.connectSockJs("http://127.0.0.1:" + port + "/feed");
        // Over SockJS, the user name is sent as an ordinary message after connecting.
        client.send("ivy");
        assertEquals("connect ivy 127.0.0.1", client.nextContent());
    }

    @Test
    void springSecurityStillProtectsOtherPaths() throws Exception {
        // An unauthenticated request to a path outside the socket endpoints gets 401.
        assertTrue(get("/other").startsWith("HTTP/1.1 401"));
    }
}
