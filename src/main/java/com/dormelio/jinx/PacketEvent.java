package com.dormelio.jinx;

import com.dormelio.util.ObjectPool;
import com.dormelio.util.PooledObject;

/**********************************************************************
 * A pooled packet passed between a NetworkConnector and its
 * Transceiver. It carries the addressing of a packet and owns its
 * content buffer until the content is removed.
 **********************************************************************/

public class PacketEvent extends PooledObject
{
	private static ObjectPool pool = ObjectPool.getInstance(PacketEvent.class);

	private Object source = null;
	private short from = -32767;
	private short to = -32767;
	private short grp = -32767;
	private byte pri = 0;
	private ProtocolBuffer content = null;

	/*******************************************************************
	 * Gets a packet from the pool.
	 * @param src the source object
	 * @param from the sender's address
	 * @param to the destination address
	 * @param grp the group ID
	 * @param pri the priority
	 * @param buf the content, owned by the packet from now on
	 * @return the packet
	 *******************************************************************/

	public static PacketEvent newInstance(Object src, short from, short to,
			short grp, byte pri, ProtocolBuffer buf) {
		PacketEvent p = (PacketEvent) pool.alloc();
		p.init(src, from, to, grp, pri, buf);
		return p;
	}

	void init(Object src, short from, short to, short grp, byte pri,
			ProtocolBuffer buf) {
		this.source = src;
		this.from = from;
		this.to = to;
		this.grp = grp;
		this.pri = pri;
		this.content = buf;
	}

	/*******************************************************************
	 * Disposes the content, if the packet still owns it.
	 *******************************************************************/

	public void poCleanup() {
		if (content != null)
			content.dispose();
		content = null;
		source = null;
	}

	public Object getSource() {
		return source;
	}

	public short getSourceAddress() {
		return from;
	}

	public short getDestinationAddress() {
		return to;
	}

	public short getGroupID() {
		return grp;
	}

	public byte getPriority() {
		return pri;
	}

	public ProtocolBuffer getContent() {
		return content;
	}

	/*******************************************************************
	 * Hands the content over to the caller; the packet no longer owns it.
	 * @return the content
	 *******************************************************************/

	public ProtocolBuffer removeContent() {
		ProtocolBuffer b = content;
		content = null;
		return b;
	}

	/*******************************************************************
	 * Describes the packet.
	 * @param detail true to include the content size
	 * @return the description
	 *******************************************************************/

	public String toString(boolean detail) {
		String s = "from=" + from + ", to=" + to + ", grp=" + grp + ", pri=" + pri;
		if (detail)
			s += ", size=" + (content == null ? 0 : content.getSize());
		return s;
	}
}
