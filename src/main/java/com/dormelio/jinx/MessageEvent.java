package com.dormelio.jinx;

import com.dormelio.util.ObjectPool;

import java.io.DataInputStream;

/**********************************************************************
 * A pooled JINX message: a packet that also carries its channel and
 * command. A NetworkConnector sends a message that needs no
 * segmentation as its own packet.
 **********************************************************************/

public class MessageEvent extends PacketEvent
{
	private static ObjectPool pool = ObjectPool.getInstance(MessageEvent.class);

	private byte chnl = 0;
	private byte cmd = 0;

	/*******************************************************************
	 * Gets a message from the pool.
	 * @param src the source object
	 * @param from the sender's address
	 * @param to the destination address
	 * @param grp the group ID
	 * @param pri the priority
	 * @param chnl the channel ID
	 * @param cmd the command
	 * @param buf the payload, owned by the message from now on
	 * @return the message
	 *******************************************************************/

	public static MessageEvent getInstance(Object src, short from, short to,
			short grp, byte pri, byte chnl, byte cmd, ProtocolBuffer buf) {
		MessageEvent m = (MessageEvent) pool.alloc();
		m.init(src, from, to, grp, pri, buf);
		m.chnl = chnl;
		m.cmd = cmd;
		return m;
	}

	public byte getChannel() {
		return chnl;
	}

	public byte getCommand() {
		return cmd;
	}

	/*******************************************************************
	 * Returns a stream reading the payload from its start.
	 * @return the payload stream
	 *******************************************************************/

	public DataInputStream read() {
		return getContent().read();
	}

	public String toString() {
		return "MessageEvent[chnl=" + chnl + ", cmd=" + cmd + ", " +
			toString(true) + "]";
	}
}
