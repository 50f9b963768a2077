/*
 * Live client side of a Connection that sends control requests to the server at address 0 and
 * decodes the control messages the server sends back. Channels are requested by name, and the
 * server answers with DEFINE_CHANNEL carrying the name and an id. The handler then wires the
 * channel and connector to each other, brings the channel up and replies CHANNEL_UP. Other
 * commands update members, groups, properties and session timing through the client manager.
 * connectionStatusChanged resets timing on connect and tears down channel, group and member state
 * on disconnect before forwarding the event.
 */
package com.dormelio.jinx;

import com.dormelio.util.log.LogSupport;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.TooManyListenersException;

/**
 * Generic client connection to the server.  This class represents a connection 
 * to the Jinx server, and client management components for tracking peers on the 
 * server.
 * 
 * @see     Connection
 */

public class Client
    extends Connection
{
    /** The connection type. Defaults to type GENERIC_CLIENT.
     * 
     * @see Connection
     * 
     * @return the connection type
     */
    @Override
    public Type getConnectionType()
    {
        return Type.GENERIC_CLIENT;
    }

    /**
     * Identifies whether this client represents a replay instead of a live connecion.
     * This class represents live connection, so the method returns false.
     * 
     * @return false
     */

    public boolean isPlayback()
    {
        return false;
    }

    /**
     * Identifies whether this client obfuscates names.  This class does not, 
     * so returns false.
     * 
     * @return false
     */

    public boolean isObfuscatingNames()
    {
        return false;
    }

    /**
     * Asks the server to activate a channel.
     * 
     * @param chnl     The Channel to activate.
     */

    @Override
    protected void activateChannel(Channel chnl)
    {
        ProtocolBuffer b = ProtocolBuffer.getInstance();
        DataOutputStream str = b.addPayload();

        if (DebugFlags.CHANNELS.show())
            LogSupport.message(this, "activateChannel",
                               "Activating channel '" + chnl.getName() + "'");
        try
        {
            // Activation is requested by name because a channel's id stays -1 until the server
            // assigns one in DEFINE_CHANNEL.
            str.writeUTF(chnl.getName());
            str.close();
        }
        catch (Exception ex)
        {
            LogSupport.exception(this, "activateChannel", ex, true);
        }
        // A write failure is only logged, so the request is still sent with whatever was written.
        fireOnMessage((short)0, ControlProtocol.REQUEST_CHANNEL, b);
    }

    /**
     * Asks the server to deactivate a channel.
     * 
     * @param chnl     The Channel to deactivate.
     */

    @Override
    protected void deactivateChannel(Channel chnl)
    {
        ProtocolBuffer b = ProtocolBuffer.getInstance();
        DataOutputStream str = b.addPayload();

        if (DebugFlags.CHANNELS.show())
            LogSupport.message(this, "deactivateChannel",
                               "Deactivating channel '" + chnl.getName() + "'");
        try
        {
            // Deactivation identifies the channel by the id the server assigned, not by name.
            str.writeByte(chnl.getChannelID());
            str.close();
        }
        catch (Exception ex)
        {
            LogSupport.exception(this, "deactivateChannel", ex, true);
        }
        fireOnMessage((short)0, ControlProtocol.RELEASE_CHANNEL, b);
    }

    /**
     * Sends a control message on the control channel.
     * 
     * @param to    The destination.
     * @param cmd   The command byte.
     * @param b     The data buffer.
     */

    protected void fireOnMessage(short to, byte cmd, ProtocolBuffer b)
    {
        // Every control message carries this client's address and current group,
        // ControlProtocol.PRIORITY and channel id 0.
        MessageEvent e = MessageEvent.getInstance
            (this,
             getAddress(), to, getGroupID(), ControlProtocol.PRIORITY,
             (byte)0, cmd, b);
        try
        {
            // Exceptions from sending are logged here, so callers of fireOnMessage never see them.
            fireMessage(e);
        }
        catch (Exception ex)
        {
            LogSupport.exception(this, "fireOnMessage", ex, true);
        }
    }

    /**
     * Sends a control message with an empty payload to the destination address.
     * 
     * @param to            The transmission address.      
     * @param cmd           The command byte.
     */     

    protected void fireOnMessage(short to, byte cmd)
    {
        fireOnMessage(to, cmd, ProtocolBuffer.getInstance());
    }

    /**
     * Handles connection status changes.  On connect the session timing is reset;
     * on disconnect channels are deactivated and client state is cleared.  The
     * event is then passed on to the connection listeners.
     * 
     * @param event  The {@link ConnectionEvent}.
     */

    public void connectionStatusChanged(ConnectionEvent event)
    {
        // Actions 2 and 3 are the only ones with local handling; every action, including these, is
        // then forwarded by fireConnectionEvent.
        switch (event.getAction())
        {
            case 2:
                // The watch request is sent again on connect only while new-channel listeners
                // exist.
                if (!ncListeners.isEmpty())
                    setNewChannelNotify(true);
                // The offset stays 0 until SESSION_TIME supplies the server's timing.
                sessionTimeBase = System.currentTimeMillis();
                connectionOffset = 0L;
                break;
            case 3:
                deactivateAllChannels();
                // A client in a nonzero group is moved back to group 0 in both the connector and
                // the client manager, and only when a connector exists.
                if (connector != null && getGroupID() != 0)
                {
                    connector.setGroupID((short)0);
                    clientMgr.groupJoin(
                        (short)0, getAddress());
                }
                clientMgr.clientClear();
                clients.resetProperties();
                break;
        }
        fireConnectionEvent(event);
    }

    /**
     * Processes control messages received from the server.
     * 
     * @param msg     Message received.
     * @return        False if the command was not recognized, otherwise true.
     */

    protected boolean defaultMessageHandler(MessageEvent msg)
    {
        // The stream is opened before any check so that every return path can close it.
        DataInputStream str = msg.read();
        boolean processed = true;

        // Messages that arrive while disconnected are dropped but reported as handled, so
        // onMessage logs no error for them.
        if (!isConnected())
        {
            try { str.close(); }
            catch (IOException ex) { }
            return true;
        }
        traceMessage("recv", msg);

        // Only the server at address 0 may send control commands; messages from other senders are
        // ignored and also return true.
        if (msg.getSourceAddress() != 0)
        {
            try { str.close(); }
            catch (IOException ex) { }
            return true;
        }

        switch (msg.getCommand())
        {
            case ControlProtocol.DEFINE_CHANNEL:
                try
                {
                    // The DEFINE_CHANNEL payload is a UTF channel name followed by a one-byte id;
                    // names with no local channel are ignored.
                    String cName = str.readUTF();
                    byte cID = str.readByte();
                    Channel chnl = findChannel(cName);
                    if (chnl != null)
                    {
                        try
                        {
                            // The connector gets the channel as its listener for id cID, and the
                            // channel gets the connector as its MessageListener, which
                            // Channel.isUp requires along with a non-negative id.
                            connector.addMessageListener(cID, chnl);
                            chnl.addMessageListener(connector);
                        }
                        catch (TooManyListenersException ex)
                        {
                            // A TooManyListenersException from either registration is logged, and
                            // the channel is still brought up and confirmed.
                            LogSupport.exception(this, "defaultMessageHandler", ex, true);
                        }
                        // chnlUp stores the id and address, fires channel event 1 and, when
                        // participant listeners exist, enables the connection's watch for this id.
                        chnl.getController().chnlUp(getAddress(), cID);
                        ProtocolBuffer buf = ProtocolBuffer.getInstance();
                        DataOutputStream wstr = buf.addPayload();
                        wstr.writeByte(cID);
                        wstr.close();
                        // The reply echoes the id back to the server as CHANNEL_UP.
                        fireOnMessage((short)0,
                                      ControlProtocol.CHANNEL_UP, buf);
                    }
                }
                catch (IOException ex)
                {
                    LogSupport.exception(this, "defaultMessageHandler", ex, true);
                }
                break;
            case ControlProtocol.ABORT_CHANNEL:
                try
                {
                    String cName = str.readUTF();
                    Channel chnl = findChannel(cName);
                    if (chnl != null)
                    {
                        // The abort event is fired before the channel is removed, so listeners
                        // still see it attached to the connection.
                        chnl.getController().chnlAbort();
                        removeChannel(chnl);
                    }
                }
                catch (IOException ex)
                {
                    LogSupport.exception(this, "defaultMessageHandler", ex, true);
                }
                break;
            case ControlProtocol.NEW_CHANNEL:
                try
                {
                    // NEW_CHANNEL carries a one-byte count followed by that many UTF names, and
                    // each name becomes a new-channel event.
                    int count = str.readByte();
                    for (int i = 0; i < count; i++)
                    {
                        String cName = str.readUTF();
                        fireNewChannelEvent(cName);
                    }
                }
                catch (IOException ex)
                {
                    LogSupport.exception(this, "defaultMessageHandler", ex, true);
                }
                break;
            case ControlProtocol.JOIN_CHANNEL:
            case ControlProtocol.LEAVE_CHANNEL:
                try
                {
                    // The payload is a channel id, a short count, then that many short addresses.
                    byte id = str.readByte();
                    short count = str.readShort();
                    // The post-decrement runs the body exactly count times: with count 2 it runs
                    // for 2 and 1 and stops at 0. Addresses are read even when the channel is
                    // unknown, which keeps the stream position consistent.
                    while (count-- > 0)
                    {
                        short addr = str.readShort();
                        Channel chnl = findChannel((short)id);
                        if (chnl != null)
                        {
                            if (msg.getCommand() == ControlProtocol.JOIN_CHANNEL)
                                chnl.getController().chnlJoin(addr);
                            else
                                chnl.getController().chnlLeave(addr);
                        }
                    }
                }
                catch (IOException ex)
                {
                    LogSupport.exception(this, "defaultMessageHandler", ex, true);
                }
                break;

            case ControlProtocol.ADD_MEMBER:
                try
                {
                    // ADD_MEMBER carries an int count, then for each member a name, a display
                    // name, an address and a group.
                    int count = str.readInt();
                    if (DebugFlags.CLIENTS.show())
                        LogSupport.message(this, "defaultMessageHandler",
                                           "Adding " + count + " clients");
                    for (int i = 0; i < count; i++)
                    {
                        String name = str.readUTF();
                        String disp = str.readUTF();
                        short addr = str.readShort();
                        short grp = str.readShort();
                        // Members already known by address are not added again.
                        if (clients.get(addr) == null)
                            clientMgr.clientAdd(name, disp, addr, grp);
                        // Seeing this client's own address in the list triggers activation of all
                        // channels; a failure is logged and the remaining members are still read.
                        if (addr == getAddress())
                        {
                            try { activateAllChannels(); }
                            catch (JinxChannelException ex)
                            {
                                LogSupport.exception(this, "defaultMessageHandler", ex, false);
                            }
                        }
                    }
                }
                catch (IOException ex)
                {
                    LogSupport.exception(this, "defaultMessageHandler", ex, true);
                }
                break;
            case ControlProtocol.REMOVE_MEMBER:
                try
                {
                    // REMOVE_MEMBER carries a single short address.
                    short addr = str.readShort();
                    clientMgr.clientRemove(addr);
                }
                catch (IOException ex)
                {
                    LogSupport.exception(this, "defaultMessageHandler", ex, true);
                }
                break;
            case ControlProtocol.DEFINE_PROPERTIES:
                // decodePropertyDef is called repeatedly until it returns false.
                while (decodePropertyDef(str)) { }
                break;
            case ControlProtocol.SET_PROPERTIES:
                {
                    short from = msg.getSourceAddress();
                    // The sender passed here is always 0, because messages from any other sender
                    // returned earlier.
                    while (decodeProperty(null, from, str)) { }
                }
                break;
            case ControlProtocol.CREATE_GROUP:
                try
                {
                    // CREATE_GROUP carries a short count, then for each group an id, a UTF name
                    // and a transient flag.
                    short count = str.readShort();
                    for (int i = 0; i < count; i++)
                    {
                        short id = str.readShort();
                        String name = str.readUTF();
                        boolean isTransient = str.readBoolean();
                        clientMgr.groupCreate(id, name, isTransient);
                    }
                }
                catch (IOException ex)
                {
                    LogSupport.exception(this, "defaultMessageHandler", ex, true);
                }
                break;
            case ControlProtocol.DELETE_GROUP:
                try
                {
                    // DELETE_GROUP carries a short count followed by that many group ids.
                    short count = str.readShort();
                    for (int i = 0; i < count; i++)
                    {
                        short id = str.readShort();
                        clientMgr.groupDelete(id);
                    }
                }
                catch (IOException ex)
                {
                    LogSupport.exception(this, "defaultMessageHandler", ex, true);
                }
                break;
            case ControlProtocol.JOIN_GROUP:
                try
                {
                    short grp = str.readShort();
                    short count = str.readShort();
                    // Membership is applied only to a group the client list already knows;
                    // otherwise the addresses are left unread and the stream is closed below.
                    if (clients.getClientGroup(grp) != null)
                    {
                        while (count-- > 0)
                        {
                            short addr = str.readShort();
                            // When this client is among the joining addresses, the connector
                            // records the new group as well as the client manager.
                            if (addr == getAddress())
                                connector.setGroupID(grp);
                            clientMgr.groupJoin(grp, addr);
                        }
                    }
                }
                catch (IOException ex)
                {
                    LogSupport.exception(this, "defaultMessageHandler", ex, true);
                }
                break;
            case ControlProtocol.RENAME_GROUP:
                try
                {
                    short grp = str.readShort();
                    String nm = str.readUTF();
                    // RENAME_GROUP carries the group id followed by its new UTF name.
                    clientMgr.groupRename(grp, nm);
                }
                catch (IOException iox)
                {
                    LogSupport.exception(this, "defaultMessageHandler", iox, true);
                }
                break;
            case ControlProtocol.SESSION_TIME:
                try
                {
                    // SESSION_TIME gives the server's base and offset. The stored offset subtracts
                    // the time already connected: an offset of 5000 with getConnectedMillis
                    // returning 1200 stores 3800.
                    long base = str.readLong();
                    long offset = str.readLong();
                    sessionTimeBase = base;
                    connectionOffset = offset - getConnectedMillis();
                }
                catch (IOException iox)
                {
                    LogSupport.exception(this, "defaultMessagehandler", iox, true);
                }
                break;
            // CHANNEL_PROTOCOL is accepted without any action, so it is not reported as unhandled.
            case ControlProtocol.CHANNEL_PROTOCOL:
                break;
            default:
                // An unrecognized command returns false, which makes onMessage log it as
                // unhandled.
                processed = false;
                break;
        }
        // All cases that reach the switch share this single close, including the unrecognized
        // ones.
        try { if (str != null) str.close(); }
        catch (IOException ex)
        {
            LogSupport.exception(this, "defaultMessageHandler", ex, true);
        }
        return processed;
    }

    /**
     * Processes a control message, logging an error if it is not handled.
     * 
     * @param msg     Message to be processed.      
     */

    public void onMessage(MessageEvent msg)
    {
        // Only a false result is reported; dropped and handled messages both return true.
        if (!defaultMessageHandler(msg))
            LogSupport.error(this, "onMessage",
                             "Unhandled control message command '"+msg.getCommand()+"'");
    }

    /**
     * Logs an error, since transmit status events are not expected here.
     * 
     * @param event   The {@link TransmitStatusEvent} received.       
     */    

    public void onTransmitStatus(TransmitStatusEvent event)
    {
        LogSupport.error(this, "onTransmitStatus",
                         "Unexpected transmit status event.");
    }

    /**
     * Tells the server whether to send new channel notifications.
     * 
     * @param  on    True if we use 'new channel' events, false otherwise.
     */

    @Override
    protected void setNewChannelNotify(boolean on)
    {
        ProtocolBuffer buf = ProtocolBuffer.getInstance();
        DataOutputStream str = buf.addPayload();
        try
        {
            str.writeBoolean(on);
            str.close();
            // Unlike activateChannel, the send is inside the try, so a write failure means nothing
            // is sent.
            fireOnMessage((short)0,
                          ControlProtocol.WATCH_CHANNELS, buf);
        }
        catch (Exception ex)
        {
            LogSupport.exception(this, "setNewChannelNotify", ex, true);
        }
    }
}
