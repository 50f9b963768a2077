package com.dormelio.jinx;

import java.beans.PropertyChangeListener;

/**
 * Access to the properties of a property store: reading, setting and
 * deleting properties, and listening for their changes.
 *
 * @see PropertyStore
 */

public interface PropertyAccessAPI
{
    /**
     * Returns the value of a property.
     *
     * @param prop   The property name.
     * @return       The value, or null if the property does not exist.
     */
    Object getProperty(String prop);

    /**
     * Returns a boolean property.
     *
     * @param prop   The property name.
     * @param dft    The value returned if the property does not exist.
     * @return       The value.
     */
    boolean getProperty(String prop, boolean dft);

    /**
     * Returns a byte property.
     *
     * @param prop   The property name.
     * @param dft    The value returned if the property does not exist.
     * @return       The value.
     */
    byte getProperty(String prop, byte dft);

    /**
     * Returns a char property.
     *
     * @param prop   The property name.
     * @param dft    The value returned if the property does not exist.
     * @return       The value.
     */
    char getProperty(String prop, char dft);

    /**
     * Returns a short property.
     *
     * @param prop   The property name.
     * @param dft    The value returned if the property does not exist.
     * @return       The value.
     */
    short getProperty(String prop, short dft);

    /**
     * Returns an int property.
     *
     * @param prop   The property name.
     * @param dft    The value returned if the property does not exist.
     * @return       The value.
     */
    int getProperty(String prop, int dft);

    /**
     * Returns a long property.
     *
     * @param prop   The property name.
     * @param dft    The value returned if the property does not exist.
     * @return       The value.
     */
    long getProperty(String prop, long dft);

    /**
     * Returns a String property.
     *
     * @param prop   The property name.
     * @param dft    The value returned if the property does not exist.
     * @return       The value.
     */
    String getProperty(String prop, String dft);

    /**
     * Sets a property and commits the change at once.
     *
     * @param prop    The property name.
     * @param value   The new value.
     */
    void setProperty(String prop, PropertyValue value);

    /**
     * Sets a property as part of a change set.
     *
     * @param changeSet   The change set collecting the change.
     * @param prop        The property name.
     * @param value       The new value.
     */
    void setProperty(PropertyChangeSet changeSet, String prop, PropertyValue value);

    /**
     * Sets a boolean property and commits the change at once.
     *
     * @param prop    The property name.
     * @param value   The new value.
     */
    void setProperty(String prop, boolean value);

    /**
     * Sets a boolean property as part of a change set.
     *
     * @param changeSet   The change set collecting the change.
     * @param prop        The property name.
     * @param value       The new value.
     */
    void setProperty(PropertyChangeSet changeSet, String prop, boolean value);

    /**
     * Sets a byte property and commits the change at once.
     *
     * @param prop    The property name.
     * @param value   The new value.
     */
    void setProperty(String prop, byte value);

    /**
     * Sets a byte property as part of a change set.
     *
     * @param changeSet   The change set collecting the change.
     * @param prop        The property name.
     * @param value       The new value.
     */
    void setProperty(PropertyChangeSet changeSet, String prop, byte value);

    /**
     * Sets an int property and commits the change at once.
     *
     * @param prop    The property name.
     * @param value   The new value.
     */
    void setProperty(String prop, int value);

    /**
     * Sets an int property as part of a change set.
     *
     * @param changeSet   The change set collecting the change.
     * @param prop        The property name.
     * @param value       The new value.
     */
    void setProperty(PropertyChangeSet changeSet, String prop, int value);

    /**
     * Sets a long property and commits the change at once.
     *
     * @param prop    The property name.
     * @param value   The new value.
     */
    void setProperty(String prop, long value);

    /**
     * Sets a long property as part of a change set.
     *
     * @param changeSet   The change set collecting the change.
     * @param prop        The property name.
     * @param value       The new value.
     */
    void setProperty(PropertyChangeSet changeSet, String prop, long value);

    /**
     * Sets a short property and commits the change at once.
     *
     * @param prop    The property name.
     * @param value   The new value.
     */
    void setProperty(String prop, short value);

    /**
     * Sets a short property as part of a change set.
     *
     * @param changeSet   The change set collecting the change.
     * @param prop        The property name.
     * @param value       The new value.
     */
    void setProperty(PropertyChangeSet changeSet, String prop, short value);

    /**
     * Sets a char property and commits the change at once.
     *
     * @param prop    The property name.
     * @param value   The new value.
     */
    void setProperty(String prop, char value);

    /**
     * Sets a char property as part of a change set.
     *
     * @param changeSet   The change set collecting the change.
     * @param prop        The property name.
     * @param value       The new value.
     */
    void setProperty(PropertyChangeSet changeSet, String prop, char value);

    /**
     * Sets a String property and commits the change at once.
     *
     * @param prop    The property name.
     * @param value   The new value.
     */
    void setProperty(String prop, String value);

    /**
     * Sets a String property as part of a change set.
     *
     * @param changeSet   The change set collecting the change.
     * @param prop        The property name.
     * @param value       The new value.
     */
    void setProperty(PropertyChangeSet changeSet, String prop, String value);

    /**
     * Deletes a local property.
     *
     * @param prop   The property name.
     */
    void deleteProperty(String prop);

    /**
     * Adds a listener for changes of all properties.
     *
     * @param lst   The listener.
     */
    void addPropertyChangeListener(PropertyChangeListener lst);

    /**
     * Adds a listener for changes of one property.
     *
     * @param prop   The property name.
     * @param lst    The listener.
     */
    void addPropertyChangeListener(String prop, PropertyChangeListener lst);

    /**
     * Removes a listener for changes of all properties.
     *
     * @param lst   The listener.
     */
    void removePropertyChangeListener(PropertyChangeListener lst);

    /**
     * Removes a listener for changes of one property.
     *
     * @param prop   The property name.
     * @param lst    The listener.
     */
    void removePropertyChangeListener(String prop, PropertyChangeListener lst);
}
