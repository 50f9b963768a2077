package com.dormelio.jinx;

import java.util.EventListener;

/**
 * Notified of notable events reported by a protocol responder.
 */

public interface NotableEventListener
    extends EventListener
{
    /**
     * Called when a notable event occurs.
     *
     * @param event   The notable event.
     */
    void takeNote(NotableEventEvent event);
}
