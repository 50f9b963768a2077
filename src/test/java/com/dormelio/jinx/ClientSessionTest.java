/*
 * Drives Client sessions against an in-process SessionServerStub through the join helpers of
 * SessionFixture. It checks what a member's ClientList, channels and listeners show after the
 * server's control messages arrive. Each test builds its members in order and lets the server
 * define properties, change groups or drop a member. It then asserts straight after each call,
 * with no waiting.
 */
package com.dormelio.jinx;

import static org.junit.jupiter.api.Assertions.*;

import com.dormelio.jinx.stub.TransceiverStub;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ClientSessionTest extends SessionFixture
{
    @Test
    void connectAndDisconnectReachListenersAndClearTheSession() throws Exception
    {
        // Built by hand rather than with join(), so that the connection listener is in place
        // before tx.connect() and can hear the connect.
        Client a = new Client();
        NetworkConnector nc = new NetworkConnector();
        a.setConnector(nc);
        List<Byte> actions = new ArrayList<Byte>();
        a.addConnectionListener(e -> actions.add(e.getAction()));
        TransceiverStub tx = new TransceiverStub(server, "a", "A");
        nc.setTransceiver(tx);
        tx.connect();
        Client b = join("b");
        List<Integer> chnl = new ArrayList<Integer>();
        // Acquired after connecting. Its listener records each action number the channel reports,
        // and is expected to hold 1 and then 2 by the end.
        Channel c = a.acquireChannel("chat", (byte)2, e -> chnl.add(e.getAction()), null);
        server.defineProperty(ControlProtocol.GLOBAL_SCOPE, "topic", "news");
        server.createGroup((short)5, "team", false);
        server.joinGroup((short)5, a.getAddress());
        // Kept before disconnecting, so that b's list can be checked for a's old address
        // afterwards.
        short addrA = a.getAddress();
        assertTrue(a.isConnected());
        assertEquals(5, a.getGroupID());

        // Disconnecting a's own connector is expected to clear everything the session gave it:
        // members, global properties, group and channels.
        nc.disconnect();

        // Exactly two actions are heard across the connect and the disconnect: 2 first, then 3.
        assertEquals(List.of((byte)2, (byte)3), actions);
        assertFalse(a.isConnected());
        assertFalse(c.isUp());
        assertEquals(List.of(1, 2), chnl);
        assertNull(a.getClientList().get(b.getAddress()));
        assertNull(a.getClientList().getProperty("topic"));
        assertEquals(0, a.getGroupID());
        // b is still connected, and is expected to have dropped a's entry as well.
        assertNull(b.getClientList().get(addrA));
    }

    @Test
    void membersAreAddedAndRemovedAndOurOwnEntryActivatesChannels() throws Exception
    {
        Client a = new Client();
        NetworkConnector nc = new NetworkConnector();
        a.setConnector(nc);
        // Acquired before any transceiver is set, the channel exists but is not up. It is checked
        // again once a has connected and others have joined.
        Channel early = a.acquireChannel("chat", (byte)2, null, null);
        assertFalse(early.isUp());
        TransceiverStub tx = new TransceiverStub(server, "a", "A");
        nc.setTransceiver(tx);
        tx.connect();
        // An empty display name makes a member count as not visible. h stays in the list and in
        // the group, but not in the visible count.
        Client hidden = join("h", "", new NetworkConnector());
        Client b = join("b");

        assertTrue(early.isUp());
        ClientList list = a.getClientList();
        ClientInfo h = list.get(hidden.getAddress());
        assertEquals("h", h.getName());
        assertEquals("", h.getDisplayName());
        assertFalse(h.isVisible());
        assertEquals("B", list.get(b.getAddress()).getDisplayName());
        assertTrue(list.get(b.getAddress()).isVisible());
        ClientGroup lobby = list.getClientGroup((short)0);
        // The lobby, group 0, holds a, h and b, but only a and b are visible.
        assertEquals(3, lobby.size());
        assertEquals(2, lobby.getVisibleSize());

        // Uses b's connector field directly. b leaving removes one member, and one visible member,
        // from a's view.
        b.connector.disconnect();

        assertNull(list.get(b.getAddress()));
        assertEquals(2, lobby.size());
        assertEquals(1, lobby.getVisibleSize());
    }

    @Test
    void groupsAreCreatedJoinedRenamedAndDeleted()
    {
        Client a = join("a");
        // b has an empty display name, so it is the member left out of the visible count below.
        Client b = join("b", "", new NetworkConnector());
        server.createGroup((short)5, "team", false);
        server.createGroup((short)6, "temp", true);

        // Both members move in one JOIN_GROUP. The group is then renamed and the transient group 6
        // is removed, all as seen from b's list.
        server.joinGroup((short)5, a.getAddress(), b.getAddress());
        server.renameGroup((short)5, "crew");
        server.deleteGroup((short)6);

        ClientList list = b.getClientList();
        ClientGroup team = list.getClientGroup((short)5);
        assertEquals("crew", team.getName());
        assertEquals(2, team.size());
        assertEquals(1, team.getVisibleSize());
        // Nobody is left in the lobby once both members have moved to group 5.
        assertEquals(0, list.getClientGroup((short)0).size());
        assertEquals(5, list.get(a.getAddress()).getGroupID());
        assertEquals(5, a.getGroupID());
        assertEquals(5, b.getGroupID());
        assertNull(list.getClientGroup((short)6));
        // A member who joins later is given the group the server knows.
        assertEquals(5, join("c").getClientList().get(a.getAddress()).getGroupID());
    }

    @Test
    void sessionTimeIsTakenFromTheServer() throws Exception
    {
        // The server was created with the fixture before this method ran. Sleeping 200 ms
        // therefore puts its start at least 200 ms before joinedAt.
        Thread.sleep(200);
        long joinedAt = System.currentTimeMillis();
        Client a = join("a");
        long now = System.currentTimeMillis();

        // The session started when the server did, before this client connected.
        assertTrue(a.sessionTimeBase <= joinedAt - 200, "session start " + (a.sessionTimeBase - joinedAt));
        // The session time goes on from the server's offset: start + offset + time connected.
        assertTrue(Math.abs(a.getSessionTime() - now) < 100, "session time " + (a.getSessionTime() - now));
    }

    @Test
    void anUnknownControlCommandIsLoggedAndIgnored()
    {
        Client a = join("a");
        // Source address 0, the server, with command 0x7f.
        a.onMessage(MessageEvent.getInstance(this, (short)0, a.getAddress(), (short)0, (byte)1,
                                             (byte)0, (byte)0x7f, ProtocolBuffer.getInstance()));
        // Only the server's control messages count; one from a member is dropped silently.
        a.onMessage(MessageEvent.getInstance(this, (short)2, a.getAddress(), (short)0, (byte)1,
                                             (byte)0, (byte)0x7e, ProtocolBuffer.getInstance()));

        // 0x7f is 127 in decimal. The member's 0x7e never reaches the log, and the client stays
        // connected.
        assertTrue(logged("Unhandled control message command '127'"));
        assertFalse(logged("'126'"));
        assertTrue(a.isConnected());
    }
}
