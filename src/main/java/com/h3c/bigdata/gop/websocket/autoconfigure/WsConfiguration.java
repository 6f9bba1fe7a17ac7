/*
 * Wires every ConcreteContainer-annotated SessionContainer bean into Spring's WebSocket registry.
 * For each container it looks up the Configuration stored by ConcreteContainerInitializer, then
 * injects the message strategy, authentication service, failure handler and timeout. It registers
 * the container under its URLs, either directly with SockJS heartbeats or wrapped in
 * ScheduledWebSocketHandler. Collaborator classes are taken from the application context when a
 * matching bean name exists and otherwise built through a no-arg constructor.
 */
package com.h3c.bigdata.gop.websocket.autoconfigure;

import com.h3c.bigdata.gop.websocket.annotation.Configurations;
import com.h3c.bigdata.gop.websocket.core.ScheduledWebSocketHandler;
import com.h3c.bigdata.gop.websocket.core.handshake.BasicInfoHandshakeInterceptor;
import com.h3c.bigdata.gop.websocket.core.mq.Broadcaster;
import com.h3c.bigdata.gop.websocket.core.session.SessionContainer;
import com.h3c.bigdata.gop.websocket.core.session.SessionContainerManager;
import com.h3c.bigdata.gop.websocket.util.StringUtil;

import java.beans.Introspector;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.socket.config.annotation.WebSocketConfigurer;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistration;
import org.springframework.web.socket.config.annotation.WebSocketHandlerRegistry;
import org.springframework.web.socket.server.HandshakeInterceptor;

@Configuration
@ConditionalOnWebApplication
@EnableConfigurationProperties(WsProperties.class)
public class WsConfiguration implements WebSocketConfigurer, ApplicationContextAware {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private ApplicationContext applicationContext;
    /**
     * Supplied by the imported MQ configuration through the constructor; it is shared by the
     * SessionContainerManager bean.
     */
    private final Broadcaster broadcaster;

    public WsConfiguration(Broadcaster broadcaster) {
        this.broadcaster = broadcaster;
    }

    @Bean
    public SessionContainerManager sessionContainerManager() {
        return new SessionContainerManager(broadcaster);
    }

    private ObjectProvider<SessionContainer> containers;

    /**
     * 收集所有 SessionContainer 组件，延迟到注册 handler 时才读取，
     * 因为容器初始化时会反过来获取 {@link #sessionContainerManager()}
     */
    @Autowired(required = false)
    public void setContainers(ObjectProvider<SessionContainer> containers) {
        this.containers = containers;
    }

    @Override
    public void registerWebSocketHandlers(final WebSocketHandlerRegistry registry) {
        final Map<String, Configurations.Configuration> configurations = Configurations.getConfigurations();
        // Iterating the provider resolves every SessionContainer bean at this point, after the
        // SessionContainerManager bean is already available to them.
        for (final SessionContainer container : containers) {

            final Configurations.Configuration configuration;
            // The lookup key is the container's runtime class name, which must match the annotated
            // class name that ConcreteContainerInitializer used; otherwise this throws
            // IllegalStateException.
            Assert.state((configuration = configurations.get(containerClassName(container))) != null,
                    "incorrect session container, please ensure the container is annotated with @ConcreteContainer");

            if (logger.isInfoEnabled()) {
                logger.info("------> SessionContainer  [{}]", container.getContainerId());
                logger.info("|-----> Url-Mapping:       {}", Arrays.toString(configuration.getHandleUrls()));
                logger.info("|-----> Heartbeat:         {}ms", configuration.getHeartbeat());
                // These class attributes are required on the annotation, so the getName calls
                // always have a class to work on.
                logger.info("|-----> Auth-Service:      {}", configuration.getAuthenticateService().getName());
                logger.info("|-----> Auth-FailHandler:  {}", configuration.getAuthenticateFailureHandler().getName());
                logger.info("|-----> MessageStrategy:   {}", configuration.getMessageStrategy().getName());
                logger.info("|-----> Interceptors:      {}", Arrays.toString(configuration.getInterceptors()));
            }

            // Each call may return a shared context bean or a new instance, depending on
            // getOrCreate.
            container.setMessageStrategy(getOrCreate(configuration.getMessageStrategy()));
            container.setAuthenticateTimeout(configuration.getAuthenticateTimeout());
            container.setAuthenticateService(getOrCreate(configuration.getAuthenticateService()));
            container.setAuthenticateFailureHandler(getOrCreate(configuration.getAuthenticateFailureHandler()));

            // SockJS mode registers the container itself and lets SockJS send heartbeats; plain
            // mode wraps it in ScheduledWebSocketHandler with the configured heartbeat.
            if (configuration.isEnableSockJs()) {
                configureWithSockJS(configuration, container, registry);
            } else {
                configure(configuration, container, registry);
            }
        }
    }

