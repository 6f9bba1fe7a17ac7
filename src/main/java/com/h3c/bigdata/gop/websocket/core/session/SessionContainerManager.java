/*
 * Links the local containers to the cluster. A container's outgoing message goes only to the
 * Broadcaster, and messages arriving from it are handed to local containers through onMessage. A
 * container must be registered before messages for it arrive; until then, those messages match
 * nothing and are dropped.
 */
package com.h3c.bigdata.gop.websocket.core.session;

import com.h3c.bigdata.gop.websocket.core.ContainerId;
import com.h3c.bigdata.gop.websocket.core.SessionId;
import com.h3c.bigdata.gop.websocket.core.mq.Broadcaster;
import com.h3c.bigdata.gop.websocket.core.mq.Receiver;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 管理本服务中的所有 SessionContainer，将容器消息交给{@link Broadcaster}广播，
 * 并作为{@link Receiver}将来自集群的消息投递给本地的容器
 */
public class SessionContainerManager implements Receiver {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final Broadcaster broadcaster;

    /**
     * container-id 与本地 SessionContainer 的映射
     */
    private final Map<ContainerId, SessionContainer> containers = new ConcurrentHashMap<>();

    public SessionContainerManager(Broadcaster broadcaster) {
        this.broadcaster = broadcaster;
    }

    public void register(SessionContainer container) {
        // A container whose id is already present replaces the earlier one. ConcurrentHashMap lets
        // registration run while messages are being delivered.
        containers.put(container.getContainerId(), container);
    }

    public void send(ContainerMessage message) {
        // The message goes only to the broadcaster; no local container is touched here.
        broadcaster.broadcast(message);
    }

    /**
     * A message with a session id goes to the local container that holds that session; one without
     * goes to the local sessions of the sender's bean name, except the sender, which already sent
     * to its own. Neither is broadcast again.
     */
    @Override
    public void onMessage(ContainerMessage message) {
        BusinessMessage businessMessage = BusinessMessage.internal(message.getCode(), message.getContent());
        // When resolve gives null, the message is treated as one for all sessions of the sender's
        // name.
        SessionId sessionId = SessionId.resolve(message.getSessionId());
        try {
            if (sessionId != null) {
                SessionContainer container = containers.get(sessionId.getContainer());
                // If the session's container is not registered on this node, the message is
                // dropped without a log line.
                if (container != null) {
                    container.send(sessionId, businessMessage, false);
                }
                return;
            }
            ContainerId sender = ContainerId.resolve(message.getSender());
            // A MessageTransportException from one container leaves the loop, so containers not
            // yet visited get nothing for this message, and the failure is only logged.
            for (SessionContainer container : containers.values()) {
                if (sender.getName().equals(container.getContainerId().getName())
                        && !sender.equals(container.getContainerId())) {
                    container.sendToAll(businessMessage, false);
                }
            }
        } catch (MessageTransportException e) {
            logger.error("deliver container message {} failed: {}", message, e.getMessage());
        }
    }
}
