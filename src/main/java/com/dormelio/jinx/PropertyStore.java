/*
 * Keeps one scope's named properties in two maps, one by name and one by numeric ID for shared
 * properties, and gives typed reads with defaults. Writes to local properties apply at once;
 * writes to shared properties go through a PropertyChangeSet, applied first on the server (station
 * address 0) and only requested from peers. The maps are never changed in place: writers copy,
 * edit and swap them under propertyLock, so readers use them without locking. The server numbers
 * shared properties from a counter and sends their definitions; peers call defineSharedProperty
 * with the same IDs. Listeners hear of creation (old value null), deletion and reset (new value
 * null).
 */
package com.dormelio.jinx;

import com.dormelio.util.CPropertyChangeSupport;
import com.dormelio.util.Debug;
import com.dormelio.util.ShortList;
import com.dormelio.util.log.LogSupport;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.Map;

public class PropertyStore implements PropertyAccessAPI {

    //--- Fields ---------------------------------------------------------

    protected PropertyAccessController defaultAccess = null;

    private Connection connection = null;
    /**
     * Owner station of the store, returned by getPropertyStoreOwner and written into every encoded
     * property; -32767 for GLOBAL_SCOPE, -1 for a template.
     */
    private short address = 0;
    private byte scope = 0;
    /**
     * Next ID that declareSharedProperty hands out, post-incremented, so the first shared property
     * gets 1 and the next 2; as a short it wraps to -32768 after 32767.
     */
    private short propertyID = 1;
    private CPropertyChangeSupport changeSupport = null;
    /**
     * Volatile because declare, define, set and onSetProperty read it without taking propertyLock;
     * while true they return at once.
     */
    private volatile boolean resetting = false;
    protected String dbWhich = null;

    /**
     * Guards only the swap of byName and byID; readers take no lock and see either the old map or
     * the new one.
     */
    private Object propertyLock = new Object();
    /**
     * byName holds every property, local or shared, while byID holds only those put there with an
     * ID by defineSharedProperty or copy.
     */
    private HashMap<String, Property> byName = new HashMap<String, Property>();
    private HashMap<Short, Property> byID = new HashMap<Short, Property>();

    //--- Constructor ----------------------------------------------------

    public PropertyStore(Connection connection) {
        // Same scope and address that the three-argument constructor forces for GLOBAL_SCOPE.
        // dbWhich is empty, so log tags get no suffix.
        this.connection = connection;
        this.address = -32767;
        this.scope = ControlProtocol.GLOBAL_SCOPE;
        this.dbWhich = "";
        changeSupport = new CPropertyChangeSupport(this);
    }

    public PropertyStore(Connection connection, byte scope, short address) {
        String addrDesc = "";
        this.connection = connection;
        this.address = address;
        this.scope = scope;
        changeSupport = new CPropertyChangeSupport(this);
        // The address -1 marks a template and is checked before scope, so it keeps -1 even for
        // GLOBAL_SCOPE. For CLIENT_SCOPE and GROUP_SCOPE any other negative address is rejected.
        // GLOBAL_SCOPE always gets address -32767.
        if (address == -1) {
            addrDesc = "[Template]";
        } else if (scope == ControlProtocol.GLOBAL_SCOPE) {
            this.address = -32767;
        } else if (address < 0) {
            throw new IllegalArgumentException(
                "Invalid address argument " + address + " for scope " + scope);
        } else {
            addrDesc = "[" + address + "]";
        }
        // dbWhich is added to the method names in log messages, e.g. "client[5]" for
        // CLIENT_SCOPE, address 5.
        switch (scope) {
            case ControlProtocol.CLIENT_SCOPE:
                dbWhich = "client" + addrDesc;
                break;
            case ControlProtocol.GROUP_SCOPE:
                dbWhich = "group" + addrDesc;
                break;
            case ControlProtocol.GLOBAL_SCOPE:
                dbWhich = "";
                break;
            default:
                throw new IllegalArgumentException(
                    "Invalid property store scope - " + scope);
        }
    }


    //--- Property Store properties ---------------------------------------

    public byte getScope() {
        return scope;
    }

    protected boolean isOnServer() {
        // Station address 0 is taken to be the server.
        return connection.getAddress() == 0;
    }

    //--- Property management ----------------------------------------------

    protected boolean contains(String name) {
        // Unlocked read; it may be stale by the time the caller acts, so deleteProperty looks the
        // name up again under the lock.
        return byName.containsKey(name);
    }

