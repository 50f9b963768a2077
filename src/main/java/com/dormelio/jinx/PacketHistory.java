package com.dormelio.jinx;

import com.dormelio.util.log.LogSupport;

/**********************************************************************
 * Keeps the segment headers of the last received packets, for dumping
 * to the log when a reassembly goes wrong.
 **********************************************************************/

class PacketHistory
{
	private String[] entries;
	private int next = 0;

	PacketHistory(int n) {
		entries = new String[n];
	}

	/*******************************************************************
	 * Records the header of a received packet, dropping the oldest
	 * entry when the history is full.
	 *******************************************************************/

	synchronized void add(PacketEvent packet, byte msgID, short left, byte chnl,
			byte cmd) {
		entries[next] = packet.toString(false) + ", id=" + msgID + ", left=" +
			left + ", chnl=" + chnl + ", cmd=" + cmd;
		next = (next + 1) % entries.length;
	}

	/*******************************************************************
	 * Logs the recorded headers, oldest first.
	 *******************************************************************/

	synchronized void dump() {
		StringBuffer b = new StringBuffer("Packet history:");
		for (int i = 0; i < entries.length; i++) {
			String e = entries[(next + i) % entries.length];
			if (e != null)
				b.append("\n  ").append(e);
		}
		LogSupport.message(this, "dump", b.toString());
	}
}
