/*
 * Unit tests for the value types, run without an application context. They check that container
 * and session ids format and parse back, that BusinessMessage packs its close and clean flags
 * beside a separate real code, and that JacksonSerializer leaves out transient fields and wraps
 * parse errors.
 */
package com.h3c.bigdata.gop.websocket.core.session;

import com.h3c.bigdata.gop.websocket.core.ContainerId;
import com.h3c.bigdata.gop.websocket.core.SessionId;
import com.h3c.bigdata.gop.websocket.core.serialize.JacksonSerializer;
import com.h3c.bigdata.gop.websocket.core.serialize.SerializeException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ValueTypesTest {

    /**
     * Public fields let the serializer see kept and skipped; skipped is transient and must not
     * appear in the output.
     */
    public static class Bean {
        public String kept = "k";
        public transient String skipped = "s";
    }

    @Test
    void containerIdResolvesItsToStringAndRejectsMalformedIds() {
        ContainerId id = ContainerId.resolve("svc", "chat");
        assertEquals("svc@chat", id.toString());
        // Resolving the string form returns the very same instance, not just an equal one.
        assertSame(id, ContainerId.resolve("svc@chat"));
        // "Aa" and "BB" have one hash code, so the two pairs do too.
        assertEquals("Aa@chat", ContainerId.resolve("Aa", "chat").toString());
        // The ids must still differ despite the colliding hash codes.
        assertEquals("BB@chat", ContainerId.resolve("BB", "chat").toString());
        // Rejected because the text holds more than one at sign.
        assertThrows(IllegalArgumentException.class, () -> ContainerId.resolve("a@b@c"));
        // Rejected because the endpoint part is empty.
        assertThrows(IllegalArgumentException.class, () -> ContainerId.resolve("svc@"));
        // A blank service id is refused.
        assertThrows(IllegalArgumentException.class, () -> ContainerId.resolve(" ", "chat"));
    }

    @Test
    void sessionIdResolvesItsToStringAndRejectsMalformedIds() {
        SessionId id = SessionId.resolve(ContainerId.resolve("svc", "chat"), "10.0.0.1", "alice");
        // A session id joins the container id, the address and the user with the greater-than
        // sign.
        assertEquals("svc@chat>10.0.0.1>alice", id.toString());
        assertEquals(id, SessionId.resolve(id.toString()));
        // OFFLINE and the empty string resolve to null instead of throwing.
        assertNull(SessionId.resolve(SessionId.OFFLINE));
        assertNull(SessionId.resolve(""));
        // Rejected because the address part is missing.
        assertThrows(IllegalArgumentException.class, () -> SessionId.resolve("svc@chat>alice"));
        // Rejected because the container part has no at sign.
        assertThrows(IllegalArgumentException.class, () -> SessionId.resolve("svc>10.0.0.1>alice"));
    }

    @Test
    void businessMessageKeepsItsFlagsApartFromTheRealCode() throws Exception {
        BusinessMessage both = new BusinessMessage(5, true, true, "x");
        assertTrue(both.requireClose() && both.requireClean());
        // realCode strips the flags and gives back the plain 5.
        assertEquals(5, both.realCode());
        BusinessMessage closeOnly = new BusinessMessage(5, true, "x");
        assertTrue(closeOnly.requireClose());
        assertFalse(closeOnly.requireClean());
        assertFalse(new BusinessMessage(5, false, "x").requireClose());

        JacksonSerializer<BusinessMessage> serializer = new JacksonSerializer<>(BusinessMessage.class);
        // A JSON round trip keeps equality, flags included.
        assertEquals(both, serializer.deserialize(serializer.serialize(both)));
        // getCode returns the code with its flags packed in, so internal can rebuild an equal
        // message from it alone.
        assertEquals(both, BusinessMessage.internal(both.getCode(), "x"));

        // Clean without close is refused.
        assertThrows(IllegalArgumentException.class, () -> new BusinessMessage(5, false, true, "x"));
        // The constructor bounds the real code, and this value lies outside those bounds.
        assertThrows(IllegalArgumentException.class, () -> new BusinessMessage(0x20000000L, false, "x"));
    }

    @Test
    void jacksonSerializerLeavesTransientFieldsOutAndRejectsMalformedText() throws Exception {
        JacksonSerializer<Bean> serializer = new JacksonSerializer<>(Bean.class);
        assertEquals("{\"kept\":\"k\"}", serializer.serialize(new Bean()));
        // Malformed JSON surfaces as SerializeException, not as the underlying Jackson exception.
        assertThrows(SerializeException.class, () -> serializer.deserialize("{kept"));
    }
}