    protected boolean isShared(String name) {
        Property prop = byName.get(name);
        if (prop == null) {
            return false;
        }
        return prop.isShared();
    }

    protected short getPropertyStoreOwner() {
        return address;
    }

    /**
     * Defines a new shared property with the given initial value, and notifies
     * the peers if there are any.  The return value is the property ID which
     * the server assigns to the property, and must be used for any future
     * references to the property.
     */
    protected short declareSharedProperty(String prop, PropertyValue value) {
        // Checks run in this order, so a call off the server or with a name already in use throws
        // even while resetting is true; only then does resetting make it return -1 with nothing
        // defined.
        if (!isOnServer()) {
            throw new IllegalStateException(
                "declareSharedProperty may only be called from " +
                "the server.");
        }
        if (contains(prop)) {
            throw new IllegalArgumentException(
                "Property " + prop + " is already defined.");
        }
        if (resetting) {
            return -1;
        }
        // With propertyID at 1 this takes id 1 and leaves the counter at 2; the ID is used even if
        // the send below fails.
        short id = propertyID++;
        if (DebugFlags.PROPERTIES.show()) {
            LogSupport.message(this, "declareSharedProperty" + dbWhich,
                "Declared " + prop + "(" + id + ")=" + value);
        }
        // Defines locally, which fires the creation event, before the definition is encoded and
        // sent with the target value -2.
        defineSharedProperty(prop, id, value);
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream str = buf.addPayload();
        connection.encodePropertyDef(str, prop, id, scope, value);
        connection.sendPropertyDef(str, buf, (short) -2);
        return id;
    }

    /**
     * Defines a shared property.  To properly propagate the definition,
     * execute on the server, using the output of declareSharedProperty(),
     * and the property value as the arguments.  This method can also be
     * executed on peer stations to initialize the property ID's to match
     * the server.  Note that the property value used in this case must be
     * the same or equivalent to the actual property value in the session
     * state.
     */
    protected void defineSharedProperty(String prop, short id,
        PropertyValue value) {
        if (resetting) {
            return;
        }
        // Built outside the lock; only the map swap needs it.
        Property p = new Property(prop, value, id);
        Debug.lockEnter(this, "defineSharedProperty", "propertyLock",
            propertyLock);
        synchronized(propertyLock) {
            // put overwrites, so defining a name or ID a second time replaces the earlier entry in
            // that map, and the creation event still fires with old value null.
            HashMap<String, Property> byNameCopy =
                new HashMap<String, Property>(byName);
            HashMap<Short, Property> byIDCopy =
                new HashMap<Short, Property>(byID);
            byNameCopy.put(prop, p);
            byIDCopy.put(ShortList.get(id), p);
            byName = byNameCopy;
            byID = byIDCopy;
        }
        Debug.lockLeave(this, "defineSharedProperty", "propertyLock",
            propertyLock);
        if (DebugFlags.PROPERTIES.show()) {
            LogSupport.message(this, "defineSharedProperty" + dbWhich,
                "Defining property " + prop + "(" + id + ")=" + value);
        }
        firePropertyChange(prop, null, value.rawValue());
    }

    public void deleteProperty(String prop) {
        Object value = null;

        // An unknown name is ignored without an event.
        if (!contains(prop)) {
            return;
        }
        if (isShared(prop)) {
            throw new IllegalStateException(
                "Shared properties cannot currently be deleted.");
        }
        Debug.lockEnter(this, "deleteProperty", "propertyLock", propertyLock);
        synchronized(propertyLock) {
            HashMap<String, Property> byNameCopy =
                new HashMap<String, Property>(byName);
            // Removed from the copy under the lock because another thread may have deleted it
            // since the unlocked contains check; then p is null and nothing is swapped or fired.
            // Only byName changes, as shared properties are refused above.
            Property p = byNameCopy.remove(prop);
            if (p != null) {
                byName = byNameCopy;
                value = p.getValue().rawValue();
            }
        }
        Debug.lockLeave(this, "deleteProperty", "propertyLock", propertyLock);
        // A property whose raw value is null is removed without an event.
        if (value != null) {
            // A listener's exception is logged rather than passed to the caller, since the
            // property is already gone.
            try {
                firePropertyChange(prop, value, null);
            } catch (Exception ex) {
                LogSupport.exception(this, "deleteProperty", ex, true);
            }
        }
    }

    protected void setAccessController(String prop,
        PropertyAccessController ctl) {
        // An unknown name is ignored, so a controller set before the property exists is lost.
        Property p = byName.get(prop);
        if (p != null) {
            p.setAccessController(ctl);
        }
    }

