/*
 * Gathers every container handle URL into patterns that Spring Security ignores when it
 * initializes WebSecurity.
 */
package com.h3c.bigdata.gop.websocket.spring.security;

import com.h3c.bigdata.gop.websocket.annotation.Configurations;

import java.util.ArrayList;
import java.util.List;

import org.springframework.context.annotation.Configuration;
import org.springframework.security.config.annotation.web.WebSecurityConfigurer;
import org.springframework.security.config.annotation.web.builders.WebSecurity;

/**
 * 存在 Spring Security 时，放行所有 ConcreteContainer 的 url 及其下的 SockJS 路径，
 * 容器通过首条消息自行认证，其他路径保持应用自身的安全配置
 */
@Configuration
public class SpringSecurityConfiguration implements WebSecurityConfigurer<WebSecurity> {

    @Override
    public void init(WebSecurity web) {
        List<String> patterns = new ArrayList<>();
        for (Configurations.Configuration configuration : Configurations.getConfigurations().values()) {
            for (String url : configuration.getHandleUrls()) {
                patterns.add(url);
                patterns.add(url.endsWith("/") ? url + "**" : url + "/**");
            }
        }
        // Ignored paths skip the Spring Security filter chain entirely.
        web.ignoring().antMatchers(patterns.toArray(new String[0]));
    }

    @Override
    public void configure(WebSecurity web) {
    }
}
