package com.dormelio.jinx;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

/**
 * The value of a property. Shared values are sent to the peers in the
 * coding of ControlProtocol.encodePropertyValue.
 */
public class PropertyValue {

    //--- Fields ---------------------------------------------------------

    private Serializable value = null;

    //--- Constructor ----------------------------------------------------

    public PropertyValue(Serializable value) {
        this.value = value;
    }

    //--- Value ------------------------------------------------------------

    public Serializable rawValue() {
        return value;
    }

    /**
     * Only values of the types that ControlProtocol can encode are shareable.
     */
    public boolean isShareable() {
        return ControlProtocol.validatePropertyValue(value);
    }

    //--- Coding -----------------------------------------------------------

    public void encode(DataOutputStream str) throws IOException {
        ControlProtocol.encodePropertyValue(str, value);
    }

    public static PropertyValue decode(DataInputStream str) throws Exception {
        return new PropertyValue(ControlProtocol.decodePropertyValue(str));
    }

    //--- Object -----------------------------------------------------------

    public boolean equals(Object o) {
        if (!(o instanceof PropertyValue)) {
            return false;
        }
        Serializable other = ((PropertyValue) o).value;
        return value == null ? other == null : value.equals(other);
    }

    public int hashCode() {
        return value == null ? 0 : value.hashCode();
    }

    public String toString() {
        return String.valueOf(value);
    }

}
