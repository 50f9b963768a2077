package com.dormelio.jinx;

import java.util.EventListener;

/**
 * Notified when participants join or leave a {@link Channel}.
 */

public interface ParticipantListener
    extends EventListener
{
    /**
     * Called when a participant joins a channel.
     *
     * @param event   The participant event.
     */
    void joinChannel(ParticipantEvent event);

    /**
     * Called when a participant leaves a channel.
     *
     * @param event   The participant event.
     */
    void leaveChannel(ParticipantEvent event);
}
