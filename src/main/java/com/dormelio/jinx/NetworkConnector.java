package com.dormelio.jinx;

import com.dormelio.util.Debug;
import com.dormelio.util.ShortList;
import com.dormelio.util.log.LogSupport;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TooManyListenersException;

/**********************************************************************
 * Handles network connections for a JINX channel group. This processes
 * raw local and network "packets". JINX incorporates segmentation of
 * large messages into smaller network packets and reassembly of
 * segmented packets into the original messages.<P>
 *
 * Messages whose payload is at least the segmentation threshold are
 * split into multiple packets.
 *
 **********************************************************************/

public class NetworkConnector extends Connector
{
	/** Length of JINX Packet segmentation header */
	public static final int HEADER_LENGTH = 5;

	/*******************************************************************
	 * Takes Packet events for conversion to JINX and for processing
	 * transmit status. Receives transceiver status changes from the
	 * current <code>transceiver</code> set by calling
	 * setTransceiver(Transceiver tx).
	 *******************************************************************/

	class PacketHandler implements PacketListener, TransceiverListener {
		/***************************************************************
		 * Invoked when a packet is received from the transceiver for
		 * this network.
		 * @param packet the incoming packet
		 ***************************************************************/
		public void onPacket(PacketEvent packet) {
			if (DebugFlags.PACKETS.show())
				LogSupport.message(this, "onPacket", "Recv packet - " +
					packet.toString(true));
			txOnPacket(packet);
		}

		/***************************************************************
		 * Triggered to send status of a transmit event. This event can
		 * change status either on an ACK or on a forced fail in the case
		 * of a network issue like a disconnect.
		 ***************************************************************/
		public void onTransmitStatus(TransmitStatusEvent event) {
			txTransmitComplete(event);
		}

		/***************************************************************
		 * Called when the transceiver network state changes, such as a
		 * connect or disconnect.
		 ***************************************************************/
		public void transceiverStatusChanged(TransceiverEvent event) {
			txStatusChanged(event);
		}
	}

	/** Transmission segmentation threshold */
	private int segmentationThreshold = 500;

	/** Packet Transceiver having physical access to network */
	private Transceiver transceiver = null;

	/** Addressable reassembly tables for each network address */
	private Map<Short, ReassemblyData[]> reassembly =
		new HashMap<Short, ReassemblyData[]>();

	/** Packet handler object */
	private PacketHandler handler = new PacketHandler();

	/** Waiting IDs by priority */
	private int messageID[] = new int[5];

	/** Ready for first segment of a new message */
	private boolean first = true;

	/** Time the transceiver connected (epoch) */
	private long connectedAt = -1;

	/** Serializes outgoing transmissions */
	private Object transmitLock = new Object();

	/** Recently received packet headers, dumped on reassembly problems */
	private PacketHistory history = new PacketHistory(128);

	/*******************************************************************
	 * Constructs a new JINX Network Connector.
	 *******************************************************************/

	public NetworkConnector() {
		// Every priority's ID starts at 1 and 0 is never used, so a negated ID always differs from
		// a positive one and the sign can mark non-first segments. Five slots match the priority
		// range 0..4 accepted by txOnPacket.
		int priority = 0;
		while (priority < 5)
			messageID[priority++] = 1;
	}

	/*******************************************************************
	 * Disconnects this network's Transceiver, or does nothing if there
	 * is no Transceiver set.
	 *******************************************************************/

	public void disconnect() {
		if (transceiver != null)
			transceiver.disconnect((byte) 1);
	}

	/*******************************************************************
	 * Assigns a transceiver to handle all network communications.
	 * @param tx the Transceiver (null clears the network association)
	 *******************************************************************/

	public void setTransceiver(Transceiver tx) {
		// Listeners come off the old transceiver before the swap, so it stops delivering to this
		// handler.
		if (transceiver != null) {
			transceiver.removePacketListener(handler);
			transceiver.removeTransceiverListener(handler);
		}
		transceiver = tx;
		if (transceiver != null) {
			try {
				transceiver.addPacketListener(handler);
			}
			catch (TooManyListenersException ex) {
				LogSupport.exception(this, "setTransceiver", ex, true);
				return;
			}
			transceiver.addTransceiverListener(handler);
		}
	}

