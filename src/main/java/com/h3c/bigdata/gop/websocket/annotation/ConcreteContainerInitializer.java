/*
 * Runs once for each class annotated with ConcreteContainer, while bean definitions are being
 * registered. It checks that the class extends SessionContainer, copies the annotation attributes
 * into a new Configuration, and stores it in the static Configurations map under the class name.
 * No bean definitions are added here; WsConfiguration reads the stored map later.
 */
package com.h3c.bigdata.gop.websocket.annotation;

import com.h3c.bigdata.gop.websocket.core.handshake.HandshakeInterceptorSupport;
import com.h3c.bigdata.gop.websocket.core.security.AuthenticateFailureHandler;
import com.h3c.bigdata.gop.websocket.core.security.AuthenticateService;
import com.h3c.bigdata.gop.websocket.core.session.BasicMessageStrategy;
import com.h3c.bigdata.gop.websocket.core.session.SessionContainer;

import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.context.annotation.ImportBeanDefinitionRegistrar;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.util.Assert;

/**
 * ConcreteContainer 注解的初始化器，获取相关注解属性并封装到 Configuration 对象
 *
 */
public class ConcreteContainerInitializer implements ImportBeanDefinitionRegistrar {

    private static final String SUPER_CLASS = SessionContainer.class.getCanonicalName();

    @Override
    public void registerBeanDefinitions(AnnotationMetadata importingClassMetadata, BeanDefinitionRegistry registry) {
        // The direct superclass must be exactly SessionContainer; a class extending an
        // intermediate subclass fails here with IllegalStateException.
        Assert.state(
                SUPER_CLASS.equals(importingClassMetadata.getSuperClassName()),
                importingClassMetadata.getClassName() + " not extend the super class " + SUPER_CLASS
        );

        // Passing false keeps class-valued attributes as Class objects rather than class-name
        // strings, which the getClass and getClassArray calls below depend on.
        AnnotationAttributes attributes = AnnotationAttributes.fromMap(
                importingClassMetadata.getAnnotationAttributes(ConcreteContainer.class.getName(), false)
        );

        Configurations.Configuration configuration = new Configurations.Configuration();
        // This check only runs when the JVM has assertions enabled (-ea).
        assert attributes != null;
        configuration.setHandleUrls(attributes.getStringArray("handle"));
        configuration.setEnableSockJs(attributes.getBoolean("enableSockJs"));
        // getNumber returns a Long that is unboxed into the long setter; the annotation defaults
        // give 10000 here and 20000 for the timeout.
        configuration.setHeartbeat(attributes.getNumber("heartbeat"));
        configuration.setAuthenticateTimeout(attributes.getNumber("authenticateTimeout"));

        Class<? extends AuthenticateService> authenticateService = attributes.getClass("authenticateService");
        configuration.setAuthenticateService(authenticateService);

        Class<? extends AuthenticateFailureHandler> authenticateFailureHandler = attributes.getClass("authenticateFailureHandler");
        configuration.setAuthenticateFailureHandler(authenticateFailureHandler);

        Class<? extends BasicMessageStrategy> basicMessageStrategy = attributes.getClass("messageStrategy");
        configuration.setMessageStrategy(basicMessageStrategy);

        // getClassArray returns Class<?>[], so a cast is needed; the annotation's declared type
        // guarantees its elements.
        @SuppressWarnings("unchecked")
        Class<? extends HandshakeInterceptorSupport>[] interceptors =
                (Class<? extends HandshakeInterceptorSupport>[]) attributes.getClassArray("interceptors");
        configuration.setInterceptors(interceptors);

        // Entries are keyed by fully qualified class name, so a second registration for the same
        // class replaces the first.
        Configurations.addConfiguration(importingClassMetadata.getClassName(), configuration);
    }
}
