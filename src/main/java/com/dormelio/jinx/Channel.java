package com.dormelio.jinx;

import com.dormelio.util.Debug;
import com.dormelio.util.DebugFlag;
import com.dormelio.util.ObjectPool;
import com.dormelio.util.PooledObject;
import com.dormelio.util.SwingRunnerSupport;
import com.dormelio.util.log.LogSupport;

import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.TooManyListenersException;

/**
 * Communication Channel.  A <em>Channel</em> represents a single logical channel 
 * carried on a {@link Connection}, and permits bi-directional data exchange between 
 * Client community members.
 */

public class Channel
    implements MessageListener,
               ChannelDataListener
{
    /**
     * Urgency value for bulk data.
     */
    public static final byte  BULK_DATA       = -2;
    /**
     * Urgency value for non-urgent data.
     */
    public static final byte  NON_URGENT_DATA = -1;
    /**
     * Urgency value for normal data.
     */
    public static final byte  NORMAL_DATA     = 0;
    /**
     * Urgency value for expedited data.
     */
    public static final byte  EXPEDITED_DATA  = 1;
    /**
     * Urgency value for urgent data.
     */
    public static final byte  URGENT_DATA     = 2;

    /**
     * Static, so setSwingDelivery on any one channel switches the delivery mode for every Channel
     * at once.
     */
    private static ObjectPool runPool         = null;

    String                    name            = null;
    byte                      priority        = URGENT_DATA;
    /**
     * -1 means the channel is down; isUp and the transmit methods require id >= 0 and a message
     * listener.
     */
    byte                      id              = -1;
    /**
     * -32767 means no address has been assigned yet. Outgoing events with this source take the
     * channel's address, and showChannelData omits the sender.
     */
    short                     address         = -32767;
    JinxProtocol              protocol        = null;
    DebugFlag                 trace           = null;

    MessageListener           mListener       = null;
    ChannelListener           cListener       = null;
    ChannelDataListener       dListener       = null;
    TransmitStatusListener    tListener       = null;
    ArrayList<ParticipantListener>  pListener = new ArrayList<ParticipantListener>();
    Object                    listenLock      = new Object();

    Connection                connection      = null;

    /**
     * Carries one channel data event to the Swing thread. It is pooled, and it gives itself and
     * its event copy back after delivery.
     */
    static class Deliverer
        extends PooledObject
        implements Runnable
    {
        private ChannelDataListener l;
        private ChannelDataEvent    e;
        private Channel             c;

        public void init(ChannelDataListener l,
                         ChannelDataEvent e,
                         Channel c)
        {
            this.l = l;
            // Cloned because onMessage disposes the original event as soon as fireChannelDataEvent
            // returns, which may be before the Swing thread runs this.
            this.e = (ChannelDataEvent)e.clone();
            this.c = c;
        }

        @Override
        public void poCleanup()
        {
            l = null;
            e = null;
            c = null;
        }

        @Override
        public void run()
        {
            try
            {
                l.onChannelData(e);
            }
            catch (Throwable t)
            {
                LogSupport.exception(this,
                                     "run",
                                     t,
                                     true,
                                     "processing " + c.showChannelData(e));
            }
            // Disposal happens even if the listener threw, because the exception is caught above.
            e.dispose();
            this.dispose();
        }
    }

    /**
     * Creates a new channel object.  A channel object represents a communication
     * channel between multiple clients.
     * 
     * @param name           The name of this channel.
     * @param priority       The priority for this channel. 
     * @param cl             The {@link ChannelListener} for this channel.
     * @param dl             The {@link ChannelDataListener} for this channel.
     * @param con            The {@link Connection} carrying this channel.
     */

    protected Channel(String name,
                      byte priority,
                      ChannelListener cl,       
                      ChannelDataListener dl,
                      Connection con)
    {
        this.name = name;
        this.priority = priority;
        this.cListener = cl;
        this.dListener = dl;
        this.connection = con;

        this.protocol = null;
        this.trace = DebugFlag.get("jinx.protocol." + name);
    }

    /**
     * Returns the name of this Channel.
     * 
     * @return The name of this channel.
     */
      
    public String getName()
    {
        return name;
    }

    /**
     * Returns the channel ID for a channel.
     * 
     * @return The channel ID for a channel.
     */
      
    public byte getChannelID()
    {
        return id;
    }

    /**
     * Returns the delivery priority of this channel.
     * 
     * @return The delivery priority. 
     */
    
    public byte getPriority()
    {
        return priority;
    }

    /**
     * Sets the {@link JinxProtocol} to be used to translate a Channel's event data into
     * strings for display.  Otherwise, the contents are displayed as command data.
     * 
     * @param proto   The protocol object.
     */
     
    public void setProtocol(JinxProtocol proto)
    {
        protocol = proto;
    }

    /**
     * Returns the {@link JinxProtocol} used to translate a Channel's event data into
     * strings for display.
     * 
     * @return The protocol object.
     */

    public JinxProtocol getProtocol()
    {
        return protocol;
    }

    /**
     * Returns the connection that this Channel is a part of. 
     * 
     * @return The parent connection for this Channel object.
     */

    public Connection getConnection()
    {
        return connection;
    }

//   -------------- MessageListener listener api --------------

     /**
     * Determines whether listener notifications should be delivered via swing
     * dispatch.  If so, listener callbacks are delivered from the Swing event
     * thread to simplify GUI synchronization.
     * 
     * @param useSwing   True to use Swing dispatch, false to use the communication 
     *                  thread.
     */

    public void setSwingDelivery(boolean useSwing)
    {
        // Returning early keeps the existing pool when the mode does not change.
        if (useSwing == getSwingDelivery()) return;

        if (useSwing) runPool = ObjectPool.getInstance(Deliverer.class);
        else runPool = null;
    }

    /**
     * Determines whether listener notifications should be delivered via swing dispatch.
     * 
     * @return  True to deliver listener callbacks from the Swing thread, false to deliver 
     *          listener callbacks from a communication thread.
     */
  
    public boolean getSwingDelivery()
    {
        return runPool != null;
    }

    /**
     * Adds a {@link MessageListener} to this channel.
     * 
     * @param  lst    The MessageListener to be added.
     * @throws TooManyListenersException
     */

    public void addMessageListener(MessageListener lst)
        throws java.util.TooManyListenersException
    {
        // Only one message listener is allowed; remove it before adding another.
        if (mListener != null)
            throw new java.util.TooManyListenersException
                ("Only one MessageListener allowed on a Channel");
        Debug.lockEnter(this, "addMessageListener", "listenLock", listenLock);
        synchronized(listenLock)
        {
            mListener = lst;
        }
        Debug.lockLeave(this, "addMessageListener", "listenLock", listenLock);
    }

    /**
     * Removes a {@link MessageListener} from this channel.
     * 
     * @param  lst   The MessageListener to be removed.
     */
    
    public void removeMessageListener(MessageListener lst)
    {
        Debug.lockEnter(this, "removeMessageListener", "listenLock", listenLock);
        synchronized(listenLock)
        {
            if (mListener == lst)
                mListener = null;
        }
        Debug.lockLeave(this, "removeMessageListener", "listenLock", listenLock);
    }

//   -------------- TransmitStatusListener listener api --------------

    /**
     * Adds a {@link TransmitStatusListener} to this channel.
     * 
     * @param lst   The TransmitStatusListener
     * @throws TooManyListenersException 
     */
    public void addTransmitStatusListener(TransmitStatusListener lst)
        throws java.util.TooManyListenersException
    {
        if (tListener != null)
            throw new java.util.TooManyListenersException
                ("Only one TransmitStatusListener allowed on a Channel");
        Debug.lockEnter(this, "addTransmitStatusListener", "listenLock", listenLock);
        synchronized(listenLock)
        {
            tListener = lst;
        }
        Debug.lockLeave(this, "addTransmitStatusListener", "listenLock", listenLock);
    }

    /**
     * Removes a {@link TransmitStatusListener} from this channel.
     * 
     * @param lst  The TransmitStatusListener
     */
      
    public void removeTransmitStatusListener(TransmitStatusListener lst)
                
    {
        Debug.lockEnter(this, "removeTransmitStatusListener", "listenLock", listenLock);
        synchronized(listenLock)
        {
            if (tListener == lst)
                tListener = null;
        }
        Debug.lockLeave(this, "removeTransmitStatusListener", "listenLock", listenLock);
    }

//   -------------- Data methods --------------

    /**
     * Transmits the data carried by the event at normal urgency.
     * 
     * @param event  The ChannelData event object containing the data.
     */
     
    public void onChannelData(ChannelDataEvent event)
    {
        onChannelData(event, NORMAL_DATA);
    }

    /**
     * Transmits the data carried by the event, adjusting the channel priority
     * by <code>urgency</code>.
     * 
     * @param event    The ChannelData event object containing the data.
     * @param urgency  Value subtracted from the channel priority, clamped to 0..4.
     *                 Usually one of
     *                 {@link Channel#BULK_DATA}, 
     *                 {@link Channel#NON_URGENT_DATA}, 
     *                 {@link Channel#NORMAL_DATA}, 
     *                 {@link Channel#EXPEDITED_DATA}, or 
     *                 {@link Channel#URGENT_DATA}.
     */
   
    public void onChannelData(ChannelDataEvent event, byte urgency)
    {
        // Higher urgency gives a lower pri value. With priority 2: EXPEDITED_DATA gives 1,
        // URGENT_DATA gives 0, and BULK_DATA gives 4. Results outside 0..4 are clamped below.
        byte pri = (byte)(priority - urgency);
        if (id < 0 || mListener == null)
            throw new IllegalStateException("Invalid state - Channel " + name + " is down.");
        if (pri < 0) pri = 0;
        if (pri > 4) pri = 4;

        if (trace.show() || DebugFlags.PROTOCOL.show())
            LogSupport.message(this, "onChannelData",
                               "xmit("+pri+") - " + showChannelData(event));
        // A source of -32767 means the event did not set one, so the channel's own address is sent
        // instead.
        short from = event.getSourceAddress();
        if (from == -32767)
            from = address;
        MessageEvent e = MessageEvent.getInstance
            (this,
             from,
             event.getDestinationAddress(),
             event.getGroupID(connection.getGroupID()),
             pri,
             id,
             event.getCommand(),
             event.removeBuffer());
        fireOnMessage(e);               //dispose of e is through xmit
        // The payload buffer was moved into the message by removeBuffer, so only the empty event
        // shell is disposed here. Callers must not use the event after this call.
        event.dispose();
    }

    /**
     * Requests transmission completion notification for a community member.
     * 
     * @param addr   The address of the community member; must not be negative.
     */
     
    public void requestCompletionNotify(short addr)
    {
        requestCompletionNotify(addr, NORMAL_DATA, null);
    }

    /**
     * Requests transmission completion notification for a community member. 
     * The {@link TransmitStatusEvent} will carry the <code>context</code> Object.
     * 
     * @param addr       The address of the community member; must not be negative.
     * @param context    The context object.
     */
      
    public void requestCompletionNotify(short addr, Object context)
    {
        requestCompletionNotify(addr, NORMAL_DATA, context);
    }

    /**
     * Requests transmission completion notification for a community member.
     * 
     * @param addr      The address of the community member; must not be negative.
     * @param urgency   Value subtracted from the channel priority, clamped to 0..4.
     */
        
    public void requestCompletionNotify(short addr, byte urgency)
    {
        requestCompletionNotify(addr, urgency, null);
    }

    /**
     * Requests transmission completion notification for a community member.
     * 
     * @param addr      The address of the community member; must not be negative.
     * @param urgency   Value subtracted from the channel priority, clamped to 0..4.
     * @param context   The context object.
     */
  
    public void requestCompletionNotify(short addr,
                                        byte urgency,
                                        Object context)
    {
        byte pri = (byte)(priority - urgency);
        if (id < 0 || mListener == null)
            throw new IllegalStateException("Invalid state - Channel " + name + " is down.");
        // Negative addresses are rejected; showChannelData treats -1 and -2 as All and Others.
        if (addr < 0)
            throw new IllegalArgumentException
                ("Invalid address " + addr + " for completion notification.");
        if (pri < 0) pri = 0;
        if (pri > 4) pri = 4;
        TransmitStatusEvent e = new TransmitStatusEvent
            (this, pri, address, addr, id, context);
        // The request goes outward through the message listener. tListener only sees events that
        // arrive through onTransmitStatus.
        try { mListener.onTransmitStatus(e); }
        catch (Exception ex)
        {
            LogSupport.exception(this, "requestCompletionNotify", ex, true);
        }
    }

    /**
     * Delivers a message from a community member.
     * 
     * @param msg  The message to be delivered.      
     */    
    public void onMessage(MessageEvent msg)
    {
        // The content is cloned so that disposing e below leaves msg's own buffer alone.
        ChannelDataEvent e = ChannelDataEvent.getInstance
            (this,
             msg.getDestinationAddress(),
             msg.getSourceAddress(),
             msg.getGroupID(),
             name,
             msg.getPriority(),
             msg.getCommand(),
             (ProtocolBuffer)msg.getContent().clone());
        fireChannelDataEvent(msg.getPriority(), e);
        e.dispose();
    }

    /**
     * Delivers a transmit status notification to the TransmitStatusListener.
     * 
     * @param event    The transmit status event. 
     */    
    public void onTransmitStatus(TransmitStatusEvent event)
    {
        // The field is read once so that a concurrent removal between the null check and the call
        // cannot cause a NullPointerException.
        TransmitStatusListener lst = tListener;
        if (lst == null) return;
        try { lst.transmitStatusChange(event); }
        catch (Throwable t)
        {
            LogSupport.exception(this, "onTransmitStatus", t, true);
        }
    }

//   -------------- Jinx utility methods --------------

    /**
     * Determines if the channel is currently enabled for communication.
     *  
     * @return  True if the channel is enabled for communication, otherwise false.
     */
    public boolean isUp()
    {
        return id >= 0 && mListener != null;
    }

    /**
     * Returns a controller that will notify this channel of events.
     * 
     * @return The channel event notification controller.
     */
    protected ChannelController getController()
    {
        return new ChannelController()
        {
            public void chnlUp(short addr, byte id)
            {
                Channel.this.up(addr, id);
            }

            public void chnlDown()
            {
                Channel.this.down();
            }

            public void chnlAbort()
            {
                Channel.this.abort();
            }

            public void chnlJoin(short addr)
            {
                Channel.this.join(addr);
            }

            public void chnlLeave(short addr)
            {
                Channel.this.leave(addr);
            }

        };
    }

    private void up(short addr, byte id)
    {
        this.id = id;
        this.address = addr;
        // Action codes used by this class: 1 on up, 2 on down, 3 on abort.
        fireChannelEvent(1);
        // The watch is needed only when participant listeners exist. If they are added later,
        // addParticipantListener turns it on.
        if (!pListener.isEmpty())
            connection.setWatch(id, true);
    }

    private void down()
    {
        // Only a channel that is up (id >= 0) is taken down, and once id is -1 further calls do
        // nothing, so listeners get a single down event.
        if (id >= 0)
        {
            if (!pListener.isEmpty())
                connection.setWatch(id, false);
            id = -1;
            fireChannelEvent(2);
        }
    }

    private void abort()
    {
        fireChannelEvent(3);
    }

    private void join(short addr)
    {
        ParticipantEvent pe = new ParticipantEvent(this, this, addr);
        // pListener is replaced rather than modified when listeners change, so this loop runs
        // without the lock over a list that cannot change under it.
        for (ParticipantListener pl : pListener)
        {
            try { pl.joinChannel(pe); }
            catch (Exception ex)
            {
                LogSupport.exception(this, "join", ex, true);
            }
        }
    }

    private void leave(short addr)
    {
        ParticipantEvent pe = new ParticipantEvent(this, this, addr);
        for (ParticipantListener pl : pListener)
        {
            try { pl.leaveChannel(pe); }
            catch (Exception ex)
            {
                LogSupport.exception(this, "leave", ex, true);
            }
        }
    }

    /**
     * Adds a listener notified when participants join or leave this channel. 
     * 
     * @param pl   The participant listener to add.
     */

    public void addParticipantListener(ParticipantListener pl)
    {
        boolean setWatch = false;

        Debug.lockEnter(this, "addParticipantListener", "listenLock", listenLock);
        synchronized (listenLock)
        {
            // True only when this is the first listener, so the watch is turned on once.
            setWatch = pListener.isEmpty();
            if (!pListener.contains(pl))
            {
                // Copy-on-write keeps the unlocked iteration in join and leave working on a stable
                // list.
                ArrayList<ParticipantListener> copy =
                    new ArrayList<ParticipantListener>(pListener);
                copy.add(pl);
                pListener = copy;
            }
        }
        Debug.lockLeave(this, "addParticipantListener", "listenLock", listenLock);

        // Called outside listenLock. The id passed is whatever the channel holds now, which is -1
        // before up.
        if (setWatch)
            connection.setWatch(id, true);
    }

    /**
     * Removes a participant listener from this channel.
     * 
     * @param pl   The participant listener to remove.
     */
    public void removeParticipantListener(ParticipantListener pl)
    {
        boolean clrWatch = false;

        Debug.lockEnter(this, "removeParticipantListener", "listenLock", listenLock);
        synchronized (listenLock)
        {
            if (pListener.contains(pl))
            {
                ArrayList<ParticipantListener> copy =
                    new ArrayList<ParticipantListener>(pListener);
                copy.remove(pl);
                // The watch is cleared only when the last listener leaves.
                clrWatch = copy.isEmpty();
                pListener = copy;
            }
        }
        Debug.lockLeave(this, "removeParticipantListener", "listenLock", listenLock);

        if (clrWatch)
            connection.setWatch(id, false);
    }

    /**
     * Fires the {@link ChannelEvent}.
     * 
     * @param action  The action that occurred.
     */

    private void fireChannelEvent(int action)
    {
        if (cListener == null) return;

        ChannelEvent e = new ChannelEvent(this, name, action);
        if (DebugFlags.CHANNELS.show())
            LogSupport.message(this, "fireChannelEvent", e.toString());
        // A non-null runPool means Swing delivery. Channel state events use a new
        // SwingChannelEvent each time instead of a pooled Deliverer.
        if (runPool != null)
            SwingRunnerSupport.invokeLater(new SwingChannelEvent(cListener, e));
        else try { cListener.channelStateChanged(e); }
        catch (Exception ex)
        {
            LogSupport.exception(this, "fireChannelEvent", ex, true);
        }
    }

    /** 
     * Delivers a channel event to a listener on the Swing thread.
     */
    class SwingChannelEvent implements Runnable
    {
        private ChannelListener l;
        private ChannelEvent    e;

        public SwingChannelEvent(ChannelListener l, ChannelEvent e)
        {
            this.l = l;
            this.e = e;
        }

        public void run()
        {
            try 
            { 
                l.channelStateChanged(e); 
             }
            catch (Exception ex)
            {
                LogSupport.exception(this, "run", ex, true);
            }
        }
    }
 
    /**
     * Fires the <CODE>ChannelDataEvent</CODE>.
     * 
     * @param pri     The priority of the event. 
     * @param   event The {@link ChannelDataEvent}.
     */   
    private void fireChannelDataEvent(byte pri, ChannelDataEvent event)
    {
        if (dListener == null) return;
        if (trace.show() || DebugFlags.PROTOCOL.show())
            LogSupport.message(this, "fireChannelDataEvent",
                               "recv("+pri+") - " + showChannelData(event));
        if (runPool != null)
        {
            Deliverer runnable = (Deliverer)runPool.alloc();
            // init copies the event, so the caller can dispose its own right after this returns.
            runnable.init(dListener, event, this);
            SwingRunnerSupport.invokeLater(runnable);
        }
        else try { dListener.onChannelData(event); }
        catch (Throwable t)
        {
            LogSupport.exception(this, "fireChannelDataEvent", t, true,
                                 "processing " + showChannelData(event));
        }
    }

    /**
     * Fires the <CODE>MessageEvent</CODE>.
     * 
     * @param event    The {@link MessageEvent} object.
     */   
  
    private void fireOnMessage(MessageEvent event)
    {
        // Without a listener the event is disposed here; otherwise the listener takes charge of
        // it.
        if (mListener == null)
        {
            event.dispose();
            return;
        }
        try { mListener.onMessage(event); }
        catch (Exception ex)
        {
            LogSupport.exception(this, "fireOnMessage", ex, true);
        }
    }

    private String showChannelData(ChannelDataEvent e)
    {
        StringBuffer b = new StringBuffer();
        DataInputStream str = e.read();
        short from = e.getSourceAddress();
        short to = e.getDestinationAddress();
        // Address 0 is shown as the Server and -32767 as no sender. For destinations, -1 is All
        // and -2 is Others.
        switch (from)
        {
            case 0:
                b.append("from Server");
                break;
            case -32767:
                break;
            default:
                b.append("from ");
                b.append(from);
                break;
        }
        b.append(" to ");
        switch (to)
        {
            case 0:
                b.append("Server");
                break;
            case -1:
                b.append("All");
                break;
            case -2:
                b.append("Others");
                break;
            default:
                b.append(to);
                break;
        }
        b.append(" on ");
        b.append(name);
        if (protocol != null)
        {
            b.append(": ");
            b.append(protocol.messageToString(e.getCommand(), str));
        }
        else
        {
            b.append(": cmd=");
            b.append(e.getCommand());
            b.append(",");
            b.append(e.size());
            b.append(" bytes");
        }
        // The stream was opened only for display, so errors on close are ignored.
        try { str.close(); }
        catch (Exception ex) { }
        return b.toString();
    }

    @Override
    public String toString()
    {
        return name + " channel(p=" + priority + ",id=" + id + ")";
    }

}
