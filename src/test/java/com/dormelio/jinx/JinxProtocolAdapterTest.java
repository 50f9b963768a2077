/*
 * Checks what a JinxProtocolAdapter subclass exposes after defining channels and properties in its
 * constructor. That is the channels in order with their priorities, the property list with a
 * version property first, and a DefaultProtocolResponder. A second test shows that a subclass
 * without its own version takes its parent's. It also shows that an adapter defining nothing has
 * neither a version nor properties.
 */
package com.dormelio.jinx;

import static org.junit.jupiter.api.Assertions.*;

import java.beans.PropertyChangeEvent;
import java.util.List;
import org.junit.jupiter.api.Test;

class JinxProtocolAdapterTest {

    static class ChatProtocol extends JinxProtocolAdapter {
        ChatProtocol() {
            defineChannel("chat", (byte) 3);
            defineChannel("chat.files", (byte) 5);
            defineProperty("chat.topic", ControlProtocol.GLOBAL_SCOPE, "none");
            defineProperty("chat.max", ControlProtocol.CLIENT_SCOPE, 10);
        }
    }

    /** Has no version resource of its own. */
    static class ChatProtocol2 extends ChatProtocol {
    }

    /**
     * The version property name is built from ChatProtocol's class name. ChatProtocol2 is expected
     * to report this same name.
     */
    private static final String VER_PROP = "_protocol." + ChatProtocol.class.getName() + "Ver";

    @Test
    void chatProtocolDefinitions() {
        ChatProtocol p = new ChatProtocol();
        List<JinxProtocolChnl> chans = p.getChannels();
        assertEquals(List.of("chat", "chat.files"), chans.stream().map(JinxProtocolChnl::getName).toList());
        assertEquals(List.of((byte) 3, (byte) 5), chans.stream().map(JinxProtocolChnl::getPriority).toList());

        assertEquals("2.1", p.getProtocolVersion());
        List<JinxProtocolProp> props = p.getProperties();
        // The version property comes ahead of the two defined in the constructor, and those keep
        // their order.
        assertEquals(List.of(VER_PROP, "chat.topic", "chat.max"),
            props.stream().map(JinxProtocolProp::getName).toList());
        JinxProtocolProp ver = props.get(0);
        assertEquals(new PropertyValue("2.1"), ver.getDefaultValue());
        // The version property's controller refuses a change from 2.1 to 9 in global scope.
        assertFalse(ver.getAccessController().propertyChangeAllowed(
            ControlProtocol.GLOBAL_SCOPE, new PropertyChangeEvent(p, VER_PROP, "2.1", "9")));

        JinxProtocolProp max = p.getProperty("chat.max");
        assertEquals(ControlProtocol.CLIENT_SCOPE, max.getScope());
        assertEquals(new PropertyValue(10), max.getDefaultValue());
        assertNull(p.getProperty("chat.none"));

        assertInstanceOf(DefaultProtocolResponder.class, p.getResponder());
    }

    @Test
    void versionComesFromNearestClassWithResource() {
        ChatProtocol2 sub = new ChatProtocol2();
        assertEquals("2.1", sub.getProtocolVersion());
        assertEquals(VER_PROP, sub.getVersionProperty());

        // An adapter that defines nothing gets no version, so not even a version property is
        // listed.
        JinxProtocolAdapter plain = new JinxProtocolAdapter() { };
        assertNull(plain.getProtocolVersion());
        assertTrue(plain.getProperties().isEmpty());
    }
}
