package com.dormelio.jinx;

import com.dormelio.util.log.LogSupport;

import java.io.DataOutputStream;

/**
 * Collects shared property changes into one SET_PROPERTIES message, which
 * commit() sends to the server, or to the others when on the server.
 */
public class PropertyChangeSet {

    //--- Fields ---------------------------------------------------------

    private Connection connection = null;
    private ProtocolBuffer buf = ProtocolBuffer.getInstance();
    private DataOutputStream str = buf.addPayload();
    private int count = 0;

    //--- Constructor ----------------------------------------------------

    PropertyChangeSet(Connection connection) {
        this.connection = connection;
    }

    //--- Changes ----------------------------------------------------------

    public void encodeProperty(byte scope, short addr, short id,
        PropertyValue value) {
        connection.encodeProperty(str, scope, addr, id, value);
        count++;
    }

    /**
     * Sends the changes, ended by an id of 0. Nothing is sent when there
     * are none.
     */
    public void commit() {
        if (count == 0) {
            buf.dispose();
            return;
        }
        try {
            str.writeShort(0);
            str.close();
        } catch (Exception ex) {
            LogSupport.exception(this, "commit", ex, true);
        }
        short to = connection.getAddress() == 0 ? (short) -2 : (short) 0;
        connection.fireOnMessage(to, ControlProtocol.SET_PROPERTIES, buf);
    }

}