    private void configureWithSockJS(Configurations.Configuration configuration, SessionContainer container, WebSocketHandlerRegistry registry) {
        WebSocketHandlerRegistration registration = registry.addHandler(container, configuration.getHandleUrls());
        // Every origin is allowed for the handshake.
        registration.setAllowedOrigins("*");

        List<HandshakeInterceptor> interceptors = getHandshakeInterceptors(configuration, container);
        // In SockJS mode the interceptors go on the SockJS service registration rather than on the
        // handler registration.
        registration.withSockJS()
                .setInterceptors(interceptors.toArray(new HandshakeInterceptor[0]))
                .setSupressCors(false)
                .setHeartbeatTime(configuration.getHeartbeat());
    }

    private void configure(Configurations.Configuration configuration, SessionContainer container, WebSocketHandlerRegistry registry) {
        WebSocketHandlerRegistration registration = registry.addHandler(
                new ScheduledWebSocketHandler(container, configuration.getHeartbeat()),
                configuration.getHandleUrls()
        );
        registration.setAllowedOrigins("*");

        List<HandshakeInterceptor> interceptors = getHandshakeInterceptors(configuration, container);
        registration.addInterceptors(interceptors.toArray(new HandshakeInterceptor[0]));
    }

    private List<HandshakeInterceptor> getHandshakeInterceptors(Configurations.Configuration configuration, SessionContainer container) {

        // Capacity is only a sizing hint; with 3 configured interceptors it is (2 + 3) * 2 = 10,
        // while the list ends up holding 4.
        List<HandshakeInterceptor> interceptors = new ArrayList<>((2 + configuration.getInterceptors().length) * 2);

        // BasicInfoHandshakeInterceptor always comes first, ahead of the annotation-listed
        // interceptors, which keep their declared order.
        interceptors.add(new BasicInfoHandshakeInterceptor());

        List<HandshakeInterceptor> otherInterceptors = Arrays.stream(configuration.getInterceptors()).map(this::getOrCreate).collect(Collectors.toList());
        interceptors.addAll(otherInterceptors);

        return interceptors;
    }

    private String containerClassName(SessionContainer container) {
        return container.getClass().getName();
    }

    /**
     * Resolves a class to an instance, preferring a context bean over a fresh object.
     */
    private <T> T getOrCreate(Class<T> clazz) {

        T instance = null;
        // findAnnotation also finds Component when it sits as a meta-annotation on the class.
        Component component = AnnotationUtils.findAnnotation(clazz, Component.class);
        if (component != null) {
            String beanName = component.value();
            if (StringUtil.isBlank(beanName)) {
                // With no explicit name, the derived name is the decapitalized short class name,
                // e.g. MyAuthService becomes myAuthService, while Introspector leaves a name like
                // URLAuth unchanged.
                beanName = Introspector.decapitalize(ClassUtils.getShortName(clazz));
            }
            // A class without Component, or one whose derived name has no bean, falls through to
            // reflective creation, so each such call builds a separate instance.
            if (applicationContext.containsBean(beanName)) {
                instance = applicationContext.getBean(beanName, clazz);
            }
        }
        return instance == null ? create(clazz) : instance;
    }

    private <T> T create(Class<T> clazz) {
        try {
            Constructor<T> constructor = ReflectionUtils.accessibleConstructor(clazz);
            return constructor.newInstance();
        } catch (NoSuchMethodException | IllegalAccessException | InstantiationException | InvocationTargetException e) {
            // handleReflectionException rethrows as an unchecked exception, so the null return
            // below only satisfies the compiler.
            ReflectionUtils.handleReflectionException(e);
            return null;
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }
}
