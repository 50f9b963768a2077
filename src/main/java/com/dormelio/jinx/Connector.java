package com.dormelio.jinx;

import com.dormelio.util.log.LogSupport;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TooManyListenersException;

/**
 * This abstract class provides a common interface for connectors. It
 * dispatches incoming messages to one listener per channel and notifies
 * connection listeners of status changes.
 */

public abstract class Connector implements MessageListener
{
  /*-----------------------------------------------------------*\
  |*				 Instance Variables			*|
  \*-----------------------------------------------------------*/

  /** list of message listeners */
  private Map<Byte, MessageListener> mListener = new HashMap<Byte, MessageListener>();

  /** list of connection listeners */
  private List<ConnectionListener> cListener = new ArrayList<ConnectionListener>();

  /** synchronization lock of connection listeners */
  private Object connectionLock = new Object();

  /*-----------------------------------------------------------*\
  |*			     Abstract Methods				*|
  \*-----------------------------------------------------------*/

  /**
   * Disconnects this connector from it's session.
   */
  public abstract void disconnect();

  /**
   * Returns the address of this connector.
   * 
   * @return connector address
   */
  public abstract short getAddress();

  /**
   * Returns the group ID of this connector
   * 
   * @return group id
   */

  public abstract short getGroupID();

  /**
   * Sets the group ID of this connector
   * 
   */

  public abstract void setGroupID(short grp);

  /**
   * Returns the name of this connector.
   * 
   * @return connector name
   */
  public abstract String getName();

  /**
   * Returns information about how long we've been connected.
   * 
   * @return time since first connect
   */
  public abstract long getConnectedMillis();

  /**
   * Indicates whether the connection is currently active.
   * 
   * @return true if the connection is active, false otherwise
   */
  public abstract boolean isEnabled();

  /**
   * Returns the lock that is held while messages and connection status changes
   * are fired to the listeners of this connector.
   * 
   * @return the lock used when firing onMessage()
   */
  public Object getMessageLock()
  {
    // The listener map doubles as the dispatch lock. The fire methods and
    // add/removeMessageListener all hold it, so a caller holding it blocks every delivery and
    // every message listener registration on this connector.
    return mListener;
  }

  /*-----------------------------------------------------------*\
  |*			     Public Methods				*|
  \*-----------------------------------------------------------*/

  /**
   * Returns the maximum bytes per second that can be sent on this Connector.
   * 
   * @return the maximum bytes per second, -1 if there is no limit
   */
  public int getMaxXmitSpeed()
  {
    // A value of -1 means no limit; subclasses with a rate limit override this.
    return -1;
  }

  /**
   * Adds a <CODE>MessageListener</CODE> to this connector.
   * 
   * @param channel
   *          message channel
   * @param lst
   *          the listener
   * @throws TooManyListenersException
   *           if there is already a listener registered for the channel
   */
  public void addMessageListener(byte channel, MessageListener lst)
    throws TooManyListenersException
  {
    Byte key = Bytes.get(channel);

    synchronized (mListener)
    {
      // Only one listener per channel; a second registration fails rather than replacing the
      // first, even when it is the same listener.
      if (mListener.containsKey(key))
        throw new TooManyListenersException(
          "Only one message listener per channel for a Connector: " + channel
            + ", name: " + getName() + ", address: " + getAddress());

      mListener.put(key, lst);
    }
  }

  /**
   * Removes the <CODE>MessageListener</CODE> of a channel from the connector.
   * 
   * @param channel
   *          the message channel
   * @param lst
   *          the listener to be removed
   */
  public void removeMessageListener(byte channel, MessageListener lst)
  {
    Byte key = Bytes.get(channel);

    synchronized (mListener)
    {
      // Only the listener passed is removed; for any other, or none, this does nothing.
      if (mListener.get(key) == lst)
        mListener.remove(key);
    }
  }

