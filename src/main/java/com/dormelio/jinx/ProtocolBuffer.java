package com.dormelio.jinx;

import com.dormelio.util.ObjectPool;
import com.dormelio.util.PooledObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**********************************************************************
 * A pooled byte buffer holding the payload of a JINX message or packet.
 * Data is appended to the payload, headers are put in front of it and
 * read back off it, and a large payload is cut into segments of a
 * fixed size for transmission.
 **********************************************************************/

public class ProtocolBuffer extends PooledObject
{
	/** Payload bytes per segment; with the 5 byte segment header a
	 *  segment packet is at most 500 bytes. */
	public static final int SEGMENT_SIZE = 495;

	private static ObjectPool pool = ObjectPool.getInstance(ProtocolBuffer.class);

	/** the payload bytes */
	private byte[] data = new byte[64];

	/** number of payload bytes */
	private int size = 0;

	/** offset of the next segment handed out by getNextSegment */
	private int segment = 0;

	/*******************************************************************
	 * Returns an empty buffer from the pool.
	 * @return the buffer
	 *******************************************************************/

	public static ProtocolBuffer getInstance() {
		return (ProtocolBuffer) pool.alloc();
	}

	public void poCleanup() {
		size = 0;
		segment = 0;
	}

	/*******************************************************************
	 * Returns a stream whose writes are appended to the payload.
	 * @return the payload stream
	 *******************************************************************/

	public DataOutputStream addPayload() {
		return new DataOutputStream(new OutputStream() {
			public void write(int b) {
				grow(1);
				data[size++] = (byte) b;
			}

			public void write(byte[] b, int off, int len) {
				put(b, off, len);
			}
		});
	}

	/*******************************************************************
	 * Returns a stream for a header. What is written to it is put in
	 * front of the payload when the stream is closed.
	 * @return the header stream
	 *******************************************************************/

	public DataOutputStream addHeader() {
		return new DataOutputStream(new ByteArrayOutputStream() {
			public void close() {
				byte[] hdr = toByteArray();
				int n = size;
				put(hdr, 0, hdr.length);
				System.arraycopy(data, 0, data, hdr.length, n);
				System.arraycopy(hdr, 0, data, 0, hdr.length);
			}
		});
	}

	/*******************************************************************
	 * Reads a header of n bytes and removes it from the payload.
	 * @param n the header length
	 * @return a stream over the header bytes
	 *******************************************************************/

	public DataInputStream readHeader(int n) {
		n = Math.min(n, size);
		byte[] hdr = Arrays.copyOf(data, n);
		System.arraycopy(data, n, data, 0, size - n);
		size -= n;
		return new DataInputStream(new ByteArrayInputStream(hdr));
	}

	/*******************************************************************
	 * Returns a stream reading the payload from its start.
	 *******************************************************************/

	DataInputStream read() {
		return new DataInputStream(new ByteArrayInputStream(data, 0, size));
	}

	/*******************************************************************
	 * Appends the payload of a segment to this payload.
	 * @param seg the segment buffer
	 *******************************************************************/

	void append(ProtocolBuffer seg) {
		put(seg.data, 0, seg.size);
	}

	/*******************************************************************
	 * Gets the payload size.
	 * @return number of payload bytes
	 *******************************************************************/

	public int getSize() {
		return size;
	}

	/*******************************************************************
	 * Gets the number of segments still to be handed out by
	 * getNextSegment().
	 * @return the segment count
	 *******************************************************************/

	public int getSegmentCount() {
		return (size - segment + SEGMENT_SIZE - 1) / SEGMENT_SIZE;
	}

	/*******************************************************************
	 * Gets the next segment of the payload, as a new buffer.
	 * @return the segment buffer
	 *******************************************************************/

	public ProtocolBuffer getNextSegment() {
		ProtocolBuffer b = getInstance();
		int n = Math.min(SEGMENT_SIZE, size - segment);
		b.put(data, segment, n);
		segment += n;
		return b;
	}

	/*******************************************************************
	 * Copies this buffer's payload into a new buffer from the pool.
	 * @return the copy
	 *******************************************************************/

	public Object clone() {
		ProtocolBuffer b = getInstance();
		b.put(data, 0, size);
		return b;
	}

	private void put(byte[] b, int off, int len) {
		grow(len);
		System.arraycopy(b, off, data, size, len);
		size += len;
	}

	private void grow(int len) {
		if (size + len > data.length)
			data = Arrays.copyOf(data, Math.max(data.length * 2, size + len));
	}
}
