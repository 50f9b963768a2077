package com.dormelio.jinx;

import java.util.EventObject;

/**
 * Reports that a participant joined or left a {@link Channel}.
 */

public class ParticipantEvent
    extends EventObject
{
    private static final long serialVersionUID = 1L;

    /** The channel. */
    private Channel channel;

    /** The address of the participant. */
    private short addr;

    /**
     * Creates a participant event.
     *
     * @param source    The event source.
     * @param channel   The channel.
     * @param addr      The address of the participant.
     */
    public ParticipantEvent(Object source, Channel channel, short addr)
    {
        super(source);
        this.channel = channel;
        this.addr = addr;
    }

    /**
     * Returns the channel.
     *
     * @return   The channel.
     */
    public Channel getChannel()
    {
        return channel;
    }

    /**
     * Returns the address of the participant.
     *
     * @return   The address.
     */
    public short getAddress()
    {
        return addr;
    }
}
