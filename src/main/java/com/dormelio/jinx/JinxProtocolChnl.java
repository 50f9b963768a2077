package com.dormelio.jinx;

/**
 * The definition of a channel used by a protocol: its name and priority.
 */

public class JinxProtocolChnl
{
    /** The channel name. */
    private String name;

    /** The channel priority. */
    private byte priority;

    /**
     * Creates a channel definition.
     *
     * @param name       The channel name.
     * @param priority   The channel priority.
     */
    public JinxProtocolChnl(String name, byte priority)
    {
        this.name = name;
        this.priority = priority;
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
     * Returns the channel priority.
     *
     * @return   The priority.
     */
    public byte getPriority()
    {
        return priority;
    }
}
