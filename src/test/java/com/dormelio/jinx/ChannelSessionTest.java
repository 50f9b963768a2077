/*
 * Tests channels among clients joined through the fixture: acquiring, releasing and server aborts,
 * channel ids, delivery to one member, to all or to the others, Swing-thread delivery,
 * segmentation and reassembly, loss of a segment, participant and new-channel listeners,
 * completion notices and debug tracing. Each test builds its own clients and states the expected
 * events, in order, as a list.
 */
package com.dormelio.jinx;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

class ChannelSessionTest extends SessionFixture
{
    @Test
    void aChannelIsRequestedDefinedReleasedAndAborted() throws Exception
    {
        Client a = join("a");
        List<String> events = new ArrayList<String>();
        // Records the channel name followed by the action number; the expected list shows 1 when
        // the channel comes up, 2 on release and 3 on a server abort.
        ChannelListener cl = e -> events.add(e.getName() + e.getAction());

        // Ids follow the order of acquisition: chat gets 1 and news gets 2.
        Channel chat = a.acquireChannel("chat", (byte)2, cl, null);
        Channel news = a.acquireChannel("news", (byte)3, cl, null);
        assertTrue(chat.isUp());
        assertEquals(1, chat.getChannelID());
        assertEquals(2, news.getChannelID());
        assertSame(news, a.findChannel((short)2));
        assertThrows(JinxChannelException.class, () -> a.acquireChannel("chat", (byte)2, null, null));

        a.releaseChannel(chat);
        // The abort starts on the server, unlike the client-side release above, and is heard as
        // action 3.
        server.abortChannel(a.getAddress(), "news");

        assertEquals(List.of("chat1", "news1", "chat2", "news3"), events);
        assertFalse(chat.isUp());
        assertNull(a.findChannel("chat"));
        assertNull(a.findChannel("news"));
        // The same name can be acquired again, and gets the server's id for it.
        assertEquals(1, a.acquireChannel("chat", (byte)2, null, null).getChannelID());

        // A channel brought up with id 0 goes down like any other.
        events.clear();
        // The channel is built directly and brought up through its controller with id 0; after
        // chnlDown its id reads -1, as for a channel given a nonzero id.
        Channel zero = new Channel("zero", (byte)2, cl, null, a);
        zero.getController().chnlUp(a.getAddress(), (byte)0);
        zero.getController().chnlDown();
        assertEquals(List.of("zero1", "zero2"), events);
        assertEquals(-1, zero.getChannelID());
    }

    @Test
    void dataGoesToOneMemberToAllOrToTheOthers() throws Exception
    {
        List<String> got = new ArrayList<String>();
        Client a = join("a"), b = join("b"), c = join("c");
        Channel ca = a.acquireChannel("chat", (byte)2, null, e -> got.add("a<" + received(e)));
        b.acquireChannel("chat", (byte)2, null, e -> got.add("b<" + received(e)));
        c.acquireChannel("chat", (byte)2, null, e -> got.add("c<" + received(e)));

        // A real address sends to that member only, -1 sends to every member including the sender,
        // and -2 sends to every member but the sender.
        send(ca, b.getAddress(), Channel.URGENT_DATA, 7, "one");
        send(ca, -1, Channel.NORMAL_DATA, 8, "all");
        send(ca, -2, Channel.BULK_DATA, 9, "others");

        assertEquals(List.of("b<1:7:one", "a<1:8:all", "b<1:8:all", "c<1:8:all",
                             "b<1:9:others", "c<1:9:others"), got);
    }

