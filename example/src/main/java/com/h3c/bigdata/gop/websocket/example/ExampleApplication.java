/*
 * Starts the example application with EnableWs on and caching enabled, so the containers can take
 * their caches from the CacheManager.
 */
package com.h3c.bigdata.gop.websocket.example;

import com.h3c.bigdata.gop.websocket.annotation.EnableWs;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cache.annotation.EnableCaching;

/**
 * 示例应用: /chat 为普通 WebSocket 容器, /feed 为 SockJS 容器
 */
@SpringBootApplication
@EnableCaching
@EnableWs
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
