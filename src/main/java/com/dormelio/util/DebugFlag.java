package com.dormelio.util;

/**
 * A named debugging switch.  A flag shows when the system property of the
 * same name is set to "true"; the property is read at every check, so it
 * can be switched on and off while running.
 */

public class DebugFlag
{
    /** The name of this flag and of its system property. */
    private final String name;

    /**
     * Creates a flag.
     *
     * @param name   The flag name.
     */
    private DebugFlag(String name)
    {
        this.name = name;
    }

    /**
     * Returns the debug flag with the given name.
     *
     * @param name   The flag name, which is also the system property checked.
     * @return       The flag.
     */
    public static DebugFlag get(String name)
    {
        return new DebugFlag(name);
    }

    /**
     * Tells whether the debugging output of this flag should be shown.
     *
     * @return  True if the system property of this flag's name is "true".
     */
    public boolean show()
    {
        return Boolean.getBoolean(name);
    }
}