	/*******************************************************************
	 * Gets a reference to the Transceiver responsible for all network
	 * functionality.
	 * @return the Transceiver, or null
	 *******************************************************************/

	public Transceiver getTransceiver() {
		return transceiver;
	}

	/*******************************************************************
	 * Gets the assigned address for this network. Addresses are assigned
	 * by the transceiver.
	 * @return the address, or -32767 if no transceiver is set
	 *******************************************************************/

	public short getAddress() {
		// -32767 is the same value getGroupID returns when no transceiver is set.
		if (transceiver == null)
			return -32767;

		return transceiver.getAddress();
	}

	/*******************************************************************
	 * Gets the network's assumed group ID (only used for multiple groups
	 * on a single transport).
	 * @return the group ID, or -32767 if no transceiver is set
	 *******************************************************************/

	public short getGroupID() {
		if (transceiver == null)
			return -32767;

		return transceiver.getGroup();
	}

	/*******************************************************************
	 * Sets the network's assumed group ID (only used for multiple groups
	 * on a single transport).
	 * @param id the group ID
	 *******************************************************************/

	public void setGroupID(short id) {
		transceiver.setGroup(id);
	}

	/*******************************************************************
	 * Gets the name assigned to this network. This usually refers to
	 * a transceiver transport protocol.
	 * @return the name, or null if no transceiver assigned
	 *******************************************************************/

	public String getName() {
		if (transceiver == null)
			return null;

		return transceiver.getName();
	}

	/*******************************************************************
	 * Gets the connection age.
	 * @return milliseconds connected (0 => idle)
	 *******************************************************************/

	public long getConnectedMillis() {
		// connectedAt is -1 until connect action 2 and again after action 3 (see txStatusChanged),
		// giving 0 here.
		if (connectedAt < 0)
			return 0;

		return System.currentTimeMillis() - connectedAt;
	}

	/*******************************************************************
	 * Query's the transceiver for its enabled state, if none return false.
	 * @return true if active and connected.
	 *******************************************************************/

	public boolean isEnabled() {
		if (transceiver == null)
			return false;

		return transceiver.isEnabled();
	}

	/*******************************************************************
	 * Query's the transceiver for its maximum transmit speed, returning
	 * 0 if there is no transceiver.
	 * @return max xmit speed
	 *******************************************************************/

	public int getMaxXmitSpeed() {
		if (transceiver == null)
			return 0;

		return transceiver.getMaxXmitSpeed();
	}

	/*******************************************************************
	 * Fires the OnPacket event to the set transceiver.
	 *******************************************************************/

	private void fireOnPacket(PacketEvent packet) {
		if (transceiver != null) {
			if (DebugFlags.PACKETS.show())
				LogSupport.message(this, "fireOnPacket", "Xmit packet - " +
					packet.toString(true));
			try {
				transceiver.onPacket(packet);
			}
			catch (Exception ex) {
				LogSupport.exception(this, "fireOnPacket", ex, true);
			}
		}
	}

	/*******************************************************************
	 * Invoked to send a message to this network for transmission. This
	 * implementation converts the message to a packet and fires the
	 * registered transceiver's onPacket(PacketEvent) method to transmit
	 * the data.
	 * @param message the message to send
	 *******************************************************************/

	public void onMessage(MessageEvent message) {
		ProtocolBuffer payload = message.getContent();

		if (DebugFlags.MESSAGES.show())
			LogSupport.message("Xmit chnl=" + message.getChannel() +
					", to=" + message.getDestinationAddress() +
					", size=" + payload.getSize() +
					", cmd=" + message.getCommand());

		Debug.lockEnter(this, "onMessage", "transmitLock", transmitLock);
		// Held for the whole send so segments of two messages never interleave, and the
		// per-priority IDs and the first flag, shared by all messages, are updated by one sender
		// at a time.
		synchronized (transmitLock)
		{
			// Only a payload strictly below the threshold goes as one packet with 0 segments left;
			// with the default of 500, a 500-byte payload is segmented.
			if (payload.getSize() < segmentationThreshold) {
				addSegmentHeader(payload, 0, message);
				// The message is sent as the packet itself.
				fireOnPacket(message);
			}
			else {
				segment(message);
			}
		}
		Debug.lockLeave(this, "onMessage", "transmitLock", transmitLock);
	}

