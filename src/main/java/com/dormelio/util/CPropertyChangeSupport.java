package com.dormelio.util;

import java.beans.PropertyChangeSupport;

/**
 * Property change support used by the property stores.
 */

public class CPropertyChangeSupport
    extends PropertyChangeSupport
{
    private static final long serialVersionUID = 1L;

    /**
     * Creates the support for a source object.
     *
     * @param source   The source of the fired events.
     */
    public CPropertyChangeSupport(Object source)
    {
        super(source);
    }
}
