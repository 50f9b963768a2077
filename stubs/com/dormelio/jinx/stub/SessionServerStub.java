/*
 * STAND-IN: a plain session server, which is not part of this library and
 * cannot be had here. It routes packets between TransceiverStub members in
 * one process and answers the control requests that the library sends, in
 * the formats of ControlProtocol; it is compiled for the tests and the
 * example only, never into the library. Calls are made from one thread at a
 * time.
 */
package com.dormelio.jinx.stub;

import com.dormelio.jinx.ControlProtocol;
import com.dormelio.jinx.MessageEvent;
import com.dormelio.jinx.MessageListener;
import com.dormelio.jinx.NetworkConnector;
import com.dormelio.jinx.PacketEvent;
import com.dormelio.jinx.PropertyValue;
import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.jinx.TransmitStatusEvent;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TooManyListenersException;

/**
 * The server side of a session.  Its own side is a {@link NetworkConnector} at
 * address 0 listening on control channel 0, so that control messages are
 * written and read by the library's own code.
 */

public class SessionServerStub
    implements MessageListener
{
    /** Writes the payload of a control message. */
    private interface Payload
    {
        void write(DataOutputStream str) throws IOException;
    }

    private NetworkConnector                connector  = new NetworkConnector();
    private TransceiverStub                 own        = new TransceiverStub(this, "server", "");
    private long                            start      = System.currentTimeMillis();
    private short                           nextAddress = 1;
    private Map<Short, TransceiverStub>     members    = new LinkedHashMap<Short, TransceiverStub>();
    private Map<Short, String>              groups     = new LinkedHashMap<Short, String>();
    private Set<Short>                      transients = new HashSet<Short>();
    private List<Payload>                   defs       = new ArrayList<Payload>();
    private short[]                         propIDs    = new short[3];
    private Map<String, Byte>               channels   = new LinkedHashMap<String, Byte>();
    private Map<Byte, Set<Short>>           up         = new HashMap<Byte, Set<Short>>();
    private Map<Byte, Set<Short>>           watchers   = new HashMap<Byte, Set<Short>>();
    private Set<Short>                      channelWatchers = new HashSet<Short>();

    /**
     * Starts a server with the default group 0.
     */

    public SessionServerStub()
    {
        connector.setTransceiver(own);
        try
        {
            connector.addMessageListener((byte)0, this);
        }
        catch (TooManyListenersException ex)
        {
            throw new IllegalStateException(ex);
        }
        own.connected((short)0);
        groups.put((short)0, "lobby");
    }

//   -------------- Membership --------------

    /**
     * Gives a new member its address and sends it the session time, the
     * groups, the property definitions and the member list; the others are
     * told of the new member.
     */

    void connect(TransceiverStub t)
    {
        short addr = nextAddress++;
        members.put(addr, t);
        t.connected(addr);
        send(addr, ControlProtocol.SESSION_TIME, str -> {
            str.writeLong(start);
            str.writeLong(System.currentTimeMillis() - start);
        });
        send(addr, ControlProtocol.CREATE_GROUP, str -> {
            str.writeShort(groups.size());
            for (Map.Entry<Short, String> g : groups.entrySet())
                writeGroup(str, g.getKey(), g.getValue(), transients.contains(g.getKey()));
        });
        send(addr, ControlProtocol.DEFINE_PROPERTIES, str -> {
            for (Payload def : defs)
                def.write(str);
            str.writeShort(0);
        });
        send(addr, ControlProtocol.ADD_MEMBER, str -> {
            str.writeInt(members.size());
            for (TransceiverStub m : members.values())
                writeMember(str, m);
        });
        for (short other : new ArrayList<Short>(members.keySet()))
            if (other != addr)
                send(other, ControlProtocol.ADD_MEMBER, str -> {
                    str.writeInt(1);
                    writeMember(str, t);
                });
    }

    /**
     * Removes a member; the others get REMOVE_MEMBER.
     */

    void disconnect(TransceiverStub t)
    {
        short addr = t.getAddress();
        if (members.remove(addr) == null)
            return;
        send((short)-1, ControlProtocol.REMOVE_MEMBER, str -> str.writeShort(addr));
    }

    private static void writeMember(DataOutputStream str, TransceiverStub m)
        throws IOException
    {
        str.writeUTF(m.getName());
        str.writeUTF(m.getDisplayName());
        str.writeShort(m.getAddress());
        str.writeShort(m.getGroup());
    }

    private static void writeGroup(DataOutputStream str, short id, String name, boolean temp)
        throws IOException
    {
        str.writeShort(id);
        str.writeUTF(name);
        str.writeBoolean(temp);
    }

//   -------------- What only a server starts --------------

    /**
     * Defines a shared property for every member.
     * 
     * @param scope   ControlProtocol.CLIENT_SCOPE, GLOBAL_SCOPE or GROUP_SCOPE.
     * @param name    The property name.
     * @param value   Its value.
     */

    public void defineProperty(byte scope, String name, Serializable value)
    {
        short id = ++propIDs[scope];
        Payload def = str -> {
            str.writeShort(id);
            str.writeUTF(name);
            str.writeByte(scope);
            new PropertyValue(value).encode(str);
        };
        defs.add(def);
        send((short)-1, ControlProtocol.DEFINE_PROPERTIES, str -> {
            def.write(str);
            str.writeShort(0);
        });
    }

    public void createGroup(short id, String name, boolean temp)
    {
        groups.put(id, name);
        if (temp)
            transients.add(id);
        send((short)-1, ControlProtocol.CREATE_GROUP, str -> {
            str.writeShort(1);
            writeGroup(str, id, name, temp);
        });
    }

    public void deleteGroup(short id)
    {
        groups.remove(id);
        send((short)-1, ControlProtocol.DELETE_GROUP, str -> {
            str.writeShort(1);
            str.writeShort(id);
        });
    }

    public void renameGroup(short id, String name)
    {
        groups.put(id, name);
        send((short)-1, ControlProtocol.RENAME_GROUP, str -> {
            str.writeShort(id);
            str.writeUTF(name);
        });
    }

    /**
     * Moves members into a group.
     */

    public void joinGroup(short grp, short... addrs)
    {
        send((short)-1, ControlProtocol.JOIN_GROUP, str -> {
            str.writeShort(grp);
            str.writeShort(addrs.length);
            for (short a : addrs)
                str.writeShort(a);
        });
    }

    /**
     * Aborts a member's channel.
     */

    public void abortChannel(short addr, String name)
    {
        send(addr, ControlProtocol.ABORT_CHANNEL, str -> str.writeUTF(name));
    }

//   -------------- Control requests --------------

    public void onMessage(MessageEvent msg)
    {
        short from = msg.getSourceAddress();
        DataInputStream str = msg.read();
        try
        {
            switch (msg.getCommand())
            {
                case ControlProtocol.REQUEST_CHANNEL:
                {
                    String name = str.readUTF();
                    boolean isNew = !channels.containsKey(name);
                    if (isNew)
                        channels.put(name, (byte)(channels.size() + 1));
                    byte id = channels.get(name);
                    send(from, ControlProtocol.DEFINE_CHANNEL, out -> {
                        out.writeUTF(name);
                        out.writeByte(id);
                    });
                    if (isNew)
                        for (short w : new ArrayList<Short>(channelWatchers))
                            send(w, ControlProtocol.NEW_CHANNEL, out -> {
                                out.writeByte(1);
                                out.writeUTF(name);
                            });
                    break;
                }
                case ControlProtocol.CHANNEL_UP:
                case ControlProtocol.RELEASE_CHANNEL:
                {
                    byte id = str.readByte();
                    boolean join = msg.getCommand() == ControlProtocol.CHANNEL_UP;
                    if (join)
                        set(up, id).add(from);
                    else
                        set(up, id).remove(from);
                    for (short w : new ArrayList<Short>(set(watchers, id)))
                        send(w, join ? ControlProtocol.JOIN_CHANNEL : ControlProtocol.LEAVE_CHANNEL,
                             out -> writeAddresses(out, id, List.of(from)));
                    break;
                }
                case ControlProtocol.WATCH_CHANNEL:
                {
                    byte id = str.readByte();
                    if (str.readBoolean())
                    {
                        set(watchers, id).add(from);
                        List<Short> current = new ArrayList<Short>(set(up, id));
                        send(from, ControlProtocol.JOIN_CHANNEL, out -> writeAddresses(out, id, current));
                    }
                    else
                        set(watchers, id).remove(from);
                    break;
                }
                case ControlProtocol.WATCH_CHANNELS:
                    if (str.readBoolean())
                    {
                        channelWatchers.add(from);
                        List<String> names = new ArrayList<String>(channels.keySet());
                        send(from, ControlProtocol.NEW_CHANNEL, out -> {
                            out.writeByte(names.size());
                            for (String n : names)
                                out.writeUTF(n);
                        });
                    }
                    else
                        channelWatchers.remove(from);
                    break;
                case ControlProtocol.SET_PROPERTIES:
                    // Relayed unchanged to every member, as from the server.
                    post((short)-1, ControlProtocol.SET_PROPERTIES,
                         (ProtocolBuffer)msg.getContent().clone());
                    break;
            }
        }
        catch (IOException ex)
        {
            throw new UncheckedIOException(ex);
        }
    }

    public void onTransmitStatus(TransmitStatusEvent event)
    {
    }

    private static Set<Short> set(Map<Byte, Set<Short>> map, byte id)
    {
        return map.computeIfAbsent(id, k -> new HashSet<Short>());
    }

    private static void writeAddresses(DataOutputStream str, byte id, List<Short> addrs)
        throws IOException
    {
        str.writeByte(id);
        str.writeShort(addrs.size());
        for (short a : addrs)
            str.writeShort(a);
    }

    private void send(short to, byte cmd, Payload payload)
    {
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream str = buf.addPayload();
        try
        {
            payload.write(str);
            str.close();
        }
        catch (IOException ex)
        {
            throw new UncheckedIOException(ex);
        }
        post(to, cmd, buf);
    }

    private void post(short to, byte cmd, ProtocolBuffer buf)
    {
        connector.onMessage(MessageEvent.getInstance
            (this, (short)0, to, (short)0, ControlProtocol.PRIORITY, (byte)0, cmd, buf));
    }

//   -------------- Routing --------------

    /**
     * Routes a packet by its destination: 0 the server itself, n one member,
     * -1 all members, -2 all but the sender.
     */

    void route(PacketEvent packet)
    {
        short to = packet.getDestinationAddress();
        List<TransceiverStub> targets = new ArrayList<TransceiverStub>();
        if (to == 0)
            targets.add(own);
        else if (to >= 0)
        {
            if (members.containsKey(to))
                targets.add(members.get(to));
        }
        else
            for (Map.Entry<Short, TransceiverStub> m : members.entrySet())
                if (to == -1 || m.getKey() != packet.getSourceAddress())
                    targets.add(m.getValue());
        for (TransceiverStub t : targets)
            t.deliver(TransceiverStub.copy(packet));
        packet.dispose();
    }

    /**
     * Routes a transmit status: one not yet complete to its destination, a
     * complete one back to its source.
     */

    void routeStatus(TransmitStatusEvent event)
    {
        short addr = event.isTransmitComplete() ? event.getSourceAddress()
                                                : event.getDestinationAddress();
        TransceiverStub t = addr == 0 ? own : members.get(addr);
        if (t != null)
            t.deliverStatus(event);
    }
}
