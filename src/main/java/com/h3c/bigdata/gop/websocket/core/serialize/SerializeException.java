/*
 * Checked exception raised by Serializer implementations, either wrapping the underlying library
 * exception or carrying a plain message.
 */
package com.h3c.bigdata.gop.websocket.core.serialize;

/**
 * 序列化以及反序列化过程中发生的异常
 *
 */
public class SerializeException extends Exception {

    private static final long serialVersionUID = -8152240015014938909L;

    public SerializeException(Exception exception) {
        super(exception);
    }

    public SerializeException(String message) {
        super(message);
    }

}