    @Test
    void swingDeliveryRunsTheListenerOnTheEventThread() throws Exception
    {
        CompletableFuture<String> got = new CompletableFuture<String>();
        Client a = join("a"), b = join("b");
        Channel ca = a.acquireChannel("chat", (byte)2, null, null);
        Channel cb = b.acquireChannel("chat", (byte)2, null,
                                      e -> got.complete(SwingUtilities.isEventDispatchThread() + " " + received(e)));
        // Delivery is asynchronous here, so the listener completes a future and the test waits on
        // it for at most five seconds. The finally block turns Swing delivery off again even if
        // the wait fails.
        cb.setSwingDelivery(true);
        try
        {
            send(ca, -2, Channel.NORMAL_DATA, 3, "hi");
            assertEquals("true 1:3:hi", got.get(5, TimeUnit.SECONDS));
        }
        finally
        {
            cb.setSwingDelivery(false);
        }
    }

    @Test
    void largeMessagesAreSegmentedAndReassembled() throws Exception
    {
        List<byte[]> got = new ArrayList<byte[]>();
        Client a = join("a"), b = join("b");
        Channel ca = a.acquireChannel("bulk", (byte)2, null, null);
        b.acquireChannel("bulk", (byte)2, null, e -> got.add(bytes(e)));
        byte[] big = new byte[2000];
        // Multiplying by 7 gives a varying byte pattern, so a segment out of place or missing
        // would change the bytes compared below.
        for (int i = 0; i < big.length; i++)
            big[i] = (byte)(i * 7);

        // Sends sizes on either side of 500 and one much larger; each must come out whole and byte
        // for byte, in sending order.
        for (int n : new int[] { 499, 500, 2000 })
        {
            ProtocolBuffer buf = ProtocolBuffer.getInstance();
            buf.addPayload().write(big, 0, n);
            // The data is handed straight to the sending channel with destination -2, so only b
            // receives it.
            ca.onChannelData(ChannelDataEvent.getInstance(this, (short)-2, (short)-32767, (short)-32767,
                                                          "bulk", (byte)0, (byte)1, buf));
        }

        assertEquals(3, got.size());
        assertArrayEquals(Arrays.copyOf(big, 499), got.get(0));
        assertArrayEquals(Arrays.copyOf(big, 500), got.get(1));
        assertArrayEquals(big, got.get(2));
    }

    /**
     * Reads exactly size() bytes; the IOException is wrapped unchecked so the helper can be called
     * inside listener lambdas.
     */
    static byte[] bytes(ChannelDataEvent e)
    {
        byte[] b = new byte[e.size()];
        try
        {
            e.read().readFully(b);
        }
        catch (java.io.IOException ex)
        {
            throw new java.io.UncheckedIOException(ex);
        }
        return b;
    }

    /** A connector that loses the second packet it receives on a data channel. */
    static class LossyConnector extends NetworkConnector
    {
        /**
         * Counts only packets that are not at control priority.
         */
        int dataPackets = 0;

        protected void txOnPacket(PacketEvent packet)
        {
            // Control packets always pass, so joining and channel setup still work; only the
            // second data packet is dropped.
            if (packet.getPriority() != ControlProtocol.PRIORITY && ++dataPackets == 2)
                return;
            super.txOnPacket(packet);
        }
    }

    @Test
    void aBrokenSegmentSequenceIsDroppedAndLogged() throws Exception
    {
        List<Integer> got = new ArrayList<Integer>();
        Client a = join("a"), b = join("b", "B", new LossyConnector());
        Channel ca = a.acquireChannel("bulk", (byte)3, null, null);
        b.acquireChannel("bulk", (byte)3, null, e -> got.add(e.size()));

        // Dropping the second data packet breaks the segment sequence of the 1400-byte message.
        // ReassemblyData.merge throws JinxProtocolException when a segment does not follow the one
        // before, so that message is lost, the error is logged with a packet history, and only the
        // 1300-byte message arrives.
        for (int n : new int[] { 1400, 1300 })
        {
            ProtocolBuffer buf = ProtocolBuffer.getInstance();
            buf.addPayload().write(new byte[n]);
            ca.onChannelData(ChannelDataEvent.getInstance(this, (short)-2, (short)-32767, (short)-32767,
                                                          "bulk", (byte)0, (byte)1, buf));
        }

        assertEquals(List.of(1300), got);
        assertTrue(logged("JinxProtocolException"));
        assertTrue(logged("Packet history:"));
    }

