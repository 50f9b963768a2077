package com.dormelio.jinx;

import java.util.EventListener;

/**
 * Receives network packets and transmit status events from a
 * {@link Transceiver}.
 */

public interface PacketListener
    extends EventListener
{
    /**
     * Handles a packet.
     *
     * @param packet   The packet.
     */
    void onPacket(PacketEvent packet);

    /**
     * Handles a transmit status event.
     *
     * @param event   The transmit status.
     */
    void onTransmitStatus(TransmitStatusEvent event);
}
