package com.dormelio.jinx;

/**
 * Thrown when received data breaks the Jinx protocol, for example a packet
 * out of sequence.
 */

public class JinxProtocolException
    extends JinxException
{
    /**
     * Creates an exception.
     *
     * @param message   The detail message.
     */
    public JinxProtocolException(String message)
    {
        super(message);
    }
}
