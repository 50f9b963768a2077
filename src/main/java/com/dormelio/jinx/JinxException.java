package com.dormelio.jinx;

/**
 * Base class of the checked exceptions thrown by the Jinx library.
 */

public class JinxException
    extends Exception
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates an exception.
     *
     * @param message   The detail message.
     */
    public JinxException(String message)
    {
        super(message);
    }
}
