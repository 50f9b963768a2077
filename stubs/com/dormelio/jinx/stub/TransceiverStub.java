/*
 * STAND-IN: the transport of a session server, which is not part of this
 * library and cannot be had here. It carries packets between the members of
 * a SessionServerStub in one process; it is compiled for the tests and the
 * example only, never into the library.
 */
package com.dormelio.jinx.stub;

import com.dormelio.jinx.PacketEvent;
import com.dormelio.jinx.PacketListener;
import com.dormelio.jinx.ProtocolBuffer;
import com.dormelio.jinx.Transceiver;
import com.dormelio.jinx.TransceiverEvent;
import com.dormelio.jinx.TransceiverListener;
import com.dormelio.jinx.TransmitStatusEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.TooManyListenersException;

/**
 * A transceiver attached to a {@link SessionServerStub}.  It gets its address
 * from the server when it connects, and delivers the connect (2) and
 * disconnect (3) {@link TransceiverEvent}s to its listeners.
 */

public class TransceiverStub
    implements Transceiver
{
    private SessionServerStub         server;
    private String                    name;
    private String                    display;
    private short                     address  = -32767;
    private short                     group    = 0;
    private boolean                   enabled  = false;
    private PacketListener            pListener = null;
    private List<TransceiverListener> tListeners = new ArrayList<TransceiverListener>();

    /**
     * Creates a transceiver for a member.
     * 
     * @param server    The server it connects to.
     * @param name      The member's name.
     * @param display   The member's display name, empty for a hidden member.
     */

    public TransceiverStub(SessionServerStub server, String name, String display)
    {
        this.server = server;
        this.name = name;
        this.display = display;
    }

    /**
     * Connects to the server, which then welcomes the new member.
     */

    public void connect()
    {
        server.connect(this);
    }

    /**
     * Takes the address given by the server and reports the connect.
     */

    void connected(short addr)
    {
        address = addr;
        enabled = true;
        fire((byte)2, (byte)3, (byte)0);
    }

    public void disconnect(byte why)
    {
        server.disconnect(this);
        enabled = false;
        fire((byte)3, (byte)2, why);
    }

    private void fire(byte action, byte prev, byte why)
    {
        TransceiverEvent e = new TransceiverEvent(this, action, prev, why);
        for (TransceiverListener l : new ArrayList<TransceiverListener>(tListeners))
            l.transceiverStatusChanged(e);
    }

    String getDisplayName()
    {
        return display;
    }

    public void addPacketListener(PacketListener lst)
        throws TooManyListenersException
    {
        if (pListener != null)
            throw new TooManyListenersException("Only one packet listener on a transceiver");
        pListener = lst;
    }

    public void removePacketListener(PacketListener lst)
    {
        if (pListener == lst)
            pListener = null;
    }

    public void addTransceiverListener(TransceiverListener lst)
    {
        tListeners.add(lst);
    }

    public void removeTransceiverListener(TransceiverListener lst)
    {
        tListeners.remove(lst);
    }

    public short getAddress()
    {
        return address;
    }

    public short getGroup()
    {
        return group;
    }

    public void setGroup(short grp)
    {
        group = grp;
    }

    public String getName()
    {
        return name;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public int getMaxXmitSpeed()
    {
        return -1;
    }

    /**
     * Transmits a packet: it is copied as a wire would carry it, disposed, and
     * the copy is routed by the server.
     */

    public void onPacket(PacketEvent packet)
    {
        PacketEvent copy = copy(packet);
        packet.dispose();
        if (enabled)
            server.route(copy);
        else
            copy.dispose();
    }

    public void onTransmitStatus(TransmitStatusEvent event)
    {
        if (enabled)
            server.routeStatus(event);
    }

    /**
     * Hands a received packet to the listener and disposes it.
     */

    void deliver(PacketEvent packet)
    {
        if (pListener != null)
            pListener.onPacket(packet);
        packet.dispose();
    }

    void deliverStatus(TransmitStatusEvent event)
    {
        if (pListener != null)
            pListener.onTransmitStatus(event);
    }

    static PacketEvent copy(PacketEvent p)
    {
        return PacketEvent.newInstance(p.getSource(),
                                       p.getSourceAddress(),
                                       p.getDestinationAddress(),
                                       p.getGroupID(),
                                       p.getPriority(),
                                       (ProtocolBuffer)p.getContent().clone());
    }
}
