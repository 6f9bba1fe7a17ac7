/*
 * Checks that starting a context fails when a ConcreteContainer class does not extend
 * SessionContainer.
 */
package com.h3c.bigdata.gop.websocket.annotation;

import com.h3c.bigdata.gop.websocket.app.TestApplication;

import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.NestedExceptionUtils;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConcreteContainerInitializerTest {

    /**
     * The strategy, authenticator and failure handler are borrowed from TestApplication, so only
     * the missing superclass sets this class apart.
     */
    @ConcreteContainer(handle = "/bad", messageStrategy = TestApplication.Strategy.class,
            authenticateService = TestApplication.NameService.class,
            authenticateFailureHandler = TestApplication.FailureHandler.class)
    static class NotAContainer {
    }

    @Test
    void containerNotExtendingSessionContainerStopsTheStart() {
        Exception e = assertThrows(Exception.class, () -> new AnnotationConfigApplicationContext(NotAContainer.class));
        // The exception is unwrapped to its deepest cause, whose message must name the class; that
        // message also serves as the assertion's failure text.
        String message = NestedExceptionUtils.getMostSpecificCause(e).getMessage();
        assertTrue(message.contains(NotAContainer.class.getName() + " not extend the super class"), message);
    }
}
