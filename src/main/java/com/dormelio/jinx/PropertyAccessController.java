package com.dormelio.jinx;

import java.beans.PropertyChangeEvent;

/**
 * Decides whether a change of a property is allowed.
 */

public interface PropertyAccessController
{
    /**
     * Tells whether a property change is allowed.
     *
     * @param scope    The scope of the property store.
     * @param change   The proposed change.
     * @return         True to allow the change, false to refuse it.
     */
    boolean propertyChangeAllowed(short scope, PropertyChangeEvent change);
}
