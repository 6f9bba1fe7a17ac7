/*
 * Contract for sending a ContainerMessage out to the cluster's server instances.
 */
package com.h3c.bigdata.gop.websocket.core.mq;

import com.h3c.bigdata.gop.websocket.core.session.ContainerMessage;

/**
 * 消息广播器,集群模式专用,用于容器将{@code ContainerMessage}发送至集群服务器容器
 */
public interface Broadcaster {
    void broadcast(ContainerMessage message);
}
