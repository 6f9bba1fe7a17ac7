/*
 * Turns on Spring WebSocket support and imports WsConfigurationSelector, which reads mqType and
 * overridable from this annotation to pick the message-queue configuration to load alongside
 * WsConfiguration.
 */
package com.h3c.bigdata.gop.websocket.annotation;

import com.h3c.bigdata.gop.websocket.autoconfigure.WsConfigurationSelector;
import com.h3c.bigdata.gop.websocket.core.mq.MqType;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;
import org.springframework.web.socket.config.annotation.EnableWebSocket;

/**
 * 开启 WebSocket 驱动，
 * MqType 为对 mq 具体实现的选择，
 * overridable 指明是否从环境变量中去读取效果并将其作为最终的选项，
 *             即环境变量中的配置最终生效
 *             环境变量配置属性为：gop.websocket.mq-type
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Documented
@EnableWebSocket
@Import(WsConfigurationSelector.class)
public @interface EnableWs {

    /**
     * NO_MQ selects NoMqConfiguration and REDIS selects RedisMqConfiguration.
     */
    MqType mqType() default MqType.NO_MQ;


    /**
     * 指明是否可以被覆盖，可以被环境变量中的配置覆盖
     */
    boolean overridable() default true;
}
