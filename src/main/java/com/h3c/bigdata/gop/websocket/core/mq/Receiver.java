/*
 * Callback that takes a ContainerMessage arriving from the cluster's broadcaster.
 */
package com.h3c.bigdata.gop.websocket.core.mq;

import com.h3c.bigdata.gop.websocket.core.session.ContainerMessage;

/**
 * 消息接收器,用于接收来自{@code broadcaster}提交的{@code ContainerMessage}
 */
public interface Receiver {
    void onMessage(ContainerMessage message);
}
