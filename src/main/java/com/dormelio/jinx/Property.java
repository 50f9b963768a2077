package com.dormelio.jinx;

import com.dormelio.util.log.LogSupport;

import java.beans.PropertyChangeEvent;

/**
 * A named property of a PropertyStore. A shared property carries the ID
 * that the server assigned to it; a local one has the ID -1.
 */
public class Property implements Cloneable {

    //--- Fields ---------------------------------------------------------

    private String name = null;
    private PropertyValue value = null;
    private short id = -1;
    private PropertyAccessController access = null;

    //--- Constructors ---------------------------------------------------

    public Property(String name, PropertyValue value) {
        this(name, value, (short) -1);
    }

    public Property(String name, PropertyValue value, short id) {
        this.name = name;
        this.value = value;
        this.id = id;
    }

    //--- Accessors --------------------------------------------------------

    public String getName() {
        return name;
    }

    public short getID() {
        return id;
    }

    public PropertyValue getValue() {
        return value;
    }

    public boolean isShared() {
        return id != -1;
    }

    public void setAccessController(PropertyAccessController ctl) {
        access = ctl;
    }

    //--- Update -----------------------------------------------------------

    /**
     * Sets the value when the access controller of the property, or else the
     * default one of the store, allows it, and fires the change through the
     * store.
     *
     * @return true when the value changed
     */
    public boolean set(PropertyStore store, short from, PropertyValue value) {
        PropertyValue old = this.value;
        PropertyChangeEvent e = new PropertyChangeEvent(
            store, name, old.rawValue(), value.rawValue());
        PropertyAccessController ctl =
            access != null ? access : store.getDefaultAccess();
        if (ctl != null && !ctl.propertyChangeAllowed(store.getScope(), e)) {
            if (DebugFlags.PROPERTIES.show()) {
                LogSupport.message(this, "set", "Change of " + name +
                    " from " + from + " refused.");
            }
            return false;
        }
        this.value = value;
        store.firePropertyChange(e);
        return !value.equals(old);
    }

    //--- Object -----------------------------------------------------------

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new InternalError(ex);
        }
    }

}
