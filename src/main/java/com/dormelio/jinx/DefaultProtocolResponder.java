package com.dormelio.jinx;

import com.dormelio.util.log.LogSupport;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * <EM>JINX</EM>
 * <P>
 *
 * @see ProtocolResponder
 * @see JinxProtocol
 *
 */
public class DefaultProtocolResponder implements ProtocolResponder
{
	/**
	 * A reference to the current protocol definition.
	 */
	private JinxProtocol protocol = null;

	/**
	 * The name of a channel used as an alternative to a protocol definition.
	 */
	private String cName = null;

	/**
	 * A reference to the <EM>JINX</EM> connection.
	 */
	protected Connection connection;

	/**
	 * A linked-list of channels used by this responder.
	 */
	protected LinkedList<Channel> channels = new LinkedList<Channel>();

	/**
	 * An optional listener for the channels acquired by this responder.
	 */
	private ChannelListener chnListener = null;

	/**
	 * An optional listener for channel data packets received on each channel.
	 */
	private ChannelDataListener dataListener = null;

	/**
	 * An optional collection of notable event listeners.
	 */
	private List<NotableEventListener> notableListeners = null;

	/**
	 * Sync object for notable listeners.
	 */
	private Object listenerLock = new Object();

	/**
	 * Creates a new channel responder for the specified protocol definition.
	 *
	 * @param	proto	the protocol definition to respond to.
	 *
	 */
	public DefaultProtocolResponder(JinxProtocol proto)
	{
		// Only the protocol is set here, so join acquires every channel the protocol defines; with
		// a null protocol join acquires nothing.
		protocol = proto;
	}
	
	/**
	 * Creates a new responder for a single named channel.
	 * 
	 * @param	channelName		the name of the channel.
	 */
	public DefaultProtocolResponder(String channelName)
	{
		super();
		// With a channel name set, join acquires only this channel and never consults a protocol.
		cName = channelName;
	}

	/**
	 * Provides the current client list in use by the connection, or null if no
	 * connection is available.
	 *
	 * @return	the current client list or null.
	 * @see Connection#getClientList
	 */
	protected ClientList getClientList()
	{
		if (connection == null)
			return null;

		return connection.getClientList();
	}

	/**
	 * Sets the channel listener for channels acquired by this responder.
	 *
	 * @param	listener	the channel listener or null to remove the listener.
	 */
	protected void setChannelListener(ChannelListener listener)
	{
		chnListener = listener;
	}

	/**
	 * Sets the channel data listener for channels acquired by this responder.
	 *
	 * @param	listener	the channel data listener or null to remove the listener.
	 */
	protected void setChannelDataListener(ChannelDataListener listener)
	{
		dataListener = listener;
	}

	/**
	 * Used to notify this responder that the connection has successfully joined
	 * the channel from which message events are being dispatched to this
	 * responder.
	 *
	 * @param	connection	the JINX connection.
	 * @param	channel		the channel joined.
	 * @see ProtocolResponder#join
	 */
	public void join(Connection connection, String channel)
	{
		// Stored before any acquisition so getClientList and leave use this connection even when
		// every acquisition fails.
		this.connection = connection;
		Channel chnl;

		// The named channel takes precedence over the protocol; the channel argument passed in
		// plays no part in choosing what is acquired.
		if (cName != null)
		{
			try
			{
				// A single named channel is always acquired at priority 2 and, unlike protocol
				// channels, gets no protocol set on it.
				chnl = connection.acquireChannel(cName, (byte) 2,
						chnListener, dataListener);
				channels.add(chnl);
			}
			catch (JinxChannelException ex)
			{
				// The failure is logged and no channel is tracked, so getChannel() then returns
				// null.
				LogSupport.exception(this, "join", ex, true);
			}
		}
		else
		if (protocol != null)
		{
			Iterator<JinxProtocolChnl> it = protocol.getChannels().iterator();
			JinxProtocolChnl info;
	
			while (it.hasNext())
			{
				info = it.next();
				// Each channel is acquired independently: a failure is logged and the loop
				// continues, so the list holds only the channels actually acquired, in protocol
				// order.
				try
				{
					chnl = connection.acquireChannel(info.getName(),
						info.getPriority(), chnListener, dataListener);
					channels.add(chnl);
					chnl.setProtocol(protocol);
				}
				catch (JinxChannelException ex)
				{
					LogSupport.exception(this, "join", ex, true);
				}
			}
		}
	}

	/**
	 * Used to notify this responder that the connection has left the channel from
	 * which message events were being dispatch to this protocol responder.
	 *
	 * @param	channel		the channel left.
	 * @see ProtocolResponder#leave
	 */
	public void leave(String channel)
	{
		Iterator<Channel> i;
		Channel chnl;

		// Every tracked channel is released whatever channel name is passed; clearing afterwards
		// lets a later join start from an empty list.
		for (i = channels.iterator(); i.hasNext();)
		{
			chnl = i.next();
			connection.releaseChannel(chnl);
		}

		channels.clear();
	}

