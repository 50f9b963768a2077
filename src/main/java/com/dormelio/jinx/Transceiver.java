package com.dormelio.jinx;

import java.util.TooManyListenersException;

/**
 * A network transport that sends and receives Jinx packets.  The caller of
 * the library hands one in through {@link NetworkConnector#setTransceiver}.
 * Received packets and transmit statuses go to the packet listener, and
 * connects and disconnects go to the transceiver listeners.
 */

public interface Transceiver
{
    /**
     * Sets the listener that hears the packets and transmit statuses this
     * transceiver receives.
     *
     * @param lst   The listener.
     * @throws TooManyListenersException if a packet listener is already set.
     */
    void addPacketListener(PacketListener lst)
        throws TooManyListenersException;

    /**
     * Removes the packet listener.
     *
     * @param lst   The listener to remove.
     */
    void removePacketListener(PacketListener lst);

    /**
     * Adds a listener told when this transceiver connects or disconnects.
     *
     * @param lst   The listener.
     */
    void addTransceiverListener(TransceiverListener lst);

    /**
     * Removes a transceiver listener.
     *
     * @param lst   The listener to remove.
     */
    void removeTransceiverListener(TransceiverListener lst);

    /**
     * Disconnects from the network.
     *
     * @param why   The reason code.
     */
    void disconnect(byte why);

    /**
     * Returns the network address assigned to this transceiver.
     *
     * @return   The address.
     */
    short getAddress();

    /**
     * Returns the group this transceiver is in.
     *
     * @return   The group id.
     */
    short getGroup();

    /**
     * Sets the group this transceiver is in.
     *
     * @param grp   The group id.
     */
    void setGroup(short grp);

    /**
     * Returns the name of this transceiver, usually naming its transport.
     *
     * @return   The name.
     */
    String getName();

    /**
     * Tells whether this transceiver is active and connected.
     *
     * @return   True if enabled.
     */
    boolean isEnabled();

    /**
     * Returns the maximum number of bytes per second this transceiver can
     * send.
     *
     * @return   The maximum transmit speed, or -1 for no limit.
     */
    int getMaxXmitSpeed();

    /**
     * Transmits a packet on the network.
     *
     * @param packet   The packet to send.
     */
    void onPacket(PacketEvent packet);

    /**
     * Carries a transmit status to the transceiver, such as a request for
     * completion notification or the acknowledgement of a completed
     * transmission.
     *
     * @param event   The transmit status.
     */
    void onTransmitStatus(TransmitStatusEvent event);
}
