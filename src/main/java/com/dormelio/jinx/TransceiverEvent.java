package com.dormelio.jinx;

import java.util.EventObject;

/**
 * Reports a change of the status of a {@link Transceiver}.  The action is 2
 * on connect and 3 on disconnect.
 */

public class TransceiverEvent
    extends EventObject
{
    private static final long serialVersionUID = 1L;

    /** The action: 2 connect, 3 disconnect. */
    private byte action;

    /** The previous state. */
    private byte prev;

    /** The reason code. */
    private byte why;

    /**
     * Creates a transceiver event.
     *
     * @param source   The transceiver whose status changed.
     * @param action   The action: 2 connect, 3 disconnect.
     * @param prev     The previous state.
     * @param why      The reason code.
     */
    public TransceiverEvent(Transceiver source, byte action, byte prev, byte why)
    {
        super(source);
        this.action = action;
        this.prev = prev;
        this.why = why;
    }

    /**
     * Returns the transceiver whose status changed (the event source).
     *
     * @return   The transceiver.
     */
    public Transceiver getTransceiver()
    {
        return (Transceiver)getSource();
    }

    /**
     * Returns the action: 2 connect, 3 disconnect.
     *
     * @return   The action.
     */
    public byte getAction()
    {
        return action;
    }

    /**
     * Returns the previous state.
     *
     * @return   The previous state.
     */
    public byte getPreviousState()
    {
        return prev;
    }

    /**
     * Returns the reason code.
     *
     * @return   The reason.
     */
    public byte getReason()
    {
        return why;
    }
}