	/**
	 * Invoked to send the transmit status of a message to the network.
	 * @param event the transmit status event.
	 */
	public void onTransmitStatus(TransmitStatusEvent event)
	{
		Debug.lockEnter(this, "transmitComplete", "transmitLock", transmitLock);
		// Same lock as onMessage, so forwarding a status never runs in the middle of sending a
		// segmented message.
		synchronized (transmitLock)
		{
			try
			{
				if (transceiver != null)
					transceiver.onTransmitStatus(event);
			}
			catch (Exception ex)
			{
				LogSupport.exception(this, "transmitComplete", ex, true);
			}
		}
		Debug.lockLeave(this, "transmitComplete", "transmitLock", transmitLock);
	}

	/*******************************************************************
	 * Handles transmission segmentation.
	 * @param msg the message that has to be segmented
	 *******************************************************************/

	private void segment(MessageEvent msg) {
		ProtocolBuffer		buf = msg.getContent();
		int					nSegments = buf.getSegmentCount();

		if (DebugFlags.PACKETS.show())
			LogSupport.message(this, "segment", "buf=" + buf);

		// Counts down so the header's left field is the number of segments still to follow: with 3
		// segments the packets carry 2, 1, 0, and the one with 0 advances the message ID.
		for (int i = nSegments - 1; i >= 0; i--) {
			PacketEvent packet = PacketEvent.newInstance(this,
					msg.getSourceAddress(), msg.getDestinationAddress(),
					msg.getGroupID(), msg.getPriority(), buf.getNextSegment());
			addSegmentHeader(packet.getContent(), i, msg);
			fireOnPacket(packet);
		}
		// Disposed once all segments are sent; each packet carries its own segment content.
		msg.dispose();
	}

	/*******************************************************************
	 * Adds a transmission segment header.
	 * @param buf the buffer to receive the header
	 * @param left the number of segments left after this one
	 * @param msg the MessageEvent source of the data, (header info)
	 *******************************************************************/

	private void addSegmentHeader(ProtocolBuffer buf, int left, MessageEvent msg) {
		// Header is 5 bytes, matching HEADER_LENGTH: ID (1), segments left (2), channel (1),
		// command (1). txOnPacket reads the same fields in this order.
		DataOutputStream str = buf.addHeader();
		byte pri = msg.getPriority();
		try {
			if (first) {
				// The first packet of a message carries the ID positive and every later one
				// negative; IDs stay in 1..127, so -127..-1 fit in a byte.
				str.writeByte(messageID[pri]);
				first = false;
			}
			else {
				str.writeByte(-messageID[pri]);
			}
			str.writeShort(left);
			str.writeByte(msg.getChannel());
			str.writeByte(msg.getCommand());
			str.close();
		}
		catch (Exception ex) {
			// A write failure is logged; the ID bookkeeping below still runs.
			LogSupport.exception(this, "addSegmentHeader", ex, true);
		}
		if (left == 0) {
			messageID[pri]++;		// Update the IDs per priority
			// Wraps past 127 back to 1, e.g. 127 -> 128 -> 1, so IDs stay a positive signed byte
			// and never reach 0.
			if (messageID[pri] > 0x7F)
				messageID[pri] = 1;
			// The next message's first packet is then written with a positive ID.
			first = true;			// Ready for the next new message
		}
	}

	/*******************************************************************
	 * Invoked by the transceiver when it has received a packet.
	 * @param packet the incoming event
	 *******************************************************************/

