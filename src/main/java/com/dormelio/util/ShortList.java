package com.dormelio.util;

/**
 * Supplies Short objects for short values.
 */

public class ShortList
{
    /**
     * Returns the Short object for a value.
     *
     * @param value   The value.
     * @return        The Short holding it.
     */
    public static Short get(short value)
    {
        return Short.valueOf(value);
    }
}
