package com.dormelio.jinx;

import com.dormelio.util.ObjectPool;
import com.dormelio.util.PooledObject;

import java.io.DataInputStream;

/**
 * A pooled unit of channel data. A caller sends data by filling a
 * {@link ProtocolBuffer}, passing it here with a source address of -32767
 * and handing the event to {@link Channel#onChannelData}; a
 * {@link ChannelDataListener} receives the data of other members in one.
 */

public class ChannelDataEvent
    extends PooledObject
{
    private static ObjectPool pool = ObjectPool.getInstance(ChannelDataEvent.class);

    private Object         source  = null;
    private short          to      = -32767;
    private short          from    = -32767;
    private short          grp     = -32767;
    private String         channel = null;
    private byte           pri     = 0;
    private byte           cmd     = 0;
    private ProtocolBuffer buf     = null;

    /**
     * Gets an event from the pool.
     * 
     * @param src      The source object.
     * @param to       The destination address.
     * @param from     The sender's address, -32767 for the channel's own.
     * @param grp      The group ID, -32767 for the connection's group.
     * @param channel  The channel name.
     * @param pri      The priority.
     * @param cmd      The command.
     * @param buf      The data, owned by the event from now on.
     * @return The event.
     */

    public static ChannelDataEvent getInstance(Object src,
                                               short to,
                                               short from,
                                               short grp,
                                               String channel,
                                               byte pri,
                                               byte cmd,
                                               ProtocolBuffer buf)
    {
        ChannelDataEvent e = (ChannelDataEvent)pool.alloc();
        e.source = src;
        e.to = to;
        e.from = from;
        e.grp = grp;
        e.channel = channel;
        e.pri = pri;
        e.cmd = cmd;
        e.buf = buf;
        return e;
    }

    /**
     * Disposes the data, if the event still owns it.
     */
    @Override
    public void poCleanup()
    {
        if (buf != null)
            buf.dispose();
        buf = null;
        source = null;
        channel = null;
    }

    public short getSourceAddress()
    {
        return from;
    }

    public short getDestinationAddress()
    {
        return to;
    }

    /**
     * Returns the group ID of this event.
     * 
     * @param dft   The value returned when no group is set (-32767).
     * @return The group ID.
     */

    public short getGroupID(short dft)
    {
        return grp == -32767 ? dft : grp;
    }

    public byte getCommand()
    {
        return cmd;
    }

    /**
     * Returns a stream reading the data from its start.
     * 
     * @return The data stream.
     */

    public DataInputStream read()
    {
        return buf.read();
    }

    /**
     * Returns the number of data bytes.
     * 
     * @return The data size.
     */

    public int size()
    {
        return buf.getSize();
    }

    /**
     * Hands the data buffer over to the caller; the event no longer owns it.
     * 
     * @return The data buffer.
     */

    public ProtocolBuffer removeBuffer()
    {
        ProtocolBuffer b = buf;
        buf = null;
        return b;
    }

    /**
     * Copies this event and its data into a new event from the pool.
     * 
     * @return The copy.
     */
    @Override
    public Object clone()
    {
        return getInstance(source, to, from, grp, channel, pri, cmd,
                           (ProtocolBuffer)buf.clone());
    }
}
