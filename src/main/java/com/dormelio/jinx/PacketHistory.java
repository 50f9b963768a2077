package com.dormelio.jinx;

import com.dormelio.util.log.LogSupport;

/**********************************************************************
 * Keeps the segment headers of the last received packets, for dumping
 * to the log when a reassembly goes wrong.
 **********************************************************************/

class PacketHistory
{
	/** one recorded header; the entries are reused, so recording a
	 *  packet allocates nothing */
	private static class Entry
	{
		short from, to, grp, left;
		byte pri, msgID, chnl, cmd;
	}

	private Entry[] entries;
	private int next = 0;
	private int count = 0;

	PacketHistory(int n) {
		entries = new Entry[n];
		for (int i = 0; i < n; i++)
			entries[i] = new Entry();
	}

	/*******************************************************************
	 * Records the header of a received packet, dropping the oldest
	 * entry when the history is full.
	 *******************************************************************/

	synchronized void add(PacketEvent packet, byte msgID, short left, byte chnl,
			byte cmd) {
		Entry e = entries[next];
		e.from = packet.getSourceAddress();
		e.to = packet.getDestinationAddress();
		e.grp = packet.getGroupID();
		e.pri = packet.getPriority();
		e.msgID = msgID;
		e.left = left;
		e.chnl = chnl;
		e.cmd = cmd;
		next = (next + 1) % entries.length;
		count = Math.min(count + 1, entries.length);
	}

	/*******************************************************************
	 * Logs the recorded headers, oldest first.
	 *******************************************************************/

	synchronized void dump() {
		StringBuffer b = new StringBuffer("Packet history:");
		for (int i = entries.length - count; i < entries.length; i++) {
			Entry e = entries[(next + i) % entries.length];
			b.append("\n  from=").append(e.from).append(", to=").append(e.to)
				.append(", grp=").append(e.grp).append(", pri=").append(e.pri)
				.append(", id=").append(e.msgID).append(", left=").append(e.left)
				.append(", chnl=").append(e.chnl).append(", cmd=").append(e.cmd);
		}
		LogSupport.message(this, "dump", b.toString());
	}
}
