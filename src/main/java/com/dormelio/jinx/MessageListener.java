package com.dormelio.jinx;

import java.util.EventListener;

/**
 * Receives Jinx messages and transmit status events, for example from a
 * {@link Channel} or a {@link Connector}.
 */

public interface MessageListener
    extends EventListener
{
    /**
     * Handles a message.
     *
     * @param message   The message.
     */
    void onMessage(MessageEvent message);

    /**
     * Handles a transmit status event.
     *
     * @param event   The transmit status.
     */
    void onTransmitStatus(TransmitStatusEvent event);
}
