package com.h3c.bigdata.gop.websocket.core.security;

/**
 * 认证失败之后，业务需要返回一些相关的业务{@link BusinessMessage}给前端，比如让前端显示相关的认证失败的告警，
 * 此时讲对应的业务逻辑放在这个处理器中实现
 *
 */
public interface AuthenticateFailureHandler {

    /**
     * 当认证失败之后的处理
     * @param e [IN] the AuthenticationException
     * @return 一般的讲返回业务对应的报文字符串。此字符串将会被包装为
     * {@link com.h3c.bigdata.gop.websocket.core.session.BusinessMessage#internal(long, boolean, boolean, Object)}，
     * 之后进行发送
     */
    String handle(AuthenticationException e);

}
