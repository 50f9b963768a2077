package com.dormelio.jinx;

import java.util.EventListener;

/**
 * Notified of connection status changes, such as connect and disconnect.
 */

public interface ConnectionListener
    extends EventListener
{
    /**
     * Called when the status of a connection changes.
     *
     * @param event   The connection event.
     */
    void connectionStatusChanged(ConnectionEvent event);
}
