package com.dormelio.jinx;

import java.util.EventObject;

/**
 * Reports the transmit status of data sent to a community member.  The
 * event starts out incomplete and is marked complete once the data has been
 * transmitted.
 */

public class TransmitStatusEvent
    extends EventObject
{
    private static final long serialVersionUID = 1L;

    /** The priority. */
    private byte pri;

    /** The source address. */
    private short from;

    /** The destination address. */
    private short to;

    /** The channel id. */
    private byte channel;

    /** The context object. */
    private Object context;

    /** True once the transmission is complete. */
    private volatile boolean complete = false;

    /**
     * Creates a transmit status event.
     *
     * @param source    The event source.
     * @param pri       The priority.
     * @param from      The source address.
     * @param to        The destination address.
     * @param channel   The channel id.
     * @param context   The context object, or null.
     */
    public TransmitStatusEvent(Object source, byte pri, short from, short to,
                               byte channel, Object context)
    {
        super(source);
        this.pri = pri;
        this.from = from;
        this.to = to;
        this.channel = channel;
        this.context = context;
    }

    /**
     * Returns the priority.
     *
     * @return   The priority.
     */
    public byte getPriority()
    {
        return pri;
    }

    /**
     * Returns the source address.
     *
     * @return   The source address.
     */
    public short getSourceAddress()
    {
        return from;
    }

    /**
     * Returns the destination address.
     *
     * @return   The destination address.
     */
    public short getDestinationAddress()
    {
        return to;
    }

    /**
     * Returns the channel id.
     *
     * @return   The channel id.
     */
    public byte getChannel()
    {
        return channel;
    }

    /**
     * Returns the context object given when completion notification was
     * requested.
     *
     * @return   The context, or null.
     */
    public Object getContext()
    {
        return context;
    }

    /**
     * Tells whether the transmission is complete.
     *
     * @return   True if complete, false at first.
     */
    public boolean isTransmitComplete()
    {
        return complete;
    }

    /**
     * Marks the transmission as complete.
     */
    public void setTransmitComplete()
    {
        complete = true;
    }
}