	/**
	 * Finds a specific channel returning the existing Channel object if found,
	 * otherwise returning null. This is used internally for establishing event
	 * relationships.
	 *
	 * @param	cName			the name of the channel requested.
	 * @return	The Channel object of the named channel, or null.
	 */
	public Channel getChannel(String cName)
	{
		if (cName == null)
			return null;

		Channel chnl;
		Iterator<Channel> i;
		for (i = channels.iterator(); i.hasNext();)
		{
			chnl = i.next();

			// The parameter shadows the cName field here; the first tracked channel with a
			// matching name wins.
			if (cName.equals(chnl.getName()))
				return chnl;
		}
		return null;
	}

	/**
	 * Finds the primary channel returning the existing Channel object if found,
	 * otherwise returning null. This is used internally for establishing event
	 * relationships. The primary channel is currently defined as the first
	 * channel on the list of channels coordinated by this responder. This can
	 * be modified by simply reordering the list of channels.
	 *
	 * @return	The Channel object of the primary channel, or null.
	 */
	public Channel getChannel()
	{
		if (channels.isEmpty())
			return null;

		// This is the named channel, or the first protocol channel that was acquired successfully.
		return channels.getFirst();
	}

	/**
	 * Sends the given data for transmission on a selected channel of this
	 * responder.
	 *
	 * @param	cName			the name of the channel registered.
	 * @param	data			the data for transmission on the channel.
	 * @exception	IllegalArgumentException	thrown if the channel is not found.
	 */
	public void sendDataOnChannel(String cName, ChannelDataEvent data)
	{
		Channel chnl = getChannel(cName);
		if (chnl == null)
			throw new IllegalArgumentException("Channel not found: " + cName);

		// An unknown name throws instead of dropping the data.
		chnl.onChannelData(data);
	}

	/**
	 * Adds a new notable event listener to this responder's collection of
	 * listeners.
	 * 
	 * @param	listener		the listener to add to the collection.
	 */
	public void addNotableEventListener(NotableEventListener listener)
	{
		if (listener == null)
			return;

		// Copy-on-write: the list is never changed in place, only replaced, so
		// fireNotableEventListeners can iterate a snapshot without taking the lock. Null and
		// duplicate listeners are ignored.
		synchronized (listenerLock)
		{
			List<NotableEventListener> neoList;

			if (notableListeners != null)
			{
				if (notableListeners.contains(listener))
					return;

				neoList = new ArrayList<NotableEventListener>(notableListeners.size() + 1);
				neoList.addAll(notableListeners);
			}
			else
			{
				neoList = new ArrayList<NotableEventListener>();
			}
			neoList.add(listener);
			notableListeners = neoList;
		}
	}

	/**
	 * Removes an existing notable event listener, if it exists, from this
	 * responder's collection of listeners.
	 * 
	 * @param	listener		the listener to remove from the collection.
	 */
	public void removeNotableEventListener(NotableEventListener listener)
	{
		if (listener == null)
			return;

		synchronized (listenerLock)
		{
			if (notableListeners != null)
			{
				if (!notableListeners.contains(listener))
					return;

				List<NotableEventListener>	neoList;

				// Replaced by a modified copy for the same copy-on-write reason; once created the
				// list stays non-null, possibly empty.
				neoList = new ArrayList<NotableEventListener>(notableListeners);
				neoList.remove(listener);
				notableListeners = neoList;
			}
		}
	}

	/**
	 * Sends notifications of an event to the collection of notable event
	 * listeners on this responder. The event will be created with this responder
	 * instance as the event source.
	 * 
	 * @param category		the category of the event.
	 * @param data			the data associated with the event.
	 * @see #fireNotableEventListeners(Object,String,Object)
	 */
	protected void fireNotableEventListeners(String category, Object data)
	{
		fireNotableEventListeners(this, category, data);
	}

	/**
	 * Sends notification of an event to the collection of notable event
	 * listeners on this responder. This convenience method handles the event
	 * creation, which may be skipped when no listeners are present.
	 * 
	 * @param source		the source of the event
	 * @param category		the category of the event.
	 * @param data			the data associated with the event.
	 */
	protected void fireNotableEventListeners(Object source, String category,
		Object data)
	{
		NotableEventEvent ev = null;
		// Read once into a local so a concurrent add or remove replacing the field does not affect
		// this pass.
		List<NotableEventListener> listeners = notableListeners;

		if (listeners == null)
			return;

		for (NotableEventListener nel : listeners)
		{
			try
			{
				// Built lazily and only once, then shared by every listener in this pass.
				if (ev == null)
					ev = new NotableEventEvent(source, category, data);

				nel.takeNote(ev);
			}
			catch (Throwable t)
			{
				// A throwing listener is logged and the remaining listeners are still notified.
				LogSupport.exception(this, "fireNotableEventListeners", t, true);
			}
		}
	}
}
