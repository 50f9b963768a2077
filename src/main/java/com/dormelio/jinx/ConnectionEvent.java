package com.dormelio.jinx;

import java.util.EventObject;

/**
 * Reports a change of the status of a connection, such as a connect or a
 * disconnect.
 */

public class ConnectionEvent
    extends EventObject
{
    private static final long serialVersionUID = 1L;

    /** The address of the client causing the change. */
    private short addr;

    /** The name of the client causing the change. */
    private String name;

    /** The action. */
    private byte action;

    /** The previous state. */
    private byte prev;

    /** The reason code. */
    private byte why;

    /** The transceiver that reported the change. */
    private Transceiver tx;

    /**
     * Creates a connection event.
     *
     * @param source   The event source.
     * @param addr     The address of the client causing the change.
     * @param name     The name of the client causing the change.
     * @param action   The action, for example 2 connect or 3 disconnect.
     * @param prev     The previous state.
     * @param why      The reason code.
     * @param tx       The transceiver that reported the change.
     */
    public ConnectionEvent(Object source, short addr, String name, byte action,
                           byte prev, byte why, Transceiver tx)
    {
        super(source);
        this.addr = addr;
        this.name = name;
        this.action = action;
        this.prev = prev;
        this.why = why;
        this.tx = tx;
    }

    /**
     * Returns the address of the client causing the change.
     *
     * @return   The address.
     */
    public short getAddress()
    {
        return addr;
    }

    /**
     * Returns the name of the client causing the change.
     *
     * @return   The name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the action, for example 2 connect or 3 disconnect.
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

    /**
     * Returns the transceiver that reported the change.
     *
     * @return   The transceiver.
     */
    public Transceiver getTransceiver()
    {
        return tx;
    }
}
