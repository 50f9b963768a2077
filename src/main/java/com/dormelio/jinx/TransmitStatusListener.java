package com.dormelio.jinx;

import java.util.EventListener;

/**
 * Notified of the transmit status of data sent on a {@link Channel}.
 */

public interface TransmitStatusListener
    extends EventListener
{
    /**
     * Called when a transmit status changes.
     *
     * @param event   The transmit status event.
     */
    void transmitStatusChange(TransmitStatusEvent event);
}
