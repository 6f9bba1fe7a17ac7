/*
 * An immutable value passed between containers. Every field is set once in the constructor and is
 * only read afterward.
 */
package com.h3c.bigdata.gop.websocket.core.session;

import com.h3c.bigdata.gop.websocket.core.Message;

/**
 * 容器之间通过{@code Broadcaster}转发的消息,携带发送容器的id、目标session id以及业务消息的code与content
 */
public final class ContainerMessage implements Message {

    private static final long serialVersionUID = -3391862468014657731L;

    /**
     * 发送消息的容器id
     */
    private final String sender;

    /**
     * 目标 session id,为 null 时表示发给所有 session
     */
    private final String sessionId;

    /**
     * 带有标志位的消息码
     */
    private final long code;

    /**
     * The content is kept as an Object, so whatever payload the sender gave is carried unchanged.
     */
    private final Object content;

    public ContainerMessage(String sender, String sessionId, long code, Object content) {
        this.sender = sender;
        this.sessionId = sessionId;
        this.code = code;
        this.content = content;
    }

    public String getSender() {
        return sender;
    }

    public String getSessionId() {
        return sessionId;
    }

    public long getCode() {
        return code;
    }

    public Object getContent() {
        return content;
    }

    @Override
    public String toString() {
        // A broadcast from a sender whose id prints as c1, with code 20 and content hi, reads "c1
        // -> null: 20 -> hi", because a null session id prints as null.
        return String.format("%s -> %s: %d -> %s", sender, sessionId, code, content);
    }
}
