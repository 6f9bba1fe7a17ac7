/*
 * Runs one WebSocket endpoint. Each new session gets an authentication timeout task stored in its
 * attributes. The first message is checked by AuthenticateService, and later messages reach
 * onMessage together with the user name. A successful login maps the username to a SessionId
 * string in the shared Cache, and that SessionId to the live session in a local map. Sending
 * resolves user, then SessionId, then local session, and hands the message to
 * SessionContainerManager when the session is not held here. Spring must call setBeanFactory and
 * setBeanName before afterPropertiesSet, which builds the container id and registers with the
 * manager.
 */
package com.h3c.bigdata.gop.websocket.core.session;

import com.h3c.bigdata.gop.websocket.autoconfigure.WsProperties;
import com.h3c.bigdata.gop.websocket.core.ContainerId;
import com.h3c.bigdata.gop.websocket.core.SessionId;
import com.h3c.bigdata.gop.websocket.core.handshake.BasicInfoHandshakeInterceptor;
import com.h3c.bigdata.gop.websocket.core.security.AuthenticateFailureHandler;
import com.h3c.bigdata.gop.websocket.core.security.AuthenticateService;
import com.h3c.bigdata.gop.websocket.core.security.AuthenticationException;
import com.h3c.bigdata.gop.websocket.core.serialize.JacksonSerializer;
import com.h3c.bigdata.gop.websocket.core.serialize.SerializeException;
import com.h3c.bigdata.gop.websocket.core.serialize.Serializer;
import com.h3c.bigdata.gop.websocket.util.StringUtil;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.BeanNameAware;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.cache.Cache;
import org.springframework.lang.NonNull;
import org.springframework.lang.Nullable;
import org.springframework.util.Assert;
import org.springframework.util.ClassUtils;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketHandler;
import org.springframework.web.socket.WebSocketMessage;
import org.springframework.web.socket.WebSocketSession;

/**
 * 用于创建容器<br />
 * 该类为WebsocketHandler的主要实现类，用于接收前端传来的消息，并且做一系列的逻辑操作之后返回给前端相关的信息。
 * 此类有以下特性：
 * <ul>
 *     <li>同一用户同一client只能有一个连接，如果有重复连接的话以最新的连接为准，旧连接将收到{@link #BE_REPLACED}消息并被关闭</li>
 *     <li>session连接成功之后，必须在{@link #authenticateTimeout}时间内完成认证</li>
 *     <li>
 *         client 正常关闭连接且没有给出关闭原因时，不会直接删除用户对应的缓存，而是将其设置为特定的字符串，
 *         从而在短时间内重连时可以识别为重连。<br />
 *         当连接断开 5 分钟之后，如果发现缓存中还是对应的标志字符串，则真正的将对应的对象删除，以节省缓存空间。
 *     </li>
 * </ul>
 *
 *
 */
