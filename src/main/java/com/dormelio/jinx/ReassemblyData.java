package com.dormelio.jinx;

/**********************************************************************
 * Collects the segment packets of one message from one sender at one
 * priority until the whole message is there. Each segment header holds
 * the message ID (positive on the first segment, negated on the
 * others), the number of segments left, the channel and the command.
 **********************************************************************/

class ReassemblyData
{
	private short from;
	private short to;
	private short grp;
	private byte pri;
	private byte msgID;
	private short left;
	private byte chnl;
	private byte cmd;

	/** the payload collected so far */
	private ProtocolBuffer buf;

	/*******************************************************************
	 * Starts a reassembly with the first segment of a message, taking
	 * over its content.
	 *******************************************************************/

	ReassemblyData(PacketEvent packet, byte msgID, short left, byte chnl,
			byte cmd) {
		this.from = packet.getSourceAddress();
		this.to = packet.getDestinationAddress();
		this.grp = packet.getGroupID();
		this.pri = packet.getPriority();
		this.msgID = msgID;
		this.left = left;
		this.chnl = chnl;
		this.cmd = cmd;
		this.buf = packet.removeContent();
	}

	/*******************************************************************
	 * Appends the next segment of the message.
	 * @throws JinxProtocolException if the packet is not the next
	 *         segment of this message
	 *******************************************************************/

	void merge(PacketEvent packet, byte msgID, short left)
		throws JinxProtocolException {
		if (msgID != -this.msgID || left != this.left - 1)
			throw new JinxProtocolException("Segment " + msgID + "/" + left +
				" from " + from + " does not follow " + this.msgID + "/" +
				this.left);
		buf.append(packet.getContent());
		this.left = left;
	}

	boolean isDone() {
		return left == 0;
	}

	/*******************************************************************
	 * Gets the whole message; the message owns the collected payload.
	 *******************************************************************/

	MessageEvent getMessage() {
		return MessageEvent.getInstance(this, from, to, grp, pri, chnl, cmd, buf);
	}
}
