package com.belraria.novacom;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream connection to Novacom that allows communication
 * across multiple streams. How this stream is created is up to the
 * caller of the method.
 * @see INovacomDevice#getFile(String)
 * @see INovacomDevice#putFile(String)
 * @see INovacomDevice#openTerminal(int)
 * @see INovacomDevice#runProgram(String, String[])
 * @see INovacomDevice#putInMemory(long, boolean)
 * 
 * INovacomStreams are also supply Input and Output stream mechanics.
 */
public interface INovacomStream {
	
	/**
	 * Close a Input and Output side of the stream.
	 * @throws IOException
	 */
	public void close() throws IOException;
	
	/**
	 * Close the Input side of a stream
	 * @throws IOException
	 */
	public void closeInput() throws IOException;
	
	/**
	 * Close the Output side of a stream
	 * @throws IOException
	 */	
	public void closeOutput() throws IOException;
	
	/**
	 * Return the return code of the completed the command. 
	 * This method blocks until it is available.
	 * @return int return code of the completed command.
	 * @throws IOException
	 */
	public int waitForReturnCode() throws IOException;

	/**
	 * Flush the output side of the stream.
	 * @throws IOException
	 */
	public void flush() throws IOException;
	
	/**
	 * Read one byte from the stream.
	 * @return non negative value for byte read, -1 for none available
	 */
	public int read() throws IOException;
	
	/**
	 * Read a block of bytes.
	 * @param bytes
	 * @return  the total number of bytes read into the buffer; -1 for none available
	 */
	public int read(byte[] bytes) throws IOException;
	
	/**
	 * Wait for a line of text from the stream
	 * @return the text read, including the newline; empty at end of stream
	 */
	public String readLine() throws IOException;

	/**
	 * Write one byte to the output of the stream
	 * @param b
	 * @throws IOException
	 */
	public void write(int b) throws IOException;
	
	/**
	 * Write a byte array to the output of the stream
	 * @param b
	 * @throws IOException
	 */
	public void write(byte[] b) throws IOException;
	
	/**
	 * Write part of a byte array to the output of the stream
	 * @param b
	 * @throws IOException
	 */
	public void write(byte[] b, int off, int count) throws IOException;

	/**
	 * Write the contents of a local file to target file
	 * @param f
	 * @throws IOException
	 */
	public long write(File f) throws IOException;

	/**
	 * Write the contents of an input stream to target file
	 * @param is
	 * @throws IOException
	 */
	public long write(InputStream is) throws IOException;

	/**
	 * True when the next read may have to wait for more data from the device.
	 */
	public boolean readMightBlock();

	/**
	 * Send a signal, e.g. 2 for SIGINT, to the program behind the stream.
	 * @param signal
	 * @throws IOException
	 */
	public void sendSignal(int signal) throws IOException;

	/**
	 * Tell the terminal behind the stream its new size.
	 * @param cols
	 * @param rows
	 * @throws IOException
	 */
	public void sendResize(int cols, int rows) throws IOException;
}
