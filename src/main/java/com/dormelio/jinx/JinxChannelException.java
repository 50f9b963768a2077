package com.dormelio.jinx;

/**
 * Thrown when a channel cannot be acquired or used.
 */

public class JinxChannelException
    extends JinxException
{
    /**
     * Creates an exception.
     *
     * @param message   The detail message.
     */
    public JinxChannelException(String message)
    {
        super(message);
    }
}