public abstract class SessionContainer implements WebSocketHandler, BeanNameAware, InitializingBean, BeanFactoryAware,
        DisposableBean {

    /**
     * Both close statuses use code 4999, which falls in the 4000–4999 range the WebSocket standard
     * leaves to applications, so afterConnectionClosed sends either one to afterServerClose; only
     * the reason text differs.
     */
    private static final CloseStatus ONLY_CLOSE = new CloseStatus(4999, "ONLY_CLOSE");

    private static final CloseStatus SERVER_CLOSE = new CloseStatus(4999, "SERVER_CLOSE");

    /**
     * Code 1 closes the old session without cleaning, so doSend never evicts the user's cache
     * entry that connectSuccess rewrites for the replacing session.
     */
    private static final BusinessMessage BE_REPLACED = BusinessMessage.internal(1, true, false, "i lost it :(");

    /**
     * Code 2 goes to the new session and sets neither flag, so that session stays open.
     */
    private static final BusinessMessage REPLACED_ONE = BusinessMessage.internal(2, false, false, "i got it :)");

    /**
     * Close and clean are both set; calcCode rejects clean without close, so clean always implies
     * close.
     */
    private static final BusinessMessage AUTH_TIMEOUT = BusinessMessage.internal(3, true, true, "authenticate timeout");

    /**
     * Code 4 closes and cleans the session; the content is the string returned by
     * AuthenticateFailureHandler.
     */
    private static BusinessMessage authFailureMessage(String content) {
        return BusinessMessage.internal(4, true, true, content);
    }

    /**
     * log
     */
    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * session 属性中未认证标志的 key，对应的值为认证超时的定时任务
     */
    private final String UNSECURED = ClassUtils.getShortName(getClass()) + ".unsecured";

    /**
     * 用户与其登录的 session id 之间映射的缓存
     */
    private final Cache userSessionMapping;

    /**
     * 用于认证超时以及离线缓存清理的定时调度器
     */
    private final ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(Math.max(1,
            Runtime.getRuntime().availableProcessors() / 2), new SchedulerThreadFactory());

    /**
     * session-id 与 WebSocketSession 的映射
     */
    private final Map<SessionId, WebSocketSession> cache = new ConcurrentHashMap<>();

    /**
     * 认证最长超时时间<br />
     * 默认值为20秒
     */
    private long authenticateTimeout = 20_000L;

    /**
     * 相关的消息返回策略
     */
    private BasicMessageStrategy messageStrategy;

    /**
     * 当前 SessionContainer 的 bean name 字段
     */
    private String beanName;

    /**
     * 当前容器的 id<br />
     * 由当前服务的 service id 与当前实例的 bean name 组成
     */
    private ContainerId containerId;

    /**
     * {@link org.springframework.beans.factory.BeanFactory}
     */
    private BeanFactory beanFactory;

    /**
     * session-container 的 manager，用于将消息去转发
     */
    private SessionContainerManager manager;

    /**
     * 默认实现的序列化
     */
    private final Serializer<BusinessMessage> serializer = new JacksonSerializer<>(BusinessMessage.class);

    /**
     * 在认证失败之后的处理
     */
    private AuthenticateFailureHandler authenticateFailureHandler;

    /**
     * 认证接口的实现，在连接建立之后，后端将会首先接收到的是认证信息
     */
    private AuthenticateService authenticateService;

    /**
     * The cache is keyed by username and holds either SessionId.toString() values written by
     * connectSuccess or the SessionId.OFFLINE marker.
     */
    protected SessionContainer(Cache userSessionMapping) {
        this.userSessionMapping = userSessionMapping;
    }

    /**
     * doAuthenticate uses messageStrategy, authenticateService and authenticateFailureHandler
     * without null checks, so all three must be set before the first client message arrives.
     */
    public void setMessageStrategy(BasicMessageStrategy messageStrategy) {
        this.messageStrategy = messageStrategy;
    }

    /**
     * Value is in milliseconds and is read when each connection is established, so a change only
     * affects connections opened afterwards.
     */
    public void setAuthenticateTimeout(long authenticateTimeout) {
        this.authenticateTimeout = authenticateTimeout;
    }

    public void setAuthenticateService(AuthenticateService authenticateService) {
        this.authenticateService = authenticateService;
    }

    public void setAuthenticateFailureHandler(AuthenticateFailureHandler authenticateFailureHandler) {
        this.authenticateFailureHandler = authenticateFailureHandler;
    }

    /**
     * Stays null until afterPropertiesSet runs init, and doAuthenticate needs it to build
     * SessionIds.
     */
    public ContainerId getContainerId() {
        return containerId;
    }

    public BasicMessageStrategy getMessageStrategy() {
        return messageStrategy;
    }

    public Serializer<BusinessMessage> getSerializer() {
        return serializer;
    }

    /**
     * 发送消息，向本地所有的 session 发送此消息，同时将此消息广播给其他服务
     *
     * @param message [IN] the expectation send message
     */
    public void send(@NonNull BusinessMessage message) throws MessageTransportException {
        // Local sessions are served first and a failure on one of them is only logged; the
        // broadcast then goes out with a null session id, and only its failure reaches the caller.
        sendToAll(message, true);
    }

    /**
     * 将消息发给特定的用户
     *
     * @param user [IN] username
     * @param message [IN] the expectation send message
     * @throws MessageTransportException 当将消息发给客户端的时候返回异常
     * @see #send(SessionId, BusinessMessage, boolean)
     */
    public void send(@NonNull String user, @NonNull BusinessMessage message) throws MessageTransportException {
        // Null means the user has no cached entry, which happens before any login or after doClean
        // or the five-minute OFFLINE eviction.
        SessionId sessionId = getMappedSessionId(user);
        if (sessionId == null) {
            // 如果当前用户没有分配 session-id，直接丢弃
            if (logger.isDebugEnabled()) {
                logger.debug("------ not found {}'s session, discard the message: {}", user, message);
            }
            return;
        }
        if (logger.isDebugEnabled()) {
            logger.debug("------ found {}'s session: {}", user, sessionId);
        }
        // Broadcast is true here, so a user whose session lives on another node is still reached
        // through the manager.
        send(sessionId, message, true);
    }

    /**
     * 对本地服务发送信息<br />
     * 从本地获取指定 sessionId 的 session，如果找到的话直接发送，否则向其他服务转发
     *
     * @param sessionId [IN] the session id
     * @throws MessageTransportException 当将消息发给客户端的时候返回异常
     */
    public void send(SessionId sessionId, BusinessMessage message, boolean broadcast) throws MessageTransportException {
        // Only the local map is consulted; SessionIds created by other containers are never found
        // here.
        WebSocketSession session = getMappedSession(sessionId);
        if (session == null) {
            if (logger.isDebugEnabled()) {
                logger.debug("-------- not found the session-id[{}] indicated session", sessionId);
            }
            // With broadcast false, a session that is not held locally is dropped without any
            // error.
            if (broadcast) {
                tryBroadcast(sessionId.toString(), message);
            }
            return;
        }
        doSend(session, message);
    }

    /**
     * 从缓存中获取指定 user 所映射的 {@link SessionId}
     *
     * @param user [IN] 指定用户
     * @return 如果找到对应的缓存，则解析返回 {@link SessionId}，找到不对应的缓存直接返回 null
     */
    @Nullable
    protected SessionId getMappedSessionId(@NonNull String user) {
        // The Cache returns null for a missing key; otherwise the stored string is parsed back
        // into a SessionId.
        return SessionId.resolve(userSessionMapping.get(user, String.class));
    }

    /**
     * 获取指定 {@link SessionId} 所对应的 {@link WebSocketSession}
     *
     * @param sessionId [IN] the session-id
     * @return 存在则返回，否则返回 null
     */
    @Nullable
    protected WebSocketSession getMappedSession(@NonNull SessionId sessionId) {
        return cache.get(sessionId);
    }

    /*------------ override methods -------------*/
    @Override
    public void afterConnectionEstablished(final WebSocketSession session) {
        // 连接成功之后，同时启动定时任务，若延迟结束之前未收到认证消息则发送认证超时消息
        ScheduledFuture<?> future = scheduler.schedule(() -> {
            // If the session is already closed, doSend skips it. Otherwise AUTH_TIMEOUT closes and
            // cleans it, and any transport failure is ignored because no caller is waiting.
            try {
                doSend(session, AUTH_TIMEOUT);
            } catch (MessageTransportException ignore) {}
        }, authenticateTimeout, TimeUnit.MILLISECONDS);
        // 将认证超时标志添加到当前 session 的 attributes 中
        setAttribute(session, UNSECURED, future);
    }

    /**
     * The UNSECURED attribute marks sessions that are not yet authenticated. The first message
     * always cancels the timeout, even when authentication then fails. In that case the failure
     * message closes the session, so no second attempt is possible.
     */
    @Override
    public void handleMessage(WebSocketSession session, WebSocketMessage<?> message) throws Exception {
        ScheduledFuture<?> future;
        // Example: a first message at 5 s cancels the 20 s task; if authentication succeeds, the
        // attribute is removed and every later message goes to onMessage.
        if ((future = getAttribute(session, UNSECURED)) != null) {
            future.cancel(true);
            if (doAuthenticate(session, message)) {
                // 认证成功，去掉未认证标志位
                setAttribute(session, UNSECURED, null);
            }
        } else {
            // Set by doAuthenticate before the UNSECURED attribute is removed, so it is present
            // for every message that reaches this branch.
            String user = getAttribute(session, AuthenticateService.AUTHORIZATION);
            onMessage(user, message);
        }
    }

    /**
     * 需要外部重写此方法实现相关消息接收逻辑，此处赋值为传入参数的 user 名称，便于接下来业务的使用
     * @param user the login user name
     * @param message the received message
     */
    protected void onMessage(String user, WebSocketMessage<?> message) {}

    /**
     * Spring then delivers only whole messages, so authenticate always sees the complete first
     * message.
     */
    @Override
    public boolean supportsPartialMessages() {
        return false;
    }

    /**
     * Only logs the error; any cleanup happens when afterConnectionClosed is called.
     */
    @Override
    public void handleTransportError(WebSocketSession session, Throwable exception) {
        logger.error("TransportError: ", exception);
    }

    @Override
    public void afterConnectionClosed(WebSocketSession session, CloseStatus closeStatus) {
        // A closed session is dropped from the local map, unless a replacing session holds its id.
        SessionId sessionId = getAttribute(session, BasicInfoHandshakeInterceptor.SESSION_ID);
        // The attribute is missing when a session closes before authenticating, and nothing was
        // put in the local map for it.
        if (sessionId != null) {
            // ConcurrentHashMap's two-argument remove checks and removes in one atomic step, so a
            // newer session stored under the same id is kept.
            cache.remove(sessionId, session);
        }
        switch (closeStatus.getCode()) {
            /*
             * 4999 表示服务端主动关闭了连接（ONLY_CLOSE 或 SERVER_CLOSE）
             */
            case 4999:
                afterServerClose(session, closeStatus);
                break;
            /*
             * 1000 表示用户主动断开
             */
            case 1000:
                // A blank reason marks the user OFFLINE; a non-blank reason leaves the cache
                // untouched.
                clientNormalClose(session, closeStatus.getReason());
                break;
            // Any other code, such as 1001 going away or 1006 abnormal closure, leaves
            // userSessionMapping unchanged, so the user still maps to the closed session's id.
            default:
                afterUnexpectedClose(session, closeStatus);
        }
    }

    /**
     * 后端主动断开连接时候回调
     * @param session the session maybe online
     * @param closeStatus the close status
     */
    protected void afterServerClose(WebSocketSession session, CloseStatus closeStatus) {

    }

    /**
     * 非正常断开连接时回调<br />
     * 由于网络原因，或者客户端主动断开连接而没有退出页面时会被调用
     * @param session
     * @param closeStatus
     */
    protected void afterUnexpectedClose(WebSocketSession session, CloseStatus closeStatus) {

    }

    /**
     * 当session主动断开连接之后，会将用户的缓存标记为离线，5分钟后若仍为离线则强制删除，
     * 如果5分钟之内有用户重新登录，则不再删除对应的缓存。如果原因 {@code reason} 不为空，则不进行处理
     * @param session [IN] the session
     * @param reason [IN] reason
     */
    protected void clientNormalClose(WebSocketSession session, String reason) {
        // The user and the cached sid are read first so the two state checks below can compare
        // them with this session.
        String user = getAttribute(session, AuthenticateService.AUTHORIZATION);
        String sid = userSessionMapping.get(user, String.class);
        // Assert.state throws IllegalStateException if the user is already marked OFFLINE.
        Assert.state(!SessionId.OFFLINE.equals(sid), "session is just disconnect, but cached session has been offline.");
        SessionId sessionId = getAttribute(session, BasicInfoHandshakeInterceptor.SESSION_ID);
        // The comparison uses sessionId.toString() because the cache stores SessionIds as strings.
        Assert.state(sid == null || Objects.equals(sessionId.toString(), sid),
                "cached session is not the just disconnect one.");
        // 基于reason的值判断是否是外层调用登出操作，如果resason 为空，说明是 client 主动断开操作，
        // 其他情况则不执行任何操作。
        if (StringUtil.isBlank(reason)) {
            // Example: the client closes at 0 min and logs in again at 2 min. doAuthenticate sees
            // OFFLINE, calls onReconnect and stores the new id. At 5 min the check below finds
            // that id instead of OFFLINE, so nothing is evicted.
            userSessionMapping.put(user, SessionId.OFFLINE);
            scheduler.schedule(() -> {
                // The value is read again when the task runs, so the eviction only happens if
                // nobody reconnected in the meantime.
                if (SessionId.OFFLINE.equals(userSessionMapping.get(user, String.class))) {
                    userSessionMapping.evict(user);
                }
            }, 5, TimeUnit.MINUTES);
        }
    }

    /*------------ setter methods ------------*/

    /**
     * 设置 {@code beanFactory} 字段
     *
     * @param beanFactory SessionContainer 所属的 beanFactory
     * @throws BeansException bean 解析相关的异常
     */
    @Override
    public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
        // Spring calls this aware callback before afterPropertiesSet, and init needs the factory.
        this.beanFactory = beanFactory;
    }

    /**
     * 设置当前 SessionContainer 对应的 bean name
     *
     * @param name 当前类的 bean name
     */
    @Override
    public void setBeanName(String name) {
        // The bean name becomes part of the ContainerId built in init, so it must be set first.
        this.beanName = name;
    }

    /*------------ bean life methods ------------*/

    @Override
    public void afterPropertiesSet() {
        // From here on the container is registered with the manager and has its containerId.
        init();
    }

    /**
     * 停止认证超时以及离线缓存清理的调度器
     */
    @Override
    public void destroy() {
        // shutdownNow interrupts running tasks and drops queued ones, so pending authentication
        // timeouts and OFFLINE evictions never run.
        scheduler.shutdownNow();
    }

    private void init() {
        WsProperties properties = beanFactory.getBean(WsProperties.class);
        // The container id combines the configured service id with this bean's name.
        this.containerId = ContainerId.resolve(properties.getServiceId(), beanName);

        SessionContainerManager manager = beanFactory.getBean(SessionContainerManager.class);
        Assert.state(manager != null, "expect session-container manager is non null, but found null");
        this.manager = manager;
        // Registration lets the manager route messages to this container.
        this.manager.register(this);
    }

    /*------------ handle methods ------------*/

    /**
     * 执行登录逻辑<br />
     *
     * @param session the session
     * @param message the auth message
     * @return 登录成功返回true，并将 session 加入对应的缓存，否则返回false
     */
    private boolean doAuthenticate(WebSocketSession session, WebSocketMessage<?> message)
            throws MessageTransportException {
        String user;
        // 基于认证服务进行登录认证，认证成功返回所登录的用户名，否则获取对应的登录异常信息
        try {
            // A successful call returns the user name; a failed one throws
            // AuthenticationException.
            user = authenticateService.authenticate(message);
        } catch (AuthenticationException e) {
            // 认证失败的处理
            String failureResult = authenticateFailureHandler.handle(e);
            // No user or SessionId attribute is set yet at this point, so the clean step in doSend
            // has nothing to evict; it only closes with SERVER_CLOSE.
            doSend(session, authFailureMessage(failureResult));
            return false;
        }

        // The SessionId combines this container, the remote IP stored at handshake, and the user
        // name.
        SessionId newer = SessionId.resolve(getContainerId(),
                getAttribute(session, BasicInfoHandshakeInterceptor.REMOTE_IP), user);
        // The attributes are written before any send, so doClean and afterConnectionClosed can
        // find the user and id.
        setAttribute(session, AuthenticateService.AUTHORIZATION, user);
        setAttribute(session, BasicInfoHandshakeInterceptor.SESSION_ID, newer);

        // This value is either null, OFFLINE, or the SessionId string of the previous login.
        String last = userSessionMapping.get(user, String.class);

        // 表明上次是正常断开，在保存期内再次登录，此时直接在此处进行最新连接的相关处理
        if (SessionId.OFFLINE.equals(last)) {
            // The earlier session ended with a normal close, so there is no live peer to notify
            // and onReconnect supplies the reply.
            connectSuccess(user, newer, session, messageStrategy.onReconnect(user, newer.getRemote()));
            return true;
        }

        SessionId older = SessionId.resolve(last);
        // Null means this user has no earlier login in the cache, so the connect falls straight
        // through to onConnect.
        if (older != null) {
            BusinessMessage toOlder;
            // Example: same remote and same id leads to replace; same remote with a different id
            // calls onUserSessionConflict; a different remote calls onUserIpConflict.
            if (Objects.equals(older.getRemote(), newer.getRemote())) {
                if (Objects.equals(older.getId(), newer.getId())) {
                    // 两者完全一致直接进行替换
                    replace(older, newer, session);
                    return true;
                } else {
                    // 重复登录，如浏览器多标签页等操作，交给消息策略处理
                    toOlder = messageStrategy.onUserSessionConflict(user, older.getId(), newer.getId());
                }
            } else {
                /*
                 * 发生了用户异地登录事件，交给消息策略处理
                 */
                toOlder = messageStrategy.onUserIpConflict(user, older.getRemote(), newer.getRemote());
            }
            // When the strategy returns null, the older session gets no message and stays open,
            // while the cache is still repointed to the newer id below.
            if (toOlder != null) {
                // Broadcast is true because the older session may belong to another node's
                // container.
                send(older, toOlder, true);
            }
        }
        // The cache now points to the newer id whatever happened to the older session.
        connectSuccess(user, newer, session, messageStrategy.onConnect(user, newer.getRemote()));
        return true;
    }

    /**
     * 想所有可能的服务发送 client 相关的信息
     *
     * @param sessionId [IN] session id
     * @param message [IN] the send message
     */
    private void tryBroadcast(String sessionId, BusinessMessage message) throws MessageTransportException {
        // The full code, including the flag bits, is passed rather than realCode, and a null
        // sessionId addresses every client.
        manager.send(new ContainerMessage(containerId.toString(), sessionId, message.getCode(), message.getContent()));
    }

    /**
     * 替换旧的session，通知旧session被顶掉，记录新的session
     */
    private void replace(SessionId older, SessionId newer, WebSocketSession session)
            throws MessageTransportException {
        // A failure to reach the old session is only logged, so the new session is still
        // connected.
        try {
            send(older, BE_REPLACED, true);
        } catch (MessageTransportException e) {
            logger.error("send to replaced message failed: {}", e.getMessage());
        }
        // The older id may name another node's container, so the user now maps to the newer one.
        connectSuccess(getAttribute(session, AuthenticateService.AUTHORIZATION), newer, session, REPLACED_ONE);
    }

    /**
     * 在缓存中维护 user 与 session-id 的映射，在内部维护 session-id 与 session 映射，并向 client 发送登录成功的消息
     *
     * @param user [IN] 登录成功的 user 名称
     * @param newer [IN] 用户的session-id
     * @param session [IN] 用户的session
     * @param message [IN] 业务相关的成功消息
     */
    private void connectSuccess(String user, SessionId newer, WebSocketSession session, BusinessMessage message)
            throws MessageTransportException {
        // Both maps are filled before sending, so a message that requires clean can evict them,
        // and they stay filled if the send fails.
        userSessionMapping.put(user, newer.toString());
        cache.put(newer, session);
        doSend(session, message);
    }

    /**
     * 获取 session 中存储的指定 key 的值
     */
    private <T> T getAttribute(WebSocketSession session, String key) {
        Map<String, Object> attributes = session.getAttributes();
        // The cast is unchecked; a wrong T only fails with ClassCastException where the caller
        // uses the result.
        return (T) attributes.get(key);
    }

    /**
     * 在 websocket session 的 attribute 中设置指定信息
     *
     * @param session [IN] the websocket session
     * @param key [IN] 需要设置信息的 key
     * @param value [IN] 需要设置的信息
     */
    private <T> void setAttribute(WebSocketSession session, String key, T value) {
        Map<String, Object> attributes = session.getAttributes();
        // A null value removes the key, which is how the UNSECURED marker is cleared after login.
        if (value == null) {
            attributes.remove(key);
        } else {
            attributes.put(key, value);
        }
    }

    /**
     * 对所有连接的 client 发送同样的信息，{@code broadcast} 为 true 时同时广播给其他服务
     */
    void sendToAll(BusinessMessage message, boolean broadcast) throws MessageTransportException {
        // Iteration over ConcurrentHashMap values tolerates concurrent changes, and a failure on
        // one session does not stop the others.
        cache.values().forEach(session -> {
            try {
                doSend(session, message);
            } catch (MessageTransportException e) {
                logger.error("send {} to {} failed.", message, session);
            }
        });
        if (broadcast) {
            // A null session id makes the manager address every client of the other services.
            tryBroadcast(null, message);
        }
    }

    /**
     * 对指定的 client 发送对应的消息。session 未打开时不发送；
     * 消息要求关闭时发送后关闭 session，若同时要求清理则清理该 session 相关的缓存
     *
     * @param session [IN] 发送对象的 session
     * @param message [IN] 要设置的信息
     * @throws MessageTransportException 当将消息发给客户端的时候返回异常
     */
    private void doSend(WebSocketSession session, BusinessMessage message) throws MessageTransportException {
        try {
            // A closed session is skipped silently, without any exception.
            if (session.isOpen()) {
                String messageStr = serializer.serialize(message);
                if (logger.isDebugEnabled()) {
                    logger.debug("-------- will send {} a message {}", session, messageStr);
                }
                // A standard WebSocket session allows one send at a time, and heartbeats share it.
                synchronized (session) {
                    session.sendMessage(new TextMessage(messageStr));
                }
                // The close happens after the write, so the client receives the message before the
                // close frame.
                if (message.requireClose()) {
                    if (message.requireClean()) {
                        // SERVER_CLOSE is sent before doClean runs, so afterConnectionClosed
                        // reports code 4999 for this session.
                        session.close(SERVER_CLOSE);
                        doClean(session);
                    } else {
                        // ONLY_CLOSE keeps the user's cache entry; the local map entry is removed
                        // later in afterConnectionClosed.
                        session.close(ONLY_CLOSE);
                    }
                }
            }
        } catch (SerializeException | IOException e) {
            // Serialization and I/O failures both reach callers as MessageTransportException.
            throw new MessageTransportException(e);
        }
    }

    /**
     * 清理session相关的缓存
     */
    private void doClean(WebSocketSession session) {
        // Runs right after a close with SERVER_CLOSE; the user's entry is evicted whatever id it
        // holds.
        String user = getAttribute(session, AuthenticateService.AUTHORIZATION);
        if (user != null) {
            userSessionMapping.evict(user);
        }
        SessionId sessionId = getAttribute(session, BasicInfoHandshakeInterceptor.SESSION_ID);
        if (sessionId != null) {
            // Unlike the two-argument remove in afterConnectionClosed, this removes whatever
            // session is stored under the id.
            cache.remove(sessionId);
        }
    }

    /**
     * 1.获取登出成功的消息，并确保其要求关闭与清理<br />
     * 2.向用户的连接发送退出信息<br />
     * 3.发送后关闭连接并清除用户在缓存中的状态
     *
     * @param username 登出的用户名
     */
    public final void logout(String username) throws MessageTransportException {
        // A missing close or clean flag is forced by rebuilding the message from realCode, so the
        // lower 29 bits and the content are kept and the internal flag is added.
        BusinessMessage message = messageStrategy.onLogoutSuccess(username);
        if (!message.requireClose() || !message.requireClean()) {
            if (logger.isWarnEnabled()) {
                logger.warn("-------- logout message is not require close and clean, force to set it now.");
            }
            message = BusinessMessage.internal(message.realCode(), true, true, message.getContent());
        }
        // If the user has no cached session, the message is dropped, as in send(String,
        // BusinessMessage).
        send(username, message);
    }

    private class SchedulerThreadFactory implements ThreadFactory {

        /**
         * Uses the subclass's short name, so threads are named like MyContainer-Scheduler-1,
         * MyContainer-Scheduler-2 and so on.
         */
        private final String prefix = ClassUtils.getShortName(SessionContainer.this.getClass()) + "-Scheduler-";

        private final AtomicInteger idCounter = new AtomicInteger(1);

        @Override
        public Thread newThread(Runnable r) {
            // The counter starts at 1 and is atomic, so each thread gets a distinct suffix even
            // when threads are created concurrently.
            return new Thread(r, prefix + idCounter.getAndIncrement());
        }
    }
}
