package com.belraria.novacom.internal;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Frames what a stream writes into packets: each write is one data packet (type 0), and
 * out-of-band messages go as one type-2 packet.
 */
class PacketWriter {

	static final int PACKET_DATA = 0;
	static final int PACKET_OOB = 2;

	private final OutputStream stream;

	PacketWriter(OutputStream out) {
		stream = out;
	}

	/**
	 * Header and payload go out in one write, so a packet is never split by another writer.
	 */
	private void writePacket(int type, byte[] payload) throws IOException {
		// For example, a 20-byte out-of-band message becomes one 36-byte write.
		byte[] packet = new byte[PacketHeader.PACKET_HEADER_BYTES + payload.length];
		System.arraycopy(new PacketHeader(payload.length, type).getHeader(), 0, packet, 0,
				PacketHeader.PACKET_HEADER_BYTES);
		System.arraycopy(payload, 0, packet, PacketHeader.PACKET_HEADER_BYTES, payload.length);
		stream.write(packet);
		// Each packet is flushed as it is written, so it reaches the socket without a separate
		// flush call.
		stream.flush();
	}

	void write(int b) throws IOException {
		writePacket(PACKET_DATA, new byte[] { (byte) b });
	}

	void write(byte[] b) throws IOException {
		writePacket(PACKET_DATA, b);
	}

	void writeOutOfBand(byte[] oob) throws IOException {
		writePacket(PACKET_OOB, oob);
	}
}
