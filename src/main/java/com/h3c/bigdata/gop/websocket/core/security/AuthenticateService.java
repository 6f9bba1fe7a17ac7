package com.h3c.bigdata.gop.websocket.core.security;

import org.springframework.web.socket.WebSocketMessage;

/**
 * 认证服务，在{@link org.springframework.web.socket.WebSocketSession}建立之后，请求首条数据将会通过此接口进行校验
 * 此接口一般实现为，调用OMP的登录接口，并将登录成功（登录报文信息中可以有token等身份认证需要的信息）返回之后，
 * 返回对应的用户名，否则将内部封装报文返回{@link AuthenticationException}
 *
 */
public interface AuthenticateService {

    /**
     * Session attribute key under which the authenticated username is stored; the class-name
     * prefix keeps it apart from other attribute keys.
     */
    String AUTHORIZATION = AuthenticateService.class.getName() + ".AUTHORIZATION";

    /**
     * 认证接口<br />
     * 实现逻辑为：从报文中获取到用户名以及密码相关的信息（或者token），之后将这条信息（或这些信息）发送给OMP进行认证，
     * 如果认证失败将会将失败原因封装为{@code AuthenticationException}进行抛出，否则返回认证成功的用户
     * @param message [IN] the first message from client
     * @return username
     */
    String authenticate(WebSocketMessage<?> message) throws AuthenticationException;

}