	protected void txOnPacket(PacketEvent packet) {
		Short key = ShortList.get(packet.getSourceAddress());
		// Reassembly state is kept per sender address and per priority, so messages of different
		// priorities from one sender can interleave.
		ReassemblyData[] rdSet = reassembly.get(key);
		ReassemblyData rd = null;
		ProtocolBuffer content = packet.getContent();
		byte pri = packet.getPriority();

		DataInputStream hdr = content.readHeader(HEADER_LENGTH);
		byte msgID;
		short left;
		byte chnl;
		byte cmd;
		try {
			msgID = hdr.readByte();
			left = hdr.readShort();
			chnl = hdr.readByte();
			cmd = hdr.readByte();
		}
		catch (Exception ex) {
			LogSupport.exception(this, "onPacket", ex, true);
			return;
		}
		finally {
			try {
				hdr.close();
			}
			catch (Exception ex) {
				LogSupport.exception(this, "onPacket", ex, true);
			}
		}

		// Recorded before the priority check so rejected packets still appear in a dump.
		history.add(packet, msgID, left, chnl, cmd);
		// Checked before pri indexes the five-slot reassembly array.
		if (pri < 0 || pri >= 5) {
			LogSupport.error(this, "txOnPacket",
				"Invalid packet priority: " + pri);
			return;
		}
		// Look up any reassembly in progress for the packet sender.
		if (rdSet != null)
			rd = rdSet[pri];
		if (rd != null) {
			try {
				rd.merge(packet, msgID, left);
				if (rd.isDone()) {
					// Reassembly complete, deliver the message.
					MessageEvent msg = rd.getMessage();
					fireOnMessage(msg);
					rd = null;
					rdSet[pri] = null;
				}
				// A merged packet is consumed here whether or not the message is complete.
				return;
			}
			catch (JinxProtocolException ex) {
				LogSupport.exception(this, "onPacket", ex, false);
				history.dump();
				// After a failed merge the partial message is dropped; a start packet is handled
				// below as the start of a new message, a continuation is dropped with it.
				rd = null;
				rdSet[pri] = null;
			}
		}
		if (msgID < 0) {
			// We lack the first segment packet for this sent message.
			if (transceiver.getAddress() == 0) {
				// Only a connector whose transceiver address is 0 logs and dumps; elsewhere the
				// continuation is dropped without a log.
				LogSupport.error(this, "txOnPacket",
					"Missing message start packet.");
				history.dump();
			}
			// The client simply does not need this packet.
			return;
		}

		// A start packet with 0 segments left is a whole message; otherwise it opens a reassembly
		// that later packets from this sender at this priority merge into.
		if (left == 0) {
			// A message of one segment, just forward it.
			MessageEvent msg = MessageEvent.getInstance(this, packet.getSourceAddress(),
								packet.getDestinationAddress(), packet.getGroupID(),
								packet.getPriority(), chnl, cmd, packet.removeContent());
			fireOnMessage(msg);
		}
		else {
			if (rdSet == null) {
				// We lack an array for this addressable sender, build one.
				rdSet = new ReassemblyData[5];
				reassembly.put(key, rdSet);
			}
			rd = new ReassemblyData(packet, msgID, left, chnl, cmd);
			rdSet[pri] = rd;
		}
	}

	/*******************************************************************
	 * Invoked by the transceiver when the transceiver has completed
	 * transmission of a packet.
	 * @param event the complete packet event
	 *******************************************************************/

	protected void txTransmitComplete(TransmitStatusEvent event) {
		if (!event.isTransmitComplete()) {
			// A status not yet complete is marked complete and handed back to the transceiver;
			// only complete statuses reach this connector's listeners.
			event.setTransmitComplete();
			transceiver.onTransmitStatus(event);
		}
		else {
			fireOnTranmitStatus(event);
		}
	}

	/*******************************************************************
	 * Invoked by the transceiver when its state changes.
	 * @param event the TransceiverEvent event
	 *******************************************************************/

	protected void txStatusChanged(TransceiverEvent event) {
		Transceiver tx = event.getTransceiver();
		switch (event.getAction()) {
			// Action 3 drops every partial reassembly and clears the connect time; action 2
			// records it. Listeners are told of every action, including other values.
			case 3:
				reassembly.clear();
				connectedAt = -1;
				break;
			case 2:
				connectedAt = System.currentTimeMillis();
				break;
		}
		fireConnectionStatusChanged(
				tx.getAddress(),
				tx.getName(),
				event.getAction(),
				event.getPreviousState(),
				event.getReason(),
				tx );
	}
}
