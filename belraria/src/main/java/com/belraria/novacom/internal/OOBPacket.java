package com.belraria.novacom.internal;

/**
 * Represents a Out Of Band (OOB) packet
 */
class OOBPacket {

	// OOB packet fields for message types
	
	/** EOF for stream , either 0 (close stdin) or 1 (stdout/stderr)
	 */
	static final int PACKET_OOB_EOF = 0;
	/**
	 * Signal for process, signal number
	 */
	static final int PACKET_OOB_SIGNAL = 1;
	/**
	 * Return code, return value
	 */
	static final int PACKET_OOB_RETURN = 2;
	/** Resize the terminal pty 
	 *  ints indicating rows and cols
	 */
	static final int PACKET_OOB_RESIZE = 3;
	
	/** EOF for stream, this is stdin */
	static final int STDIN_FILENO = 0;
	/** EOF for stream, this is stdout */
	static final int STDOUT_FILENO = 1;
	/** EOF for stream, this is stderr */
	static final int STDERR_FILENO = 2;

	/** Size of the packet on the wire */
	static final int PACKET_OOB_BYTES = 20;

	/**
	 * Filled by PacketReader from the body of a type-2 packet. Bytes 0-3 hold the message type and
	 * bytes 4-7 the payload, both little-endian.
	 */
	byte[] packetData = new byte[OOBPacket.PACKET_OOB_BYTES];
	
	public OOBPacket(){
		// nothing
	}

	byte[] getPacketData() { return packetData; }
	
	// given 4 bytes, return an int.
	int makeAnInt(int b0, int b1, int b2 , int b3)
	{
		// first cast to an int and mask
		int i0 = b0&0xff;
		int i1 = b1&0xff;
		int i2 = b2&0xff;
		int i3 = b3&0xff;
		// Little-endian: the bytes 02 00 00 00 give 2. Masking keeps sign-extended bytes from
		// spilling into the higher bits.
		return((i0<<0)|(i1<<8)|(i2<<16)|(i3<<24));
	}
	
	// return the message type from the captured message
	public int getMessageType()
	{
		return makeAnInt(packetData[0],packetData[1],packetData[2],packetData[3]);
	}
	// return the payload from the captured message
	public int getMessagePayload()
	{
		return makeAnInt(packetData[4],packetData[5],packetData[6],packetData[7]);
	}
	
	static void stuffAnInt(int val, byte[] array, int loc)
	{
		// Inverse of makeAnInt. Writing 2 at loc 0 stores 02 00 00 00.
		array[loc+0] = (byte)((val >> 0) & 0xff);
		array[loc+1] = (byte)((val >> 8) & 0xff);
		array[loc+2] = (byte)((val >> 16) & 0xff);
		array[loc+3] = (byte)((val >> 24) & 0xff);
	}
	
	public static byte[] closeFilenoHeader(int fileno) {
		// A 20-byte EOF packet for the given fileno. Bytes 8 to 19 stay zero.
		byte[] oob = new byte[OOBPacket.PACKET_OOB_BYTES];
		stuffAnInt(PACKET_OOB_EOF, oob, 0);
		stuffAnInt(fileno, oob, 4);
		return oob;
	}

	public static byte[] sendSignal(int signal) {
		byte[] oob = new byte[OOBPacket.PACKET_OOB_BYTES];
		stuffAnInt(PACKET_OOB_SIGNAL, oob, 0);
		stuffAnInt(signal, oob, 4);
		return oob;
	}

	public static byte[] sendResize(int cols, int rows) {
		byte[] oob = new byte[OOBPacket.PACKET_OOB_BYTES];
		stuffAnInt(PACKET_OOB_RESIZE, oob, 0);
		stuffAnInt(cols, oob, 4);
		stuffAnInt(rows, oob, 8);
		return oob;
	}
}
