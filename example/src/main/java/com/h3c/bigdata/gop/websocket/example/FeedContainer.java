/*
 * Declares a SockJS-enabled container on /feed that overrides no message handling. It only
 * supplies its cache; everything else comes from SessionContainer and from the strategy,
 * authenticator and failure handler named in the annotation.
 */
package com.h3c.bigdata.gop.websocket.example;

import com.h3c.bigdata.gop.websocket.annotation.ConcreteContainer;
import com.h3c.bigdata.gop.websocket.core.session.SessionContainer;

import org.springframework.cache.CacheManager;

/**
 * SockJS 容器
 */
@ConcreteContainer(value = "feed", handle = "/feed", enableSockJs = true,
        messageStrategy = ExampleMessageStrategy.class,
        authenticateService = NameAuthenticateService.class,
        authenticateFailureHandler = ReadableFailureHandler.class)
public class FeedContainer extends SessionContainer {

    public FeedContainer(CacheManager cacheManager) {
        super(cacheManager.getCache("feed"));
    }
}