    @Test
    void participantListenersHearWhoJoinsAndLeaves() throws Exception
    {
        List<String> heard = new ArrayList<String>();
        Client a = join("a"), b = join("b");
        Channel cb = b.acquireChannel("chat", (byte)2, null, null);
        // Registered before a joins; the expected list shows b first hears its own membership,
        // then a joining and a leaving.
        cb.addParticipantListener(new ParticipantListener()
        {
            public void joinChannel(ParticipantEvent e) { heard.add("+" + e.getAddress()); }
            public void leaveChannel(ParticipantEvent e) { heard.add("-" + e.getAddress()); }
        });

        Channel ca = a.acquireChannel("chat", (byte)2, null, null);
        a.releaseChannel(ca);

        assertEquals(List.of("+" + b.getAddress(), "+" + a.getAddress(), "-" + a.getAddress()), heard);
    }

    @Test
    void aCompletionNoticeComesBackWithItsContext() throws Exception
    {
        List<TransmitStatusEvent> got = new ArrayList<TransmitStatusEvent>();
        Client a = join("a"), b = join("b");
        Channel ca = a.acquireChannel("chat", (byte)2, null, null);
        b.acquireChannel("chat", (byte)2, null, null);
        ca.addTransmitStatusListener(got::add);

        // Expects one event per request, in request order and carrying its context; the second
        // event is already complete and addressed to b.
        ca.requestCompletionNotify(b.getAddress(), "first");
        ca.requestCompletionNotify(b.getAddress(), "second");

        assertEquals(2, got.size());
        assertEquals("first", got.get(0).getContext());
        assertEquals("second", got.get(1).getContext());
        assertTrue(got.get(1).isTransmitComplete());
        assertEquals(b.getAddress(), got.get(1).getDestinationAddress());
    }

    @Test
    void newChannelListenersHearTheNamesOfNewChannels() throws Exception
    {
        List<String> names = new ArrayList<String>();
        Client a = join("a"), b = join("b");
        b.acquireChannel("chat", (byte)2, null, null);
        ChannelListener l = e -> names.add(e.getName());

        // a hears new channels only between add and remove. The expected list shows chat reported
        // once, even though a acquires chat later. It also shows news reported when b acquires it,
        // and sports, acquired after the removal, not heard.
        a.addNewChannelListener(l);
        b.acquireChannel("news", (byte)2, null, null);
        a.acquireChannel("chat", (byte)2, null, null);
        a.removeNewChannelListener(l);
        b.acquireChannel("sports", (byte)2, null, null);

        assertEquals(List.of("chat", "news"), names);
    }

    @Test
    void aChannelTracesItsDataWhenItsDebugFlagIsOn() throws Exception
    {
        Client a = join("a"), b = join("b");
        Channel ca = a.acquireChannel("chat", (byte)2, null, null);
        b.acquireChannel("chat", (byte)2, null, e -> { });
        // Tracing follows a system property named "jinx.protocol." plus the channel name. System
        // properties are shared by the whole JVM, so it is cleared in finally, and the send with
        // cmd 5 after that must leave no trace.
        System.setProperty("jinx.protocol.chat", "true");
        try
        {
            send(ca, -2, Channel.NORMAL_DATA, 4, "traced");
        }
        finally
        {
            System.clearProperty("jinx.protocol.chat");
        }
        send(ca, -2, Channel.NORMAL_DATA, 5, "quiet");

        assertTrue(logged("xmit(2) -  to Others on chat: cmd=4,8 bytes"));
        assertTrue(logged("recv(2) - from 1 to Others on chat: cmd=4,8 bytes"));
        assertFalse(logged("cmd=5"));
    }
}
