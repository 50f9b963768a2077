package com.dormelio.jinx;

import java.util.EventListener;

/**
 * Notified when a {@link Transceiver} connects or disconnects.
 */

public interface TransceiverListener
    extends EventListener
{
    /**
     * Called when the status of a transceiver changes.
     *
     * @param event   The transceiver event.
     */
    void transceiverStatusChanged(TransceiverEvent event);
}
