package com.h3c.bigdata.gop.websocket.core.session;

/**
 * 当session连接成功之后，服务端需要向后端发送相关信息用于客户端的后续处理，这些报文可能是相关的提示信息，
 * 或者一些比如登录后需要显示的一些基本的信息等
 *
 */
public interface BasicMessageStrategy {

    /**
     * 当检测到 session 相关的会话冲突的时候(比如正常情况下我们只能在同一个浏览器上的一个tab页面中有效)调用
     * @param username [IN] the username who is logged in
     * @param older the old one sid
     * @param newer the new one sid
     * @return 返回null的话则不处理说明对于此种情况进行忽略，否则做对应的处理
     */
    BusinessMessage onUserSessionConflict(String username, String older, String newer);

    /**
     * 当检测到 ip 相关的会话冲突的时候调用
     * @param username [IN] the username who is logged in
     * @param olderIp the old one ip
     * @param newerIp the new one ip
     * @return 返回null的话则不处理说明对于此种情况进行忽略，否则做对应的处理
     */
    BusinessMessage onUserIpConflict(String username, String olderIp, String newerIp);

    /**
     * 当client成功连接服务器之后，发送给客户端一条报文。
     * 一般的实现方式为调用此方法的时候定义一定长度的验证串，在客户端调用这些接口的时候取出对应的字段同时一起发给服务端。
     * 服务端在收到对应的报文之后验证该字段
     * @param username the username logged in
     * @param remote the remote address of the client
     * @return 登录成功的报文信息
     */
    BusinessMessage onConnect(String username, String remote);

    /**
     * 当 client 在连接断开并且在一定的时间内重连成功之后回调此方法获取对应的重连成功之后需要发送
     * 给客户端的报文信息
     * @param username the username logged back
     * @param remote the remote address of the client
     * @return 重连成功之后的报文信息
     */
    BusinessMessage onReconnect(String username, String remote);

    /**
     * 当用户退出登录之后回调。注意这里返回的 {@link BusinessMessage} 的 {@code close} 与 {@code clean} 必须为
     * {@code true}，否则将被强制设置
     * @param username 退出的用户
     * @return 对应的{@code close} 与 {@code clean} 必须为 {@code true}
     */
    BusinessMessage onLogoutSuccess(String username);

}
