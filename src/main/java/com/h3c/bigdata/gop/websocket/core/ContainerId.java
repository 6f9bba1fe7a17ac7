/*
 * Keeps one immutable container id per service/name pair, stored in a static concurrent map, so
 * repeated lookups of the same pair return the same object. Both resolve methods go through
 * getOrCreate. The compressed form that toString produces, service@name, is the form
 * resolve(String) parses back, and SessionId embeds that form in its own string.
 */
package com.h3c.bigdata.gop.websocket.core;

import com.h3c.bigdata.gop.websocket.util.StringUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.lang.NonNull;
import org.springframework.util.Assert;

/**
 * 容器id生成器,用于确定注册到该服务器的容器唯一id
 */
public class ContainerId {

    /**
     * 容器缓存器,这个主要是用于降低未来创建的容器数
     */
    private static final Map<List<String>, ContainerId> cache = new ConcurrentHashMap<>();

    /**
     * 分隔符,通过该分隔符分割service和name
     */
    private static final String splitter = "@";

    /**
     * 该容器所属的服务,比如防火墙等,它通常由service+container的id唯一确定
     */
    private final String service;

    /**
     * 容器name,它通常由service+container的id唯一确定
     */
    private final String name;

    /**
     * Blank values throw IllegalArgumentException from Spring's Assert. getOrCreate calls this
     * before put, so a rejected pair is never cached.
     */
    private ContainerId(String service, String name) {
        Assert.isTrue(StringUtil.isNotBlank(service), "require service non null");
        Assert.isTrue(StringUtil.isNotBlank(name), "require container-name non null");
        this.service = service;
        this.name = name;
    }

    public String getService() {
        return service;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ContainerId that = (ContainerId) o;
        // Both fields are non-blank after construction, so neither equals call can see null.
        return service.equals(that.service) &&
                name.equals(that.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(service, name);
    }


    @Override
    public String toString() {
        return service + splitter + name;
    }

    /**
     * 创建容器id
     */
    public static ContainerId resolve(@NonNull String service,
                                      @NonNull String container) {
        return getOrCreate(service, container);
    }

    /**
     * 通过压缩id进行容器创建id
     */
    public static ContainerId resolve(@NonNull String compress) {
        // Exactly one separator is required. "fw@c1" gives service fw and name c1. "a@b@c" splits
        // into three parts and fails the assertion. "fw@" also fails, because split drops the
        // trailing empty part and leaves one.
        String[] strings = compress.split(splitter);
        Assert.isTrue(strings.length == 2, "illegal compressed container-id");
        return getOrCreate(strings[0], strings[1]);
    }

    private static ContainerId getOrCreate(String service, String container) {
        // Arrays.asList gives a list whose equals and hashCode follow its elements, so a fresh key
        // built on each call still matches the stored one.
        List<String> key = Arrays.asList(service, container);
        ContainerId containerId = cache.get(key);
        // The first read takes no lock. On a miss, the second read under the lock stops two
        // threads from each creating and storing a different instance for the same pair. Entries
        // are not removed.
        if (containerId == null) {
            synchronized (cache) {
                containerId = cache.get(key);
                if (containerId == null) {
                    containerId = new ContainerId(service, container);
                    cache.put(key, containerId);
                }
            }
        }
        return containerId;
    }
}
