/*
 * Writes data and out-of-band packets over a loopback socket and reads them back. It checks that
 * data packets join into one byte stream, while out-of-band packets are collected apart in arrival
 * order.
 */
package com.belraria.novacom.internal;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class PacketWriterTest {

	@Test
	public void packetsWrittenAreReadBackOverASocket() throws IOException {
		try (ServerSocket server = new ServerSocket(0);
				Socket client = new Socket("127.0.0.1", server.getLocalPort());
				Socket peer = server.accept()) {
			PacketWriter writer = new PacketWriter(client.getOutputStream());
			// an empty data packet carries no byte to read
			writer.write(new byte[0]);
			writer.write("hi\n".getBytes("US-ASCII"));
			writer.write('!');
			writer.writeOutOfBand(OOBPacket.sendSignal(15));
			writer.writeOutOfBand(returnCode(7));
			client.shutdownOutput();

			PacketReader reader = new PacketReader(peer.getInputStream());
			byte[] data = new byte[4];
			// The three bytes of hi\n and the single '!' arrive in two packets but come back in
			// one read of four bytes.
			assertEquals(4, reader.read(data));
			assertEquals("hi\n!", new String(data, "US-ASCII"));
			// out-of-band packets are kept aside, not read as data
			assertEquals(-1, reader.read());
			assertEquals(2, reader.getOOBPackets().size());
			OOBPacket signal = reader.getOOBPackets().get(0);
			assertEquals(OOBPacket.PACKET_OOB_SIGNAL, signal.getMessageType());
			assertEquals(15, signal.getMessagePayload());
			assertEquals(7, reader.getOOBPackets().get(1).getMessagePayload());
		}
	}

	/**
	 * A packet one byte over 32 * 1024 = 32768 must make the reader throw IOException.
	 */
	@Test(expected = IOException.class)
	public void aPacketLargerThanTheReadBufferIsRefused() throws IOException {
		try (ServerSocket server = new ServerSocket(0);
				Socket client = new Socket("127.0.0.1", server.getLocalPort());
				Socket peer = server.accept()) {
			new PacketWriter(client.getOutputStream()).write(new byte[32 * 1024 + 1]);
			new PacketReader(peer.getInputStream()).read();
		}
	}

	/**
	 * Builds the raw out-of-band body by hand: the return type goes in bytes 0 to 3, the code in
	 * bytes 4 to 7, and the rest stays zero.
	 */
	private static byte[] returnCode(int code) {
		byte[] oob = new byte[OOBPacket.PACKET_OOB_BYTES];
		OOBPacket.stuffAnInt(OOBPacket.PACKET_OOB_RETURN, oob, 0);
		OOBPacket.stuffAnInt(code, oob, 4);
		return oob;
	}
}
