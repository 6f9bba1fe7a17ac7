/*
 * Checked exception wrapping the cause when a message could not be serialized or written to a
 * client session.
 */
package com.h3c.bigdata.gop.websocket.core.session;

/**
 * 有消息但是未成功传输至客户端的时候抛出此异常
 *
 */
public class MessageTransportException extends Exception {

    private static final long serialVersionUID = 2644544371764403683L;

    public MessageTransportException(Throwable exception) {
        super(exception);
    }
}
