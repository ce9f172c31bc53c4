package com.belraria.novacom.internal;

/**
 * The 16-byte header in front of every packet: four little-endian ints, magic, version, payload
 * size and type (0 stdout, 1 stderr, 2 out-of-band).
 */
class PacketHeader {

	/**
	 * This is negative as a Java int. getInt rebuilds all 32 bits, so the comparison matches
	 * without widening.
	 */
	static final int PACKET_MAGIC = 0xDECAFBAD;
	static final int PACKET_VERSION = 1;
	static final int PACKET_HEADER_BYTES = 16;

	/**
	 * Filled in place by PacketReader through getHeader().
	 */
	private final byte[] header = new byte[PACKET_HEADER_BYTES];

	PacketHeader() {
		// filled by the reader
	}

	/**
	 * A header for a payload of size bytes of the given type.
	 */
	PacketHeader(int size, int type) {
		OOBPacket.stuffAnInt(PACKET_MAGIC, header, 0);
		OOBPacket.stuffAnInt(PACKET_VERSION, header, 4);
		OOBPacket.stuffAnInt(size, header, 8);
		OOBPacket.stuffAnInt(type, header, 12);
	}

	byte[] getHeader() {
		// This is the live array, not a copy. The reader fills it in place and the writer copies
		// it out.
		return header;
	}

	private int getInt(int loc) {
		return (header[loc] & 0xff) | ((header[loc + 1] & 0xff) << 8)
				| ((header[loc + 2] & 0xff) << 16) | ((header[loc + 3] & 0xff) << 24);
	}

	int getMagic() {
		return getInt(0);
	}

	int getVersion() {
		return getInt(4);
	}

	int getSize() {
		return getInt(8);
	}

	int getType() {
		return getInt(12);
	}

	public String toString() {
		return "magic=0x" + Integer.toHexString(getMagic()) + " version=" + getVersion()
				+ " size=" + getSize() + " type=" + getType();
	}
}
