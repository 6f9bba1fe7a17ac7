/*
 * Tests WsProperties service ids and the output of HuffmanEncoder. WsProperties is built from a
 * bean factory holding only the given ServerProperties, so each derived id depends on just the
 * address and port set there.
 */
package com.h3c.bigdata.gop.websocket.autoconfigure;

import com.h3c.bigdata.gop.websocket.util.HuffmanEncoder;

import java.net.InetAddress;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.StaticListableBeanFactory;
import org.springframework.boot.autoconfigure.web.ServerProperties;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

class ServiceIdTest {

    private static WsProperties properties(String address, int port) throws Exception {
        ServerProperties server = new ServerProperties();
        server.setAddress(InetAddress.getByName(address));
        server.setPort(port);
        return properties(server);
    }

    private static WsProperties properties(ServerProperties server) {
        StaticListableBeanFactory beanFactory = new StaticListableBeanFactory();
        beanFactory.addBean("server", server);
        return new WsProperties(beanFactory.getBeanProvider(ServerProperties.class));
    }

    @Test
    void huffmanCodeComesFromTheTextsOwnFrequenciesWithFixedTies() {
        // For "aab", a counts 2 and b counts 1, so b becomes the left leaf 0 and a the right leaf
        // 1, giving 1,1,0. "ccc" has a single leaf, coded "0" for each character.
        assertEquals("110", new HuffmanEncoder("aab").encode());
        assertEquals("10110", new HuffmanEncoder("abc").encode());
        assertEquals("000", new HuffmanEncoder("ccc").encode());
    }

    @Test
    void serviceIdIsTheSetOneOrDerivedFromAddressAndPort() throws Exception {
        WsProperties set = properties("127.0.0.1", 8080);
        set.setServiceId("node-a");
        assertEquals("node-a", set.getServiceId());

        // The derived id must be stable for an equal address and port, and must change when only
        // the port changes.
        String derived = properties("127.0.0.1", 8080).getServiceId();
        assertEquals(derived, properties("127.0.0.1", 8080).getServiceId());
        assertNotEquals(derived, properties("127.0.0.1", 8081).getServiceId());
        assertEquals("0", properties("0.0.0.0", 8080).getServiceId());
    }

    @Test
    void derivedServiceIdTellsEveryOctetApartAndDefaultsAnUnsetServer() throws Exception {
        // Addresses that differ only in the first octet, or only in the second with a large last
        // octet, must still get different ids.
        assertNotEquals(properties("10.0.0.1", 8080).getServiceId(), properties("11.0.0.1", 8080).getServiceId());
        assertNotEquals(properties("10.0.0.200", 8080).getServiceId(), properties("10.1.0.200", 8080).getServiceId());

        // Unset, the server listens on this host's addresses at Boot's port 8080.
        assertEquals(properties(InetAddress.getLocalHost().getHostAddress(), 8080).getServiceId(),
                properties(new ServerProperties()).getServiceId());
    }
}
