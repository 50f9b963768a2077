/*
 * Checks DefaultProtocolResponder in a live session. Joining through a protocol's responder brings
 * up all of that protocol's channels on the client. Data sent through the responder reaches
 * another member, and leaving drops the channels. A responder built with one channel name instead
 * acquires only that channel. When the client already holds it, the responder logs the refusal
 * rather than throwing.
 */
package com.dormelio.jinx;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ResponderSessionTest extends SessionFixture
{
    static class ChatProtocol extends JinxProtocolAdapter
    {
        ChatProtocol()
        {
            defineChannel("chat", (byte)2);
            defineChannel("news", (byte)3);
        }
    }

    @Test
    void aResponderJoinsSendsOnAndLeavesItsChannels() throws Exception
    {
        Client a = join("a"), b = join("b");
        List<String> got = new ArrayList<String>();
        // b listens on chat and records each line as sender:command:text.
        b.acquireChannel("chat", (byte)2, null, e -> got.add(received(e)));
        ChatProtocol proto = new ChatProtocol();
        DefaultProtocolResponder r = (DefaultProtocolResponder)proto.getResponder();
        List<String> notes = new ArrayList<String>();
        r.addNotableEventListener(e -> notes.add(e.getCategory() + "=" + e.getData()));

        // Joining for chat also brings up news, the protocol's other channel.
        r.join(a, "chat");
        Channel chat = a.findChannel("chat");
        assertTrue(chat.isUp());
        assertTrue(a.findChannel("news").isUp());
        assertSame(proto, chat.getProtocol());
        assertSame(chat, r.getChannel());
        // Destination -2 reaches every member but the sender. b sees sender address 1, which a got
        // as the first member to connect.
        r.sendDataOnChannel("chat", line(-2, 6, "via responder"));
        // A channel name the protocol never defined is refused.
        assertThrows(IllegalArgumentException.class, () -> r.sendDataOnChannel("sports", line(-2, 6, "lost")));
        r.fireNotableEventListeners("sent", 1);
        // Leaving chat is expected to release both channels and remove them from the client.
        r.leave("chat");

        assertEquals(List.of("1:6:via responder"), got);
        assertEquals(List.of("sent=1"), notes);
        assertFalse(chat.isUp());
        assertNull(a.findChannel("chat"));
        assertNull(a.findChannel("news"));
    }

    @Test
    void aNamedChannelResponderAcquiresOnlyThatChannelAndLogsARefusal() throws Exception
    {
        Client a = join("a");
        // a already holds taken, so the responder named after it cannot get that channel.
        a.acquireChannel("taken", (byte)2, null, null);
        DefaultProtocolResponder solo = new DefaultProtocolResponder("solo");
        DefaultProtocolResponder taken = new DefaultProtocolResponder("taken");

        solo.join(a, null);
        taken.join(a, null);

        assertTrue(solo.getChannel().isUp());
        assertEquals(2, solo.getChannel().getPriority());
        // The refusal leaves the taken responder without a channel; the JinxChannelException only
        // reaches the log.
        assertNull(taken.getChannel());
        assertTrue(logged("JinxChannelException"));
    }
}
