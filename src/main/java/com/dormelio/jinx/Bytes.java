package com.dormelio.jinx;

/**
 * Supplies Byte objects for byte values.
 */

public class Bytes
{
    /**
     * Returns the Byte object for a value.
     *
     * @param value   The value.
     * @return        The Byte holding it.
     */
    public static Byte get(byte value)
    {
        return Byte.valueOf(value);
    }
}
