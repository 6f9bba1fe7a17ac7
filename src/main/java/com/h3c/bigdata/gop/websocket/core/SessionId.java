/*
 * Immutable value that identifies one registered client session by its container id, remote
 * address and session id. Its string form is container>remote>id, which resolve(String) parses
 * back. Unlike ContainerId, instances are not cached, and equality is by value across all three
 * fields.
 */
package com.h3c.bigdata.gop.websocket.core;

import com.h3c.bigdata.gop.websocket.util.StringUtil;

import java.util.Objects;

import org.springframework.util.Assert;

/**
 * 一注册会话id生成器
 */
public class SessionId {

    /**
     * 离线session id,用于表示客户端尚未完成注册等操作,处于离线状态
     */
    public final static String OFFLINE = "offline";

    /**
     * 分隔符,用于将sessionId分割为container,remote,id三个字段
     */
    private static final String splitter = ">";

    /**
     * container的id,里面包含server名和container-name
     */
    private final ContainerId container;

    /**
     * 对端websocket客户端远程ip地址
     */
    private final String remote;

    /**
     * 真实的sessionId
     */
    private final String id;

    /**
     * All three parts are checked here, so every instance has non-null fields and equals and
     * hashCode need no null handling.
     */
    private SessionId(ContainerId container, String remote, String id) {
        Assert.isTrue(container != null, "require container non null");
        Assert.isTrue(StringUtil.isNotBlank(remote), "require remote non null");
        Assert.isTrue(StringUtil.isNotBlank(id), "require real session-id non null");

        this.container = container;
        this.remote = remote;
        this.id = id;
    }

    public ContainerId getContainer() {
        return container;
    }

    public String getRemote() {
        return remote;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SessionId sessionId = (SessionId) o;
        return container.equals(sessionId.container) &&
                remote.equals(sessionId.remote) &&
                id.equals(sessionId.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(container, remote, id);
    }

    /**
     * 将service,name,remote,id压缩为唯一的String形式
     *
     * @return 压缩后String
     */
    @Override
    public String toString() {
        return container + splitter + remote + splitter + id;
    }

    /**
     * 从container和remote生成sessionId
     *
     * @param container id
     * @param remote    ip
     * @return id
     */
    public static SessionId resolve(ContainerId container,
                                    String remote,
                                    String id) {
        // Each call builds a new object, so matching an earlier one relies on equals, not
        // identity.
        return new SessionId(container, remote, id);
    }

    /**
     * 根据sessionId压缩后的String形式解析sessionId
     *
     * @param compressed 形如 service@name>remote>id
     */
    public static SessionId resolve(String compressed) {
        // Blank input and the OFFLINE marker both mean there is no registered session, so callers
        // get null instead of an exception.
        if (StringUtil.isBlank(compressed) || OFFLINE.equals(compressed)) {
            return null;
        }
        String[] strings = compressed.split(splitter);
        // A remote or id containing '>' changes the part count and fails here. The first part then
        // goes through ContainerId.resolve, which needs exactly one '@'.
        Assert.isTrue(strings.length == 3, "illegal compressed session-id");
        return new SessionId(ContainerId.resolve(strings[0]), strings[1], strings[2]);
    }
}
