package com.dormelio.jinx;

import java.util.EventListener;

/**
 * Receives the data carried on a {@link Channel}.
 */

public interface ChannelDataListener
    extends EventListener
{
    /**
     * Handles channel data.
     *
     * @param event   The channel data event.
     */
    void onChannelData(ChannelDataEvent event);
}
