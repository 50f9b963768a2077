package com.dormelio.jinx;

import java.util.EventListener;

/**
 * Notified when a {@link Channel} goes up, goes down or is aborted.
 */

public interface ChannelListener
    extends EventListener
{
    /**
     * Called when the state of a channel changes.
     *
     * @param event   The channel event.
     */
    void channelStateChanged(ChannelEvent event);
}
