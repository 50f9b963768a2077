package com.dormelio.jinx;

/**
 * Controls the state of a {@link Channel} as the server reports changes.
 */

public interface ChannelController
{
    /**
     * Brings the channel up.
     *
     * @param addr   The local address on the channel.
     * @param id     The channel id assigned by the server.
     */
    void chnlUp(short addr, byte id);

    /**
     * Takes the channel down.
     */
    void chnlDown();

    /**
     * Aborts the channel.
     */
    void chnlAbort();

    /**
     * Reports that a participant joined the channel.
     *
     * @param addr   The address of the participant.
     */
    void chnlJoin(short addr);

    /**
     * Reports that a participant left the channel.
     *
     * @param addr   The address of the participant.
     */
    void chnlLeave(short addr);
}
