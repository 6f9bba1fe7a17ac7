/*
 * Marks a SessionContainer subclass as a Spring component and carries its WebSocket settings. The
 * imported ConcreteContainerInitializer reads these attributes into a Configuration, which
 * WsConfiguration later uses to register the container's handler.
 */
package com.h3c.bigdata.gop.websocket.annotation;

import com.h3c.bigdata.gop.websocket.core.handshake.HandshakeInterceptorSupport;
import com.h3c.bigdata.gop.websocket.core.security.AuthenticateFailureHandler;
import com.h3c.bigdata.gop.websocket.core.security.AuthenticateService;
import com.h3c.bigdata.gop.websocket.core.session.BasicMessageStrategy;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;
import org.springframework.core.annotation.AliasFor;
import org.springframework.stereotype.Component;

/**
 * 具体SessionContainer定义注解
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Component
@Import(ConcreteContainerInitializer.class)
@Documented
public @interface ConcreteContainer {
    /**
     * Becomes the Component bean name; when left empty, Spring derives the name from the class.
     */
    @AliasFor(annotation = Component.class)
    String value() default "";

    /**
     * URL paths the container's handler is mapped to; required, with no default.
     */
    String[] handle();

    boolean enableSockJs() default false;

    /**
     * Heartbeat interval in milliseconds, used as the SockJS heartbeat time or passed to
     * ScheduledWebSocketHandler.
     */
    long heartbeat() default 10_000;

    long authenticateTimeout() default 20_000;

    /**
     * The classes below are resolved to a Spring bean if one is registered under the derived name,
     * otherwise created through a no-arg constructor.
     */
    Class<? extends BasicMessageStrategy> messageStrategy();

    Class<? extends HandshakeInterceptorSupport>[] interceptors() default {};

    Class<? extends AuthenticateService> authenticateService();

    Class<? extends AuthenticateFailureHandler> authenticateFailureHandler();
}