    PropertyAccessController getDefaultAccess() {
        return defaultAccess;
    }


    //--- Property Access --------------------------------------------------

    public Object getProperty(String prop) {
        // Returns null both for an unknown name and for a stored null raw value.
        Property p = byName.get(prop);
        if (p == null) {
            return null;
        }
        return p.getValue().rawValue();
    }

    public boolean getProperty(String prop, boolean dft) {
        // Each typed getter casts the stored object, so a type mismatch throws ClassCastException;
        // e.g. a value stored as Integer read with getProperty(name, (short) 0) fails, while
        // getProperty(name, 0) uses the int overload and works.
        Boolean value = (Boolean) getProperty(prop);
        if (value == null) {
            return dft;
        }
        return value.booleanValue();
    }

    public byte getProperty(String prop, byte dft) {
        Byte value = (Byte) getProperty(prop);
        if (value == null) {
            return dft;
        }
        return value.byteValue();
    }

    public char getProperty(String prop, char dft) {
        Character value = (Character) getProperty(prop);
        if (value == null) {
            return dft;
        }
        return value.charValue();
    }

    public short getProperty(String prop, short dft) {
        Short value = (Short) getProperty(prop);
        if (value == null) {
            return dft;
        }
        return value.shortValue();
    }

    public int getProperty(String prop, int dft) {
        Integer value = (Integer) getProperty(prop);
        if (value == null) {
            return dft;
        }
        return value.intValue();
    }

    public long getProperty(String prop, long dft) {
        Long value = (Long) getProperty(prop);
        if (value == null) {
            return dft;
        }
        return value.longValue();
    }

    public String getProperty(String prop, String dft) {
        String value = (String) getProperty(prop);
        if (value == null) {
            return dft;
        }
        return value;
    }

    /**
     * Applies a change that arrived by ID from station from; IDs never defined here are logged and
     * dropped.
     */
    protected void onSetProperty(PropertyChangeSet changeSet, short id,
        short from, PropertyValue value) {
        if (resetting) {
            return;
        }
        Short key = ShortList.get(id);
        Property p = byID.get(key);
        if (p != null) {
            if (DebugFlags.PROPERTIES.show()) {
                LogSupport.message(this, "onSetProperty" + dbWhich,
                    "Received " + p.getName() + "(" + id + ")=" + value);
            }
            // set reports whether the value changed; only the server then re-encodes it into the
            // change set to pass it on, while a peer just applies it.
            boolean modified = p.set(this, from, value);
            if (modified && isOnServer()) {
                changeSet.encodeProperty(scope, address, id, value);
            }
        } else {
            if (DebugFlags.PROPERTIES.show()) {
                LogSupport.message(this, "onSetProperty" + dbWhich,
                    "Shared property " + id + " not found.");
            }
        }
    }

    public void setProperty(String prop, PropertyValue value) {
        // Gets a change set from the connection and commits it right after, so one call sends its
        // update at once; commit runs even when nothing was encoded.
        PropertyChangeSet changeSet = connection.getPropertyChangeSet();
        setProperty(changeSet, prop, value);
        changeSet.commit();
    }

    public void setProperty(PropertyChangeSet changeSet, String prop,
        PropertyValue value) {
        if (resetting) {
            return;
        }
        // Unlocked fast path; a miss is checked again under the lock below.
        Property p = byName.get(prop);
        if (p == null) {
            boolean created = false;
            // Check again under the lock: another thread may have created the property after the
            // unlocked lookup; then it is set like any existing property.
            synchronized(propertyLock) {
                p = byName.get(prop);
                if (p == null) {
                    HashMap<String, Property> copy =
                        new HashMap<String, Property>(byName);
                    // Created without an ID, so the new property is local only: it never enters
                    // byID and no encode method writes it.
                    p = new Property(prop, value);
                    copy.put(prop, p);
                    byName = copy;
                    created = true;
                }
            }
            if (!created) {
                // Another thread won the race, so the call is repeated and now takes the
                // existing-property path.
                setProperty(changeSet, prop, value);
                return;
            }
            // Fired after the lock is released, with the new raw value and old value null.
            firePropertyChange(prop, null, value.rawValue());
        } else if (p.isShared()) {
            // Skips writes of an equal raw value, so no change set entry and no event result.
            if (value.rawValue().equals(p.getValue().rawValue())) {
                // Equal value... no update necessary
                return;
            }
            if (!value.isShareable()) {
                throw new IllegalArgumentException(
                    "Unshareable property value " +
                    value.rawValue().getClass().getName());
            }
            // The server applies the value as station 0 and encodes it for peers; a peer leaves
            // its local copy unchanged until the server's update returns through onSetProperty.
            if (isOnServer()) {
                p.set(this, (short) 0, value);
                changeSet.encodeProperty(scope, address, p.getID(), value);
            } else {
                // Not on server, only request the change from the server
                changeSet.encodeProperty(scope, address, p.getID(), value);
            }
        } else {
            // Not shared, set immediately
            p.set(this, connection.getAddress(), value);
        }
    }