  /**
   * Fires an onMessage event to the listener of the message's channel and
   * disposes the message afterwards.
   * 
   * @param message
   *          the incoming message
   */
  protected void fireOnMessage(MessageEvent message)
  {
    Byte key = Bytes.get(message.getChannel());

    if (DebugFlags.MESSAGES.show())
      LogSupport.message("Recv chnl=" + key + ", from="
        + message.getSourceAddress() + ", size="
        + message.getContent().getSize() + ", cmd=" + message.getCommand());

    // The listener runs while the map lock is held. Deliveries on all channels are therefore
    // serialized, and a slow listener delays every other channel and any message listener
    // registration.
    synchronized (mListener)
    {
      MessageListener lst = mListener.get(key);

      if (lst != null)
      {
        try
        {
          // The start time is taken every time, but it becomes an elapsed time only when delay
          // logging is on. For example, start 1000 and end 1250 give 250 ms, which is logged
          // because it exceeds 100 ms.
          long delta = System.currentTimeMillis();

          lst.onMessage(message);

          if (DebugFlags.DELAYS.show())
          {
            delta = System.currentTimeMillis() - delta;

            if (delta > 100)
              LogSupport.error(lst + " took " + delta + "ms to process "
                + message);
          }
        }
        catch (Throwable t)
        {
          // Throwable is caught so that even an Error from a listener is logged and the message is
          // still disposed below.
          LogSupport.exception(this, "fireOnMessage", t, true, "sending "
            + message.toString());
        }
      }

      // The message is disposed after every delivery attempt, even when no listener is registered
      // or the listener threw. Listeners must not keep it after onMessage returns.
      message.dispose();
    }
  }

  /**
   * Fires an onTransmitStatus event to the listener of the event's channel.
   * 
   * @param ev
   *          the transmit status object
   */
  protected void fireOnTranmitStatus(TransmitStatusEvent ev)
  {
    Byte key = Bytes.get(ev.getChannel());

    synchronized (mListener)
    {
      MessageListener lst = mListener.get(key);

      if (lst != null)
      {
        try
        {
          lst.onTransmitStatus(ev);
        }
        catch (Exception ex)
        {
          // Only Exception is caught here; an Error from the listener propagates to the caller.
          LogSupport.exception(this, "fireOnTransmitStatus", ex, true);
        }
      }
    }
  }

  /*-----------------------------------------------------------*\
  |*			    Abstract Methods				*|
  \*-----------------------------------------------------------*/

  /**
   * Notifies this Connector of an incoming message.
   * 
   * @param message
   *          the incoming message
   * 
   * @see #fireOnMessage(MessageEvent)
   */
  public abstract void onMessage(MessageEvent message);

  /*-----------------------------------------------------------*\
  |*			    Public Methods				*|
  \*-----------------------------------------------------------*/

  /**
   * Adds a connection listener.
   * 
   * @param lst
   *          the new listener
   */
  public void addConnectionListener(ConnectionListener lst)
  {
    synchronized (connectionLock)
    {
      // A listener is kept at most once; adding one already present does nothing.
      if (!cListener.contains(lst))
      {
        // Copy-on-write: the list is replaced, never changed in place, so a fire that is iterating
        // the old list is unaffected by concurrent adds and removes.
        List<ConnectionListener> copy = new ArrayList<ConnectionListener>(
          cListener);

        copy.add(lst);
        cListener = copy;
      }
    }
  }

  /**
   * Removes a connection listener.
   * 
   * @param lst
   *          the listener to be removed
   */
  public void removeConnectionListener(ConnectionListener lst)
  {
    synchronized (connectionLock)
    {
      if (cListener.contains(lst))
      {
        List<ConnectionListener> copy = new ArrayList<ConnectionListener>(
          cListener);

        copy.remove(lst);
        cListener = copy;
      }
    }
  }

  /**
   * Fires a status change to all connected listeners.
   * 
   * @param addr
   *          the address of the client causing the change
   * @param name
   *          the name of the client causing the change
   * @param what
   *          type of event
   * @param prev
   *          the previous state
   * @param why
   *          status explanation code
   * @param tx
   *          the Transceiver that fired the status change
   */
  public void fireConnectionStatusChanged(short addr, String name, byte what,
    byte prev, byte why, Transceiver tx)
  {
    ConnectionEvent e = new ConnectionEvent(this, addr, name, what, prev, why,
      tx);

    // Notification holds the message lock, not connectionLock. Status changes and message delivery
    // are serialized against each other, while adding or removing connection listeners is not
    // blocked. The for-each reads cListener once, so a listener added during this loop is not
    // notified by it.
    synchronized (mListener)
    {
      for (ConnectionListener l : cListener)
      {
        try
        {
          l.connectionStatusChanged(e);
        }
        catch (Exception ex)
        {
          LogSupport.exception(this, "fireConnectionStatusChanged", ex, true);
        }
      }
    }
  }
}
