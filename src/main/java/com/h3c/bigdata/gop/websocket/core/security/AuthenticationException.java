/*
 * A checked exception that carries only a message, so an authenticate method must declare it and
 * its callers must catch it.
 */
package com.h3c.bigdata.gop.websocket.core.security;

/**
 * 认证失败时由{@link AuthenticateService}抛出，其消息由{@link AuthenticateFailureHandler}转换为发给前端的报文
 *
 */
public class AuthenticationException extends Exception {

    private static final long serialVersionUID = 6286305290402913523L;

    public AuthenticationException(String message) {
        super(message);
    }
}
