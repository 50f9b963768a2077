package com.dormelio.jinx;

import com.dormelio.util.log.LogSupport;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TooManyListenersException;

/**
 * A connection to a Jinx session.  A connection talks to the server on the
 * control channel of its {@link Connector}, keeps the {@link ClientList} of the
 * session's members, groups and properties, and carries the {@link Channel}s
 * acquired on it.
 * 
 * @see     Client
 */

public abstract class Connection
    implements MessageListener,
               ConnectionListener
{
    /**
     * The kinds of connection.
     */
    public enum Type
    {
        GENERIC_CLIENT
    }

    /** Shows control messages in traces. */
    private static final ControlProtocol control = new ControlProtocol();

    /** The connector carrying this connection. */
    protected Connector                 connector        = null;

    /** The session's members, groups and global properties. */
    protected ClientList                clients          = new ClientList(this);

    /** Applies the server's membership and group changes to the client list. */
    protected ClientList                clientMgr        = clients;

    /** Listeners for new channel notices. */
    protected List<ChannelListener>     ncListeners      = new ArrayList<ChannelListener>();

    /** The session start (epoch milliseconds). */
    protected long                      sessionTimeBase  = 0L;

    /** The session time at the connect, relative to the session start. */
    protected long                      connectionOffset = 0L;

    private HashMap<String, Channel>    channels         = new HashMap<String, Channel>();
    private List<ConnectionListener>    cListeners       = new ArrayList<ConnectionListener>();
    private Object                      listenLock       = new Object();

    /**
     * Returns the type of this connection.
     * 
     * @return the connection type
     */
    public abstract Type getConnectionType();

    /**
     * Asks the server to activate a channel.
     * 
     * @param chnl     The Channel to activate.
     */
    protected abstract void activateChannel(Channel chnl);

    /**
     * Asks the server to deactivate a channel.
     * 
     * @param chnl     The Channel to deactivate.
     */
    protected abstract void deactivateChannel(Channel chnl);

    /**
     * Tells the server whether to send new channel notifications.
     * 
     * @param  on    True if we use 'new channel' events, false otherwise.
     */
    protected abstract void setNewChannelNotify(boolean on);

    /**
     * Sends a control message on the control channel.
     * 
     * @param to    The destination.
     * @param cmd   The command byte.
     * @param b     The data buffer.
     */
    protected abstract void fireOnMessage(short to, byte cmd, ProtocolBuffer b);

//   -------------- Connector --------------

    /**
     * Sets the connector carrying this connection, and listens to its control
     * channel (0) and its connection status.
     * 
     * @param c     The connector, or null.
     */
    public void setConnector(Connector c)
    {
        if (connector != null)
        {
            connector.removeMessageListener((byte)0, this);
            connector.removeConnectionListener(this);
        }
        connector = c;
        if (connector != null)
        {
            try
            {
                connector.addMessageListener((byte)0, this);
            }
            catch (TooManyListenersException ex)
            {
                LogSupport.exception(this, "setConnector", ex, true);
            }
            connector.addConnectionListener(this);
        }
    }

    /**
     * Returns our address in the session.
     * 
     * @return The address, -32767 without a connector.
     */
    public short getAddress()
    {
        if (connector == null)
            return -32767;
        return connector.getAddress();
    }

    /**
     * Returns the address of our client group.
     * 
     * @return The group address, -32767 without a connector.
     */
    public short getGroupID()
    {
        if (connector == null)
            return -32767;
        return connector.getGroupID();
    }

    /**
     * Returns how long the connector has been connected.
     * 
     * @return Milliseconds connected, 0 when idle.
     */
    public long getConnectedMillis()
    {
        if (connector == null)
            return 0L;
        return connector.getConnectedMillis();
    }

    /**
     * Indicates whether the connection is active.
     * 
     * @return True if the connector is connected.
     */
    public boolean isConnected()
    {
        return connector != null && connector.isEnabled();
    }

    /**
     * Returns the current time on the session clock: the session start plus the
     * session time reported by the server, advanced by the time connected since.
     * 
     * @return The session time (epoch milliseconds).
     */
    public long getSessionTime()
    {
        return sessionTimeBase + connectionOffset + getConnectedMillis();
    }

    /**
     * Returns the session's members, groups and global properties.
     * 
     * @return The client list.
     */
    public ClientList getClientList()
    {
        return clients;
    }

    /**
     * Hands a message to the connector for transmission.
     * 
     * @param e     The message.
     */
    protected void fireMessage(MessageEvent e)
    {
        connector.onMessage(e);
    }

    /**
     * Logs a control message when protocol tracing is on.
     * 
     * @param dir   The direction, such as "recv".
     * @param msg   The message.
     */
    protected void traceMessage(String dir, MessageEvent msg)
    {
        if (DebugFlags.PROTOCOL.show())
            LogSupport.message(this, "traceMessage", dir + "(" + msg.getSourceAddress()
                               + "->" + msg.getDestinationAddress() + ") - "
                               + control.messageToString(msg.getCommand(), msg.read()));
    }

//   -------------- Connection listeners --------------

    /**
     * Adds a listener for connection status changes.
     * 
     * @param lst   The listener.
     */
    public void addConnectionListener(ConnectionListener lst)
    {
        synchronized (listenLock)
        {
            if (!cListeners.contains(lst))
            {
                List<ConnectionListener> copy = new ArrayList<ConnectionListener>(cListeners);
                copy.add(lst);
                cListeners = copy;
            }
        }
    }

    /**
     * Removes a listener for connection status changes.
     * 
     * @param lst   The listener.
     */
    public void removeConnectionListener(ConnectionListener lst)
    {
        synchronized (listenLock)
        {
            List<ConnectionListener> copy = new ArrayList<ConnectionListener>(cListeners);
            copy.remove(lst);
            cListeners = copy;
        }
    }

    /**
     * Passes a connection status change on to the connection listeners.
     * 
     * @param event  The {@link ConnectionEvent}.
     */
    protected void fireConnectionEvent(ConnectionEvent event)
    {
        for (ConnectionListener l : cListeners)
        {
            try { l.connectionStatusChanged(event); }
            catch (Exception ex)
            {
                LogSupport.exception(this, "fireConnectionEvent", ex, true);
            }
        }
    }

//   -------------- Channels --------------

    /**
     * Finds an acquired channel by name.
     * 
     * @param name   The channel name.
     * @return The channel, or null.
     */
    public Channel findChannel(String name)
    {
        return channels.get(name);
    }

    /**
     * Finds an acquired channel by its ID.
     * 
     * @param id     The channel ID.
     * @return The channel, or null.
     */
    public Channel findChannel(short id)
    {
        for (Channel chnl : channels.values())
            if (chnl.getChannelID() == id)
                return chnl;
        return null;
    }

    /**
     * Acquires a channel.  The server is asked to activate it at once when our
     * own member entry is known, otherwise when it arrives.
     * 
     * @param name   The channel name.
     * @param pri    The channel priority.
     * @param cl     The {@link ChannelListener}, or null.
     * @param dl     The {@link ChannelDataListener}, or null.
     * @return The channel.
     * @throws JinxChannelException if a channel of this name is already acquired.
     */
    public Channel acquireChannel(String name,
                                  byte pri,
                                  ChannelListener cl,
                                  ChannelDataListener dl)
        throws JinxChannelException
    {
        Channel chnl;
        synchronized (listenLock)
        {
            if (channels.containsKey(name))
                throw new JinxChannelException("Channel '" + name + "' is already acquired.");
            chnl = new Channel(name, pri, cl, dl, this);
            HashMap<String, Channel> copy = new HashMap<String, Channel>(channels);
            copy.put(name, chnl);
            channels = copy;
        }
        if (clients.get(getAddress()) != null)
            activateChannel(chnl);
        return chnl;
    }

    /**
     * Releases a channel: the server is told if it is up, and the channel goes
     * down.
     * 
     * @param chnl   The channel.
     */
    public void releaseChannel(Channel chnl)
    {
        if (chnl.isUp())
            deactivateChannel(chnl);
        removeChannel(chnl);
        chnl.getController().chnlDown();
    }

    /**
     * Forgets a channel and takes it off the connector.
     * 
     * @param chnl   The channel.
     */
    protected void removeChannel(Channel chnl)
    {
        synchronized (listenLock)
        {
            HashMap<String, Channel> copy = new HashMap<String, Channel>(channels);
            copy.remove(chnl.getName());
            channels = copy;
        }
        unroute(chnl);
    }

    /**
     * Asks the server to activate every channel that is not up.
     * 
     * @throws JinxChannelException if a channel cannot be activated.
     */
    protected void activateAllChannels()
        throws JinxChannelException
    {
        for (Channel chnl : channels.values())
            if (!chnl.isUp())
                activateChannel(chnl);
    }

    /**
     * Takes every channel off the connector and down; they stay acquired.
     */
    protected void deactivateAllChannels()
    {
        for (Channel chnl : channels.values())
        {
            unroute(chnl);
            chnl.getController().chnlDown();
        }
    }

    /**
     * Removes the message routing that DEFINE_CHANNEL set up between a channel
     * and the connector.
     */
    private void unroute(Channel chnl)
    {
        if (chnl.getChannelID() >= 0 && connector != null)
        {
            connector.removeMessageListener(chnl.getChannelID(), chnl);
            chnl.removeMessageListener(connector);
        }
    }

    /**
     * Asks the server whether to report who joins and leaves a channel.
     * 
     * @param id     The channel ID.
     * @param on     True to watch the channel.
     */
    protected void setWatch(byte id, boolean on)
    {
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream str = buf.addPayload();
        try
        {
            str.writeByte(id);
            str.writeBoolean(on);
            str.close();
        }
        catch (IOException ex)
        {
            LogSupport.exception(this, "setWatch", ex, true);
        }
        fireOnMessage((short)0, ControlProtocol.WATCH_CHANNEL, buf);
    }

//   -------------- New channel notices --------------

    /**
     * Adds a listener for new channel notices.  The first listener asks the
     * server for the notices.
     * 
     * @param lst   The listener; it gets a {@link ChannelEvent} with the name.
     */
    public void addNewChannelListener(ChannelListener lst)
    {
        boolean first;
        synchronized (listenLock)
        {
            if (ncListeners.contains(lst))
                return;
            first = ncListeners.isEmpty();
            List<ChannelListener> copy = new ArrayList<ChannelListener>(ncListeners);
            copy.add(lst);
            ncListeners = copy;
        }
        if (first)
            setNewChannelNotify(true);
    }

    /**
     * Removes a listener for new channel notices.  After the last one the server
     * is told to stop them.
     * 
     * @param lst   The listener.
     */
    public void removeNewChannelListener(ChannelListener lst)
    {
        synchronized (listenLock)
        {
            if (!ncListeners.contains(lst))
                return;
            List<ChannelListener> copy = new ArrayList<ChannelListener>(ncListeners);
            copy.remove(lst);
            ncListeners = copy;
        }
        if (ncListeners.isEmpty())
            setNewChannelNotify(false);
    }

    /**
     * Tells the new channel listeners of a new channel.
     * 
     * @param name   The channel name.
     */
    protected void fireNewChannelEvent(String name)
    {
        ChannelEvent e = new ChannelEvent(this, name, 0);
        for (ChannelListener l : ncListeners)
        {
            try { l.channelStateChanged(e); }
            catch (Exception ex)
            {
                LogSupport.exception(this, "fireNewChannelEvent", ex, true);
            }
        }
    }

//   -------------- Properties --------------

    /**
     * Returns a change set whose commit sends shared property changes.
     * 
     * @return A new change set.
     */
    public PropertyChangeSet getPropertyChangeSet()
    {
        return new PropertyChangeSet(this);
    }

    /**
     * Reads one DEFINE_PROPERTIES entry and defines the property in the stores
     * of its scope: the client list, or the template and every member or group.
     * 
     * @param str   The message stream.
     * @return False at the end of the entries.
     */
    protected boolean decodePropertyDef(DataInputStream str)
    {
        try
        {
            short id = str.readShort();
            if (id <= 0)
                return false;
            String name = str.readUTF();
            byte scope = str.readByte();
            PropertyValue value = PropertyValue.decode(str);
            switch (scope)
            {
                case ControlProtocol.GLOBAL_SCOPE:
                    clients.defineSharedProperty(name, id, value);
                    break;
                case ControlProtocol.CLIENT_SCOPE:
                    clients.clientTemplate.defineSharedProperty(name, id, value);
                    for (ClientInfo ci : clients.members.values())
                        ci.defineSharedProperty(name, id, value);
                    break;
                case ControlProtocol.GROUP_SCOPE:
                    clients.groupTemplate.defineSharedProperty(name, id, value);
                    for (ClientGroup g : clients.groups.values())
                        g.defineSharedProperty(name, id, value);
                    break;
            }
            return true;
        }
        catch (Exception ex)
        {
            LogSupport.exception(this, "decodePropertyDef", ex, true);
            return false;
        }
    }

    /**
     * Reads one SET_PROPERTIES entry and hands it to the store it names.
     * 
     * @param changeSet   The change set collecting relays (on the server).
     * @param from        The sender's address.
     * @param str         The message stream.
     * @return False at the end of the entries.
     */
    protected boolean decodeProperty(PropertyChangeSet changeSet, short from,
                                     DataInputStream str)
    {
        try
        {
            short id = str.readShort();
            if (id <= 0)
                return false;
            byte scope = str.readByte();
            short addr = -32767;
            if (scope == ControlProtocol.CLIENT_SCOPE || scope == ControlProtocol.GROUP_SCOPE)
                addr = str.readShort();
            PropertyValue value = PropertyValue.decode(str);
            PropertyStore store = null;
            switch (scope)
            {
                case ControlProtocol.GLOBAL_SCOPE:
                    store = clients;
                    break;
                case ControlProtocol.CLIENT_SCOPE:
                    store = clients.get(addr);
                    break;
                case ControlProtocol.GROUP_SCOPE:
                    store = clients.getClientGroup(addr);
                    break;
            }
            if (store != null)
                store.onSetProperty(changeSet, id, from, value);
            return true;
        }
        catch (Exception ex)
        {
            LogSupport.exception(this, "decodeProperty", ex, true);
            return false;
        }
    }

    /**
     * Writes one DEFINE_PROPERTIES entry.
     */
    protected void encodePropertyDef(DataOutputStream str, String prop, short id,
                                     byte scope, PropertyValue value)
    {
        try
        {
            str.writeShort(id);
            str.writeUTF(prop);
            str.writeByte(scope);
            value.encode(str);
        }
        catch (IOException ex)
        {
            LogSupport.exception(this, "encodePropertyDef", ex, true);
        }
    }

    /**
     * Writes one SET_PROPERTIES entry; the address is only written for client
     * and group scope.
     */
    protected void encodeProperty(DataOutputStream str, byte scope, short addr,
                                  short id, PropertyValue value)
    {
        try
        {
            str.writeShort(id);
            str.writeByte(scope);
            if (scope == ControlProtocol.CLIENT_SCOPE || scope == ControlProtocol.GROUP_SCOPE)
                str.writeShort(addr);
            value.encode(str);
        }
        catch (IOException ex)
        {
            LogSupport.exception(this, "encodeProperty", ex, true);
        }
    }

    /**
     * Ends the DEFINE_PROPERTIES entries written to a buffer and sends them.
     * 
     * @param str   The buffer's payload stream.
     * @param buf   The buffer.
     * @param to    The destination.
     */
    protected void sendPropertyDef(DataOutputStream str, ProtocolBuffer buf, short to)
    {
        try
        {
            str.writeShort(0);
            str.close();
        }
        catch (IOException ex)
        {
            LogSupport.exception(this, "sendPropertyDef", ex, true);
        }
        fireOnMessage(to, ControlProtocol.DEFINE_PROPERTIES, buf);
    }
}
