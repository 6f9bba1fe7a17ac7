/*
 * Broadcaster that drops every message and writes only a debug log line, so nothing leaves this
 * server.
 */
package com.h3c.bigdata.gop.websocket.core.mq;

import com.h3c.bigdata.gop.websocket.core.session.ContainerMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 无操作广播器
 */
public class NoopBroadcaster implements Broadcaster {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());


    @Override
    public void broadcast(ContainerMessage message) {
        // The message itself is not logged.
        if (logger.isDebugEnabled()) {
            logger.debug("There is container message wait to be send in a noop-broadcaster");
        }
    }
}
