package com.dormelio.jinx;

import java.util.EventObject;

/**
 * Reports a change of the state of a {@link Channel}.  The action is 1 when
 * the channel goes up, 2 when it goes down and 3 when it is aborted; a new
 * channel notice (see Connection#addNewChannelListener) carries action 0.
 */

public class ChannelEvent
    extends EventObject
{
    private static final long serialVersionUID = 1L;

    /** The channel name. */
    private String name;

    /** The action: 1 up, 2 down, 3 abort. */
    private int action;

    /**
     * Creates a channel event.
     *
     * @param source   The event source.
     * @param name     The channel name.
     * @param action   The action: 1 up, 2 down, 3 abort.
     */
    public ChannelEvent(Object source, String name, int action)
    {
        super(source);
        this.name = name;
        this.action = action;
    }

    /**
     * Returns the channel name.
     *
     * @return   The name.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the action: 1 up, 2 down, 3 abort.
     *
     * @return   The action.
     */
    public int getAction()
    {
        return action;
    }

    /**
     * Describes the event with the channel name and the action in words.
     *
     * @return   The description.
     */
    @Override
    public String toString()
    {
        String what;
        switch (action)
        {
            case 1:
                what = "up";
                break;
            case 2:
                what = "down";
                break;
            case 3:
                what = "abort";
                break;
            default:
                what = Integer.toString(action);
                break;
        }
        return "Channel " + name + ": " + what;
    }
}
