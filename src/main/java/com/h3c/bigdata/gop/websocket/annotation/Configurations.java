/*
 * Holds a process-wide static map from container class name to the settings taken from its
 * ConcreteContainer annotation. ConcreteContainerInitializer fills the map through the
 * package-private setters during bean-definition registration. WsConfiguration then reads it when
 * it registers WebSocket handlers, so every put happens before any get.
 */
package com.h3c.bigdata.gop.websocket.annotation;

import com.h3c.bigdata.gop.websocket.core.security.AuthenticateFailureHandler;
import com.h3c.bigdata.gop.websocket.core.security.AuthenticateService;
import com.h3c.bigdata.gop.websocket.core.session.BasicMessageStrategy;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.springframework.web.socket.server.HandshakeInterceptor;

/**
 * 存储 ConcreteContainer 中属性值，
 * 使用类的静态方法对外开放 addConfiguration、getConfigurations 方法。
 *
 */
public final class Configurations {

    /**
     * A plain HashMap with no synchronization; it relies on all writes happening during
     * single-threaded context startup.
     */
    private static final Map<String, Configuration> CONFIGURATIONS = new HashMap<>();

    public static void addConfiguration(String container, Configuration configuration) {
        CONFIGURATIONS.put(container, configuration);
    }

    /**
     * Returns the live map itself, so changes made by callers affect every later lookup.
     */
    public static Map<String, Configuration> getConfigurations() {
        return CONFIGURATIONS;
    }

    /**
     * Getters return copies of arrays, while setters store the caller's array as given.
     */
    public final static class Configuration {

        private String[] handleUrls = new String[0];

        private boolean enableSockJs = false;

        /**
         * Stays -1 until the initializer sets it from the annotation; authenticateTimeout likewise
         * stays 0 until set.
         */
        private long heartbeat = -1L;

        private long authenticateTimeout;

        /**
         * Stays null until setInterceptors is called; the initializer always sets it, and an empty
         * annotation list gives an empty array.
         */
        private Class<? extends HandshakeInterceptor>[] interceptors = null;

        private Class<? extends AuthenticateService> authenticateService = null;

        private Class<? extends AuthenticateFailureHandler> authenticateFailureHandler = null;

        private Class<? extends BasicMessageStrategy> messageStrategy = null;

        public String[] getHandleUrls() {
            return Arrays.copyOf(handleUrls, handleUrls.length);
        }

        void setHandleUrls(String[] handleUrls) {
            this.handleUrls = handleUrls;
        }

        public boolean isEnableSockJs() {
            return enableSockJs;
        }

        void setEnableSockJs(boolean enableSockJs) {
            this.enableSockJs = enableSockJs;
        }

        public long getHeartbeat() {
            return heartbeat;
        }

        void setHeartbeat(long heartbeat) {
            this.heartbeat = heartbeat;
        }

        public Class<? extends HandshakeInterceptor>[] getInterceptors() {
            // Dereferences the array, so it must only be read after setInterceptors has been
            // called.
            return Arrays.copyOf(interceptors, interceptors.length);
        }

        void setInterceptors(Class<? extends HandshakeInterceptor>[] interceptors) {
            this.interceptors = interceptors;
        }

        public Class<? extends AuthenticateService> getAuthenticateService() {
            return authenticateService;
        }

        void setAuthenticateService(Class<? extends AuthenticateService> authenticateService) {
            this.authenticateService = authenticateService;
        }

        public Class<? extends BasicMessageStrategy> getMessageStrategy() {
            return messageStrategy;
        }

        void setMessageStrategy(Class<? extends BasicMessageStrategy> messageStrategy) {
            this.messageStrategy = messageStrategy;
        }

        public Class<? extends AuthenticateFailureHandler> getAuthenticateFailureHandler() {
            return authenticateFailureHandler;
        }

        void setAuthenticateFailureHandler(Class<? extends AuthenticateFailureHandler> authenticateFailureHandler) {
            this.authenticateFailureHandler = authenticateFailureHandler;
        }

        @Override
        public int hashCode() {
            // Equality and hash use only handleUrls; two configurations with the same URLs in the
            // same order are equal even when every other setting differs.
            return Arrays.hashCode(handleUrls);
        }

        /**
         * Unlike the other setters, this one is public.
         */
        public void setAuthenticateTimeout(long authenticateTimeout) {
            this.authenticateTimeout = authenticateTimeout;
        }

        public long getAuthenticateTimeout() {
            return authenticateTimeout;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Configuration that = (Configuration) o;
            return Arrays.equals(handleUrls, that.handleUrls);
        }
    }
}
