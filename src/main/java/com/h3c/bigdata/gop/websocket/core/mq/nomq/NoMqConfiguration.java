/*
 * Spring configuration that provides a NoopBroadcaster as the Broadcaster bean, so code that needs
 * a Broadcaster works with no message middleware.
 */
package com.h3c.bigdata.gop.websocket.core.mq.nomq;

import com.h3c.bigdata.gop.websocket.core.mq.Broadcaster;
import com.h3c.bigdata.gop.websocket.core.mq.NoopBroadcaster;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class NoMqConfiguration {

    @Bean
    public Broadcaster broadcaster() {
        return new NoopBroadcaster();
    }

}
