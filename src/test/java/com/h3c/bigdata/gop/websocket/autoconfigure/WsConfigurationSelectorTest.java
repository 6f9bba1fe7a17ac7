/*
 * Checks which configurations WsConfigurationSelector imports: the MQ configuration first, then
 * WsConfiguration and SpringSecurityConfiguration. The "gop.websocket.mq-type" property picks the
 * MQ configuration for a default EnableWs. One declared with overridable false keeps its own
 * mqType.
 */
package com.h3c.bigdata.gop.websocket.autoconfigure;

import com.h3c.bigdata.gop.websocket.annotation.EnableWs;
import com.h3c.bigdata.gop.websocket.core.mq.MqType;
import com.h3c.bigdata.gop.websocket.core.mq.nomq.NoMqConfiguration;
import com.h3c.bigdata.gop.websocket.core.mq.redis.RedisMqConfiguration;
import com.h3c.bigdata.gop.websocket.spring.security.SpringSecurityConfiguration;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.mock.env.MockEnvironment;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

class WsConfigurationSelectorTest {

    @EnableWs
    static class Overridable {
    }

    @EnableWs(mqType = MqType.NO_MQ, overridable = false)
    static class Fixed {
    }

    @Test
    void mqTypePropertyWinsOnlyWhenOverridable() {
        WsConfigurationSelector selector = new WsConfigurationSelector();
        // The same property, set to redis, is read for both annotations.
        selector.setEnvironment(new MockEnvironment().withProperty("gop.websocket.mq-type", "redis"));

        // assertArrayEquals also checks order, so the selector must return the MQ configuration
        // before the other two.
        assertArrayEquals(names(RedisMqConfiguration.class),
                selector.selectImports(AnnotationMetadata.introspect(Overridable.class)));
        assertArrayEquals(names(NoMqConfiguration.class),
                selector.selectImports(AnnotationMetadata.introspect(Fixed.class)));
    }

    private static String[] names(Class<?> mqConfiguration) {
        return Arrays.stream(new Class<?>[]{mqConfiguration, WsConfiguration.class, SpringSecurityConfiguration.class})
                .map(Class::getName).toArray(String[]::new);
    }
}
