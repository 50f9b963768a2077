/*
 * Checks ControlProtocol's text rendering of control messages and its encoding of property values,
 * without a session. Payloads are written with DataOutputStream lambdas into byte arrays. They are
 * then read back either by messageToString, which turns a command and payload into a description,
 * or by decodePropertyValue. Each test therefore states the exact wire form it expects.
 */
package com.dormelio.jinx;

import static com.dormelio.jinx.ControlProtocol.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.util.Date;
import org.junit.jupiter.api.Test;

class ControlProtocolTest {

    /**
     * Lets a lambda write a payload while throwing IOException, which a plain Consumer could not
     * do.
     */
    interface Wire { void write(DataOutputStream out) throws IOException; }

    private static byte[] bytes(Wire w) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        w.write(new DataOutputStream(b));
        return b.toByteArray();
    }

    private static DataInputStream in(byte... b) {
        return new DataInputStream(new ByteArrayInputStream(b));
    }

    /**
     * Writes the payload with w and describes it as a message of command cmd.
     */
    private static String show(byte cmd, Wire w) throws IOException {
        return new ControlProtocol().messageToString(cmd, in(bytes(w)));
    }

    /**
     * Encodes v and decodes the bytes straight back, so equality shows that both directions agree.
     */
    private static Serializable roundTrip(Serializable v) throws Exception {
        return decodePropertyValue(in(bytes(o -> encodePropertyValue(o, v))));
    }

    @Test
    void describesControlMessages() throws IOException {
        assertEquals("DefineChannel - chat=5",
            show(DEFINE_CHANNEL, o -> { o.writeUTF("chat"); o.writeByte(5); }));
        // The payload is a channel byte, a member count as a short, then one short address per
        // member. Every address but the last is followed by ", ", and the last by a single space.
        assertEquals("JoinChannel - 3 members on channel 2: 5, 6, 7 ", show(JOIN_CHANNEL, o -> {
            o.writeByte(2); o.writeShort(3); o.writeShort(5); o.writeShort(6); o.writeShort(7); }));
        // The payload is a member count as an int, then name, display name, address and group. It
        // is shown as Display[name]=address(group).
        assertEquals("AddMember\n   Ann[ann]=4(1)", show(ADD_MEMBER, o -> {
            o.writeInt(1); o.writeUTF("ann"); o.writeUTF("Ann"); o.writeShort(4); o.writeShort(1); }));
        // a client entry carries an address, a global one does not
        assertEquals("SetProperties\n   client(3,4)=hi\n   global(2)=7", show(SET_PROPERTIES, o -> {
            o.writeShort(3); o.writeByte(CLIENT_SCOPE); o.writeShort(4); new PropertyValue("hi").encode(o);
            o.writeShort(2); o.writeByte(GLOBAL_SCOPE); new PropertyValue(7).encode(o);
            // An id of 0 ends the list of entries.
            o.writeShort(0); }));
    }

    @Test
    void unknownAndTruncatedMessages() throws IOException {
        assertEquals("[ unknown control command - 127 ]", new ControlProtocol().commandToString((byte) 127));
        assertEquals("[ unknown control command - 127 ]", show((byte) 127, o -> o.writeInt(1)));
        // The count promises three addresses but only two follow. The EOFException is caught, and
        // its note is appended to the text already decoded.
        assertEquals("JoinChannel - 3 members on channel 2: 5, 6, "
            + "  [ exception java.io.EOFException while decoding packet ]", show(JOIN_CHANNEL, o -> {
            o.writeByte(2); o.writeShort(3); o.writeShort(5); o.writeShort(6); }));
    }

    @Test
    void propertyValuesRoundTrip() throws Exception {
        assertEquals("h\u00e9llo", roundTrip("h\u00e9llo"));
        // The short keeps its type through the round trip rather than coming back as an Integer.
        assertEquals(Short.valueOf((short) -3), roundTrip((short) -3));
        assertArrayEquals(new int[] {7, -9}, (int[]) roundTrip(new int[] {7, -9}));
        assertArrayEquals(new String[] {"a", ""}, (String[]) roundTrip(new String[] {"a", ""}));
        // the documented wire form: type byte, then the payload
        assertArrayEquals(new byte[] {SHORT_PROP, 0, 5}, bytes(o -> encodePropertyValue(o, (short) 5)));
    }

    @Test
    void validatesOnlyWrappersStringsAndTheirArrays() {
        // Boxed numbers, primitive arrays and String arrays pass. Arrays of boxed numbers or of
        // Object fail, as does null.
        assertTrue(validatePropertyValue(3L));
        assertTrue(validatePropertyValue(new char[0]));
        assertTrue(validatePropertyValue(new String[0]));
        assertFalse(validatePropertyValue(new Integer[] {1}));
        assertFalse(validatePropertyValue(new Object[0]));
        assertFalse(validatePropertyValue(null));
    }

    @Test
    void rejectsBadValuesAndCodings() throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        assertThrows(IllegalArgumentException.class, () -> encodePropertyValue(out, new Date()));
        assertThrows(IllegalArgumentException.class, () -> encodePropertyValue(out, new Object[] {"x"}));
        // Nothing was written, so a rejected value leaves the stream without even a type byte.
        assertEquals(0, b.size());

        assertThrows(JinxException.class, () -> decodePropertyValue(in((byte) 99)));
        // array of one element of type 99, then an array of length -1
        assertThrows(JinxException.class, () -> decodePropertyValue(in(new byte[] {ARRAY_PROP, 0, 0, 0, 1, 99, 0})));
        // Four bytes of -1 read as an int length of -1, which is refused.
        assertThrows(JinxException.class, () -> decodePropertyValue(in(new byte[] {ARRAY_PROP, -1, -1, -1, -1, INTEGER_PROP})));
    }
}