    /**
     * Each primitive overload boxes the value and delegates; the forms without a change set commit
     * one change each.
     */
    public void setProperty(String prop, boolean value) {
        setProperty(prop, new PropertyValue(Boolean.valueOf(value)));
    }

    public void setProperty(PropertyChangeSet changeSet,
        String prop, boolean value) {
        setProperty(changeSet, prop, new PropertyValue(Boolean.valueOf(value)));
    }

    public void setProperty(String prop, byte value) {
        setProperty(prop, new PropertyValue(Byte.valueOf(value)));
    }

    public void setProperty(PropertyChangeSet changeSet,
        String prop, byte value) {
        setProperty(changeSet, prop, new PropertyValue(Byte.valueOf(value)));
    }

    public void setProperty(String prop, int value) {
        setProperty(prop, new PropertyValue(Integer.valueOf(value)));
    }

    public void setProperty(PropertyChangeSet changeSet,
        String prop, int value) {
        setProperty(changeSet, prop, new PropertyValue(Integer.valueOf(value)));
    }

    public void setProperty(String prop, long value) {
        setProperty(prop, new PropertyValue(Long.valueOf(value)));
    }

    public void setProperty(PropertyChangeSet changeSet,
        String prop, long value) {
        setProperty(changeSet, prop, new PropertyValue(Long.valueOf(value)));
    }

    public void setProperty(String prop, short value) {
        setProperty(prop, new PropertyValue(Short.valueOf(value)));
    }

    public void setProperty(PropertyChangeSet changeSet,
        String prop, short value) {
        setProperty(changeSet, prop, new PropertyValue(Short.valueOf(value)));
    }

    public void setProperty(String prop, char value) {
        setProperty(prop, new PropertyValue(Character.valueOf(value)));
    }

    public void setProperty(PropertyChangeSet changeSet,
        String prop, char value) {
        setProperty(changeSet, prop, new PropertyValue(Character.valueOf(value)));
    }

    public void setProperty(String prop, String value) {
        setProperty(prop, new PropertyValue(value));
    }

    public void setProperty(PropertyChangeSet changeSet,
        String prop, String value) {
        setProperty(changeSet, prop, new PropertyValue(value));
    }

    //--- Property encoding ------------------------------------------------

    protected Connection getConnection() {
        return connection;
    }

    /**
     * For each shared property writes its definition and counts it, so the caller knows how many
     * entries follow; byName is read once at loop start, so a swap during the loop leaves the
     * iteration unchanged.
     */
    protected int encodePropertyDefs(DataOutputStream str) {
        int count = 0;
        for (Property p : byName.values()) {
            if (p.isShared()) {
                connection.encodePropertyDef(
                    str, p.getName(), p.getID(), scope, p.getValue());
                count++;
            }
        }
        return count;
    }

    /**
     * Writes the current value of every shared property, tagged with this store's scope and
     * address.
     */
    protected int encodeProperties(DataOutputStream str) {
        int count = 0;
        for (Property p : byName.values()) {
            if (p.isShared()) {
                connection.encodeProperty(
                    str, scope, address, p.getID(), p.getValue());
                count++;
            }
        }
        return count;
    }

    protected int encodeProperties(DataOutputStream str,
        DefaultPropertyStore dft) {
        int count = 0;
        for (Property p : byName.values()) {
            // Skips shared values equal to the default store's; e.g. if both hold 5 under one name
            // nothing is written, while a name unknown to dft (null) is always written.
            if (p.isShared() && !p.getValue().rawValue().equals(dft.getProperty(p.getName()))) {
                connection.encodeProperty(
                    str, scope, address, p.getID(), p.getValue());
                count++;
            }
        }
        return count;
    }

    //--- Misc ---------------------------------------------------------------

    public void copy(PropertyStore to) {
        copy(to, null);
    }

