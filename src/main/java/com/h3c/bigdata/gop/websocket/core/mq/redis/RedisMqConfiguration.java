/*
 * Wires Redis pub/sub as the cluster transport. The broadcaster publishes each ContainerMessage on
 * one fixed channel. After the context refreshes, a RedisReceiver is subscribed to that channel on
 * the listener container. The receiver decodes each body with the same RedisTemplate's value
 * serializer and hands the message to the SessionContainerManager. Every instance subscribes,
 * including the sender, so each published message reaches every node that holds the subscription.
 */
package com.h3c.bigdata.gop.websocket.core.mq.redis;

import com.h3c.bigdata.gop.websocket.core.mq.Broadcaster;
import com.h3c.bigdata.gop.websocket.core.mq.Receiver;
import com.h3c.bigdata.gop.websocket.core.session.ContainerMessage;
import com.h3c.bigdata.gop.websocket.core.session.SessionContainerManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.data.redis.connection.Message;
import org.springframework.data.redis.connection.MessageListener;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.listener.ChannelTopic;
import org.springframework.data.redis.listener.RedisMessageListenerContainer;
import org.springframework.data.redis.serializer.RedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

@Configuration
public class RedisMqConfiguration implements ApplicationListener<ContextRefreshedEvent> {

    /**
     * Both sides use this channel name. Nodes configured with different names do not see each
     * other's messages.
     */
    public static final String topic = "gop.ws.redis.message";

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private final RedisTemplate redisTemplate;


    @Autowired
    public RedisMqConfiguration(RedisTemplate redisTemplate) {
        this.redisTemplate = redisTemplate;
    }


    /**
     * 生成广播者
     *
     * @return 广播者
     */
    @Bean
    public Broadcaster broadcaster() {
        // Uses the injected template. Its value serializer must match the one the receiver is
        // built with in onApplicationEvent, and here both come from the same template.
        return new RedisBroadcaster(redisTemplate);
    }

    /**
     * 基于应用的 RedisConnectionFactory 创建消息监听容器，刷新完毕后在其上注册{@link RedisReceiver}
     */
    @Bean
    public RedisMessageListenerContainer redisMessageListenerContainer(RedisConnectionFactory connectionFactory) {
        // Only the connection factory is set here. Listeners are added later, in
        // onApplicationEvent.
        RedisMessageListenerContainer container = new RedisMessageListenerContainer();
        container.setConnectionFactory(connectionFactory);
        return container;
    }

    @Override
    public void onApplicationEvent(ContextRefreshedEvent event) {
        // Registration waits for the refresh event because it needs the SessionContainerManager
        // bean, which is fetched from the finished context rather than injected.
        ApplicationContext context = event.getApplicationContext();
        SessionContainerManager sessionContainerManager = context.getBean(SessionContainerManager.class);
        RedisMessageListenerContainer container = context.getBean(RedisMessageListenerContainer.class);
        // The manager is passed in as the Receiver, so it gets every decoded message.
        RedisReceiver redisReceiver = new RedisReceiver(sessionContainerManager, redisTemplate.getValueSerializer());
        if (logger.isInfoEnabled()) {
            logger.info("------容器刷新完毕，开始注册Redis消息监听器{}", redisReceiver);
        }
        container.addMessageListener(redisReceiver, new ChannelTopic(topic));
    }

    /**
     * 基于Redis消息中间件的,消息广播器,用于通过redis内置的消息系统将{@code ContainerMessage}广播至集群中
     */
    public static class RedisBroadcaster implements Broadcaster {

        private final Logger logger = LoggerFactory.getLogger(this.getClass());

        private final RedisTemplate template;

        public RedisBroadcaster(RedisTemplate template) {
            this.template = template;
        }

        @Override
        public void broadcast(ContainerMessage message) {
            if (logger.isDebugEnabled()) {
                logger.debug("------redis 广播器开始广播 {}", message);
            }
            // convertAndSend encodes the message with the template's value serializer and
            // publishes the bytes on topic.
            template.convertAndSend(topic, message);
        }
    }

    /**
     * 基于Redis消息中间件的,消息接收器,用于通过redis内置的消息系统将集群中的{@code ContainerMessage}广播至所有实例节点
     */
    @SuppressWarnings("unchecked")
    public static class RedisReceiver implements MessageListener {

        private final Logger logger = LoggerFactory.getLogger(this.getClass());

        /**
         * 接收解析后的{@code ContainerMessage}
         */
        private final Receiver receiver;

        /**
         * The channel name arrives as bytes and is decoded as a UTF-8 string for the topic check.
         */
        private final RedisSerializer<?> keySerializer = new StringRedisSerializer();

        private final RedisSerializer<?> valueSerializer;

        public RedisReceiver(Receiver receiver,
                             RedisSerializer<?> valueSerializer) {
            this.receiver = receiver;
            this.valueSerializer = valueSerializer;
        }

        @Override
        public void onMessage(Message message, byte[] pattern) {
            String receivedTopic = (String) keySerializer.deserialize(message.getChannel());
            if (logger.isDebugEnabled()) {
                logger.debug("------redis 消息监听器监听到消息 topic->{}", receivedTopic);
            }
            // Messages on any other channel are logged but ignored.
            if (topic.equals(receivedTopic)) {
                ContainerMessage containerMessage = (ContainerMessage) valueSerializer.deserialize(message.getBody());
                // A body that deserializes to null is skipped rather than passed on.
                if (containerMessage != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("------redis 消息监听器监听到消息 content->{}", containerMessage);
                    }
                    receiver.onMessage(containerMessage);
                }
            }
        }
    }

}
