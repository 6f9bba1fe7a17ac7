/*
 * Runs two nodes of TestApplication in one JVM on random ports, each with its own service id. Both
 * share Redis for the cache and for message broadcast. The tests check that sends cross from one
 * node to the other exactly once.
 */
package com.h3c.bigdata.gop.websocket.core.mq.redis;

import com.h3c.bigdata.gop.websocket.app.TestApplication;
import com.h3c.bigdata.gop.websocket.app.TestClient;
import com.h3c.bigdata.gop.websocket.core.session.BusinessMessage;

import java.nio.charset.StandardCharsets;

import io.lettuce.core.cluster.api.async.RedisClusterAsyncCommands;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.web.context.WebServerApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.StringRedisTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Two nodes of the test application on one Redis (127.0.0.1:6379), as .ci/run starts it.
 */
class RedisClusterTest {

    private static ConfigurableApplicationContext nodeA;

    private static ConfigurableApplicationContext nodeB;

    @BeforeAll
    static void startNodes() throws Exception {
        // Node A starts first because its StringRedisTemplate is needed to delete the keys of the
        // chat cache, which Spring's Redis cache keeps under the "chat::" prefix. This happens
        // before node B or any test uses that cache.
        nodeA = start("node-a");
        StringRedisTemplate redis = nodeA.getBean(StringRedisTemplate.class);
        redis.delete(redis.keys("chat::*"));
        nodeB = start("node-b");
        // Polls up to 50 times at 100 ms, about 5 seconds, until both nodes subscribe to the
        // topic, since a message published earlier would miss node B. The tests go on even if the
        // count is never reached.
        for (int i = 0; i < 50 && subscribers(redis) < 2; i++) {
            Thread.sleep(100);
        }
    }

    @AfterAll
    static void stopNodes() {
        nodeA.close();
        nodeB.close();
    }

    private static ConfigurableApplicationContext start(String serviceId) {
        return new SpringApplicationBuilder(TestApplication.class).run("--server.port=0",
                "--gop.websocket.mq-type=redis", "--spring.cache.type=redis", "--gop.websocket.service-id=" + serviceId);
    }

    @SuppressWarnings("unchecked")
    private static long subscribers(StringRedisTemplate redis) {
        return redis.execute((RedisCallback<Long>) connection -> {
            try {
                // The native Lettuce connection is used for PUBSUB NUMSUB, which maps each channel
                // to its subscriber count. With one channel asked, the first value is that count.
                return ((RedisClusterAsyncCommands<byte[], byte[]>) connection.getNativeConnection())
                        .pubsubNumsub(RedisMqConfiguration.topic.getBytes(StandardCharsets.UTF_8)).get()
                        .values().iterator().next();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static String chat(ConfigurableApplicationContext node) {
        // The client parameter is added because the chat container's interceptor rejects
        // handshakes without it.
        return "ws://127.0.0.1:" + ((WebServerApplicationContext) node).getWebServer().getPort() + "/chat?client=t";
    }

    private static TestApplication.Chat container(ConfigurableApplicationContext node) {
        return node.getBean(TestApplication.Chat.class);
    }

    @Test
    void sendsReachSessionsOnTheOtherNodeOnce() throws Exception {
        TestClient alice = TestClient.login(chat(nodeA), "alice");
        // Each login is answered by a connect message, which is read here so later reads see only
        // the sends under test.
        alice.next();
        TestClient bob = TestClient.login(chat(nodeB), "bob");
        bob.next();

        container(nodeB).send("alice", new BusinessMessage(21, false, "to alice"));
        assertEquals("to alice", alice.nextContent());
        alice.assertNothingMore();

        // A send to all from node B must reach bob through B itself and alice through the
        // broadcast, each exactly once.
        container(nodeB).send(new BusinessMessage(20, false, "to all"));
        assertEquals("to all", alice.nextContent());
        assertEquals("to all", bob.nextContent());
        alice.assertNothingMore();
        bob.assertNothingMore();
    }

    @Test
    void userReplacedOnAnotherNodeIsReachedThere() throws Exception {
        TestClient older = TestClient.login(chat(nodeA), "carol");
        older.next();
        TestClient newer = TestClient.login(chat(nodeB), "carol");
        assertEquals("i got it :)", newer.nextContent());
        assertEquals("i lost it :(", older.nextContent());

        // Carol's latest login is on node B, so a send from node A must find her there and reach
        // only the newer socket.
        container(nodeA).send("carol", new BusinessMessage(21, false, "to carol"));
        assertEquals("to carol", newer.nextContent());
        newer.assertNothingMore();
    }
}