    protected void copy(PropertyStore to,
        Map<String, PropertyAccessController> access) {
        // Only shared properties are cloned, so the target loses all its local properties when its
        // maps are replaced.
        HashMap<Short, Property> idCopy = new HashMap<Short, Property>();
        HashMap<String, Property> nameCopy = new HashMap<String, Property>();

        synchronized(propertyLock) {
            for (Property p : byName.values()) {
                if (p.isShared()) {
                    Property clone = (Property) p.clone();
                    Short id = ShortList.get(p.getID());
                    // With an access map, each clone's controller is replaced by the map's entry
                    // for its name, which is null when the name has none.
                    if (access != null) {
                        clone.setAccessController(access.get(clone.getName()));
                    }
                    nameCopy.put(p.getName(), clone);
                    idCopy.put(id, clone);
                }
            }

        }
        // This store's lock is released before the target's is taken, so the two locks are never
        // held together.
        synchronized(to.propertyLock) {
            to.byName = nameCopy;
            to.byID = idCopy;
        }
        // Fires on the target for each copied property with old value null; byName is read again
        // here, so names added since the snapshot are skipped.
        for (String k : byName.keySet()) {
            Property p = nameCopy.get(k);
            if (p != null) {
                to.firePropertyChange(k, null, p.getValue().rawValue());
            }
        }
    }

    /**
     * Empties the store one property at a time until byName is empty, taking the lock afresh for
     * each.
     */
    protected void resetProperties() {
        while (true) {
            Property p = null;
            Debug.lockEnter(this, "resetProperties", "propertyLock",
                propertyLock);
            try {
                synchronized(propertyLock) {
                    if (byName.isEmpty()) {
                        // Leaving the loop from inside the try still runs the finally, so
                        // lockEnter and lockLeave stay paired.
                        break;
                    }
                    // Takes whichever entry the map yields first, so removal order is not defined.
                    p = byName.values().iterator().next();
                    // Removed before the event fires, so listeners already find the property gone.
                    unmap(p);
                }
            } finally {
                Debug.lockLeave(this, "resetProperties", "propertyLock",
                    propertyLock);
            }
            // Exceptions from listeners, or from a property with no value, are swallowed so one
            // failure doesn't stop the reset.
            try {
                firePropertyChange(p.getName(), p.getValue().rawValue(), null);
            } catch (Exception ex) {
                // Nothing to do here... please continue.
            } finally {
                unmap(p);
            }
        }
    }

    /**
     * Removes the name and ID of a property from copies of the maps, built under propertyLock and
     * then swapped in, so lock-free readers never see a map change.
     */
    private void unmap(Property p) {
        synchronized(propertyLock) {
            HashMap<String, Property> nameCopy =
                new HashMap<String, Property>(byName);
            nameCopy.remove(p.getName());
            byName = nameCopy;
            // A property whose ID is -1 is not looked up in byID.
            if (p.getID() != -1) {
                HashMap<Short, Property> idCopy =
                    new HashMap<Short, Property>(byID);
                idCopy.remove(ShortList.get(p.getID()));
                byID = idCopy;
            }
        }
    }


    //--- Property Change Events -------------------------------------------

    public void addPropertyChangeListener(PropertyChangeListener lst) {
        // Listener methods delegate to changeSupport, so the named-property filtering is its own.
        changeSupport.addPropertyChangeListener(lst);
    }

    public void addPropertyChangeListener(String prop, PropertyChangeListener lst) {
        changeSupport.addPropertyChangeListener(prop, lst);
    }

    public void removePropertyChangeListener(PropertyChangeListener lst) {
        changeSupport.removePropertyChangeListener(lst);
    }

    public void removePropertyChangeListener(String prop, PropertyChangeListener lst) {
        changeSupport.removePropertyChangeListener(prop, lst);
    }

    /**
     * Logs and delegates on the caller's thread; every caller in this class fires after leaving
     * propertyLock, so a listener never runs while that lock is held.
     */
    protected void firePropertyChange(PropertyChangeEvent e) {
        if (DebugFlags.PROPERTIES.show()) {
            LogSupport.message(this, "firePropertyChange" + dbWhich,
                "firing " + e.getPropertyName() + ": " +
                e.getOldValue() + " -> " + e.getNewValue());
        }
        changeSupport.firePropertyChange(e);
    }

    protected void firePropertyChange(String name, Object oldValue, Object newValue) {
        // Builds the event with this store as source, so listeners can tell which store changed.
        firePropertyChange(new PropertyChangeEvent(this, name, oldValue, newValue));
    }

}
