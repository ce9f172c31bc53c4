/*
 * Reads framed packets from an input stream and presents the bodies of data packets as a byte
 * stream. readPacket reads and checks a header (magic number, type, size), then loads a data body
 * into a reusable 32 KB buffer or queues an OOB body in oobPackets. read() hands out buffered
 * bytes one at a time and pulls the next packet when the current one is used up, skipping OOB and
 * empty packets.
 */
package com.belraria.novacom.internal;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class PacketReader {

	private final InputStream stream;

	/**
	 * Reused for every packet; each readPacket overwrites its bytes.
	 */
	PacketHeader packetHeader;
	byte[] packetData;
	/**
	 * Position of the next byte to return from packetData; -1 means there is no current data
	 * packet.
	 */
	int packetIndex;

	// Remember OOB Messages
	Vector<OOBPacket> oobPackets;
	
	
	protected PacketReader(InputStream in) {
		stream = in;

		packetHeader = new PacketHeader();
		packetData = new byte[32*1024];
		packetIndex = -1;

		oobPackets = new Vector<OOBPacket>();
	}
	
	void dumpByteArray(String prefix, byte[]b, int length) {
		StringBuilder buffer = new StringBuilder(prefix+":");
		for (int i = 0; i < length; i++) {
			buffer.append(" 0x" + Integer.toHexString(b[i] & 0xFF ));
		}
		try {
            NovacomSocketStream.logger.warning(buffer.toString());
		} catch (Throwable exc) {
			exc.printStackTrace();
		}
	}

	/**
	 * Loops because stream.read may return fewer bytes than asked; gives -1 if the stream ends
	 * first, even after some bytes arrived.
	 */
	private int readArray(byte[] data, int size) throws IOException {
		int count = 0;
		
		try {
		while (count < size) {
			int rc = stream.read(data, count, size-count);
			if (rc == -1)
				return -1;
			count += rc;
		}
		return count;
		} catch(ArrayIndexOutOfBoundsException e) {
			System.err.println("Out of Bounds! -- " + data.length + "," + size + "," + count);
			return count;
		}
	}

	protected int readPacket() throws IOException {
		// Reset the index
		packetIndex = -1;

		int rc = readArray(packetHeader.getHeader(), PacketHeader.PACKET_HEADER_BYTES);
		if (rc != PacketHeader.PACKET_HEADER_BYTES)
			return -1;
		// Packet magic number
		if (packetHeader.getMagic() != PacketHeader.PACKET_MAGIC) {
			throw new IOException("Bad Magic Number in Packet!!! "+packetHeader.toString());
		}

		int type = packetHeader.getType();
		switch (type) {
		// Data-carrying packet types
		case 0:
		case 1:
			checkPacketSize(packetData.length);
			packetIndex = 0;
			// A body cut short by the end of the stream is no data: the stream has ended.
			if (readArray(packetData, packetHeader.getSize()) == -1) {
				packetIndex = -1;
				return -1;
			}
			break;
		// OOB packet: queued, not returned as stream data
		case PacketWriter.PACKET_OOB:
			OOBPacket oob = new OOBPacket();
			checkPacketSize(oob.getPacketData().length);
			readArray(oob.getPacketData(), packetHeader.getSize());
			oobPackets.add(oob);
			break;
		default:
		}
		return type;
	}

	/**
	 * Example: a size of 40000 against the 32768-byte data buffer throws.
	 */
	private void checkPacketSize(int capacity) throws IOException {
		int size = packetHeader.getSize();
		if (size < 0 || size > capacity) {
			throw new IOException("Bad Packet Size!!! "+packetHeader.toString());
		}
	}

	public int read() throws IOException {
		if (packetIndex == -1 || packetIndex >= packetHeader.getSize()) {
			int rc = 0;
			// Skip OOB packets and empty data packets until a data packet with bytes arrives
			do {
				rc = readPacket();
				if (rc == -1)
					return -1;
			} while (rc == PacketWriter.PACKET_OOB || packetIndex >= packetHeader.getSize());
		}
		// An unrecognised type leaves packetIndex at -1 and, with a non-negative size, ends the
		// loop, so this returns -1.
		if (packetIndex == -1)
			return -1;

		// Masking gives 0 to 255, so a 0xFF byte returns 255 rather than the end-of-stream -1.
		int rc = (packetData[packetIndex] & 0xff);
		packetIndex++;

		return rc;
	}

	public int read(byte[] b) throws IOException {
		if (b == null)
			return -1;

		int i;
		// Can span packets; stops early and returns the count at end of stream.
		for (i = 0; i < b.length; i++) {
			int val = read();
			if (val == -1)
				break;
			b[i] = (byte) val;
		}
		return i;
	}

	public Vector<OOBPacket> getOOBPackets() {
		return oobPackets;
	}

	public boolean atPacketStart() {
		return packetIndex == -1 || packetIndex >= packetHeader.getSize();
	}

}
