package com.h3c.bigdata.gop.websocket.core.serialize;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;

/**
 * 基于 Jackson 封装的序列化对象，该类支持 {@code transient} 字段与序列化
 * @param <T> 需要序列化与反序列化的对象的类型
 */
public class JacksonSerializer<T> implements Serializer<T> {

    /**
     * 反序列化的类型
     */
    private final JavaType supportType;

    /**
     * 序列化与反序列化执行器
     */
    private final ObjectMapper mapper;

    /**
     * 基于默认的 ObjectMapper 创建对应实例
     * @param c the class instance
     */
    public JacksonSerializer(Class<T> c) {
        // Each instance built this way gets its own mapper, so the transient setting below reaches
        // no other code.
        this(c, new ObjectMapper());
    }

    /**
     * 基于指定的 ObjectMapper 创建对应的实例，此方法可以用于自定义 ObjectMapper
     * @param c the class instance
     * @param objectMapper 自定义的 ObjectMapper
     */
    public JacksonSerializer(Class<T> c, ObjectMapper objectMapper) {
        // Resolved once here and reused by every deserialize call.
        this.supportType = TypeFactory.defaultInstance().constructType(c);
        this.mapper = objectMapper;
        // This alters the mapper passed in, so any other user of a shared mapper also stops
        // writing transient fields.
        mapper.enable(MapperFeature.PROPAGATE_TRANSIENT_MARKER);
    }

    @Override
    public String serialize(T object) throws SerializeException {
        try {
            return mapper.writeValueAsString(object);
        } catch (JsonProcessingException exception) {
            throw new SerializeException(exception);
        }
    }

    @Override
    public T deserialize(String source) throws SerializeException {
        try {
            return mapper.readValue(source, supportType);
        } catch (IOException exception) {
            throw new SerializeException(exception);
        }
    }
}
