/*
 * Turns values of T into strings and back, reporting any failure as SerializeException.
 */
package com.h3c.bigdata.gop.websocket.core.serialize;

public interface Serializer<T> {

    String serialize(T object) throws SerializeException;

    T deserialize(String source) throws SerializeException;

}
