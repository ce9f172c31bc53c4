/*
 * Carries one command's connection after the ok reply and routes reads and writes either through
 * packet framing or straight to the socket, depending on a mode flag that starts on. In packet
 * mode, out-of-band packets mark the end of streams and carry signals and terminal resizes, and
 * waitForReturnCode drains packets to find the exit code. A socket error whose message starts with
 * "Broken pipe" is rethrown with that return code attached when one is found. The two closed flags
 * only stop repeated end-of-stream packets; close() shuts the socket itself.
 */
package com.belraria.novacom.internal;

import com.belraria.novacom.INovacomStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Iterator;
import java.util.Vector;
import java.util.logging.Logger;

/**
 * Wrapper for a stream to a novacomd device which implements the INovacomStream methods.
 * 
 * Access is usually given to one of these via the NovacomDevice runProgram, runScript, getFile,
 * putFile, connectDevicePort, and openTerminal methods.
 */
public class NovacomSocketStream extends NovacomBaseStream implements INovacomStream {
  private final Socket socket;
  private final InputStream inputStream;
  private final OutputStream outputStream;

  private final PacketReader packetReader;
  private final PacketWriter packetWriter;
  /**
   * Starts true; the device-list reader turns it off to read plain text, and every out-of-band
   * operation depends on it.
   */
  private boolean packetMode;

  private boolean outputClosed;
  private boolean inputClosed;
  private final String cmdUsedForStream;

  static final Logger logger = Logger.getLogger("com.belraria.novacom");

  public NovacomSocketStream(Socket socket, String cmdUsedForStream) throws IOException {
    this.socket = socket;
    this.inputStream = this.socket.getInputStream();
    this.outputStream = this.socket.getOutputStream();
    this.packetReader = new PacketReader(this.inputStream);
    this.packetWriter = new PacketWriter(this.outputStream);
    this.packetMode = true;
    this.outputClosed = false;
    this.inputClosed = false;
    this.cmdUsedForStream = cmdUsedForStream;
  }

  
  @Override
  public void closeOutput() throws IOException {
    // Send out-of-band EOF packet
    if (this.packetMode && (!this.outputClosed)) {
      try {
        // A failed send is logged and the direction still counts as closed, so it is never
        // retried.
        this.packetWriter.writeOutOfBand(OOBPacket.closeFilenoHeader(OOBPacket.STDIN_FILENO));
      } catch (IOException e) {
        this.logWarning("Handled Exception Cmd: " + this.cmdUsedForStream + "\n" + e);
      }
      this.outputClosed = true;
    }
  }

  @Override
  public void closeInput() throws IOException {
    // Send out-of-band EOF packets
    if (this.packetMode && (!this.inputClosed)) {
      try {
        // stdout and stderr are closed together and share one flag.
        this.packetWriter.writeOutOfBand(OOBPacket.closeFilenoHeader(OOBPacket.STDOUT_FILENO));
        this.packetWriter.writeOutOfBand(OOBPacket.closeFilenoHeader(OOBPacket.STDERR_FILENO));
      } catch (IOException e) {
        this.logWarning("Handled Exception Cmd: " + this.cmdUsedForStream + "\n" + e);
      }
      this.inputClosed = true;
    }
  }
  
  /**
   * Logging failures are printed rather than thrown, so they cannot hide the I/O error being
   * reported.
   */
  private void logWarning( String msg ) {
      try {
          NovacomSocketStream.logger.warning( msg );
      } catch (Throwable exc) {
          exc.printStackTrace();
      }
  }
  
  @Override
  public void close() throws IOException {
    this.socket.close();
  }
  
  @Override
  public int waitForReturnCode() throws IOException {
    //
    // Quick and dirty.No packets decoding and processing.
    // Just probe and quit
    //
    int rc = 0;
    
    try {
      // Packets are read and dropped until readPacket returns a negative value or throws; the
      // reader keeps the out-of-band packets for the scan below.
      while ( (rc = this.packetReader.readPacket()) >= 0) {
      }
    } catch (Exception e) {
        this.logWarning("Handled Exception Cmd: " + this.cmdUsedForStream + "\n" + e);
    }
    
    Vector<OOBPacket> oobPackets = this.packetReader.getOOBPackets();
    Iterator<OOBPacket> itr = oobPackets.iterator();
    while (itr.hasNext()) {
      OOBPacket oob = itr.next();
      int messageType = oob.getMessageType();
      
      // The first return packet in arrival order wins, and its payload is the exit code.
      if (messageType == OOBPacket.PACKET_OOB_RETURN) {
        return oob.getMessagePayload();
      }
    }
    
    // Error here!
    IOException e = new IOException("No return code found in stream from "  + this.cmdUsedForStream );
    this.logWarning("Throwing Exception Cmd: " + this.cmdUsedForStream + "\n" + e);       
        
    throw e;
  }
 

  @Override
  public void flush() throws IOException {
    this.outputStream.flush();
  }

  // Standard read
  @Override
  public int read() throws IOException {
    try {
      if (isPacketMode()) {
        return this.packetReader.read();
      } else {
        return this.inputStream.read();
      }
    } catch (SocketException e) {
      handleSocketException(e);
      // handleSocketException always throws, so this return is never reached.
      return -1; // Never hit
    }
  }
  
  // Reads at least 'len' bytes (unless the stream ends), then keeps going while a read cannot block
  public int read(byte[] b, int len) throws IOException {
    if (b == null) {
        return -1;
    }

    int i;
    for (i = 0; (i < b.length); i++) {
      // The first len bytes are read one at a time no matter what; after that reading stops as
      // soon as the reader sits at a packet start. With len 4 and a 16-byte array, at least 4
      // bytes come back unless the stream ends first.
      if (i >= len && readMightBlock()) {
        break;
      }
      int val = this.read();
      if (val == -1) {
        break;
      }
      b[i] = (byte)val;
    }
    return i;
  }

  @Override
  public int read(byte[] b) throws IOException {
    try {
      if (isPacketMode()) {
        return this.packetReader.read(b);
      } else {
        return this.inputStream.read(b);
      }
    } catch (SocketException e) {
      handleSocketException(e);
      return -1; // Never hit
    }
  }

  /**
   * Write an integer to the stream
   */
  @Override
  public void write(int b) throws IOException {
    try {
      if (this.packetMode) {
        this.packetWriter.write(b);
      } else {
        this.outputStream.write(b);
      }
    } catch (SocketException e) {
      handleSocketException(e);
    }
  }
  
  @Override
  public void write( byte [ ] b ) throws IOException {
    try {
      if (this.packetMode) {
        this.packetWriter.write(b);
      } else {
        this.outputStream.write(b);
      }
    } catch (SocketException e) {
      handleSocketException(e);
    }
  }

  private void handleSocketException(SocketException e) throws SocketException {
    this.logWarning("SocketException Cmd: " + this.cmdUsedForStream);
    // Only messages starting with "Broken pipe" are rewrapped; other socket errors are rethrown
    // unchanged.
    if (e.getMessage().startsWith("Broken pipe")) {
      SocketException e2;
      try {
        // Drains the stream for the exit code; if none is found the message goes without it, and
        // the original stack is kept.
        int retCode = this.waitForReturnCode();
        e2 = new SocketException("Broken pipe from " + this.cmdUsedForStream
            + ", return code: " + retCode);
      }
      catch (IOException eIO) {
        e2 = new SocketException("Broken pipe from " + this.cmdUsedForStream);
      }
      e2.setStackTrace(e.getStackTrace());
      e = e2;
    }
    throw e;
  }
  
  public void setPacketMode(boolean enabled) {
      this.packetMode = enabled;
  }

  public boolean isPacketMode() {
      return this.packetMode;
  }

  @Override    
  public boolean readMightBlock() {
      // In raw mode any read may block; in packet mode only a read at a packet boundary may.
      return (this.packetMode == false) || (this.packetReader.atPacketStart());
  }

  @Override    
  public void sendSignal(int i) throws IOException {
      // Out-of-band control needs packet mode, so raw mode throws a bare IOException.
      if (!this.packetMode) {
          throw new IOException();
      }
      try {
          // Socket errors are logged and swallowed, but other IOExceptions still reach the caller.
          this.packetWriter.writeOutOfBand(OOBPacket.sendSignal(i));
      } catch (SocketException e) {
          this.logWarning("Exception Returned from Out of Band Write.  Could be pipe closed too quickly\n" + e);
      }
  }

  @Override
  public void sendResize(int cols, int rows) throws IOException {
      if (!this.packetMode) {
          throw new IOException();
      }
      try {
          // Same handling as sendSignal, with columns passed before rows.
          this.packetWriter.writeOutOfBand(OOBPacket.sendResize(cols, rows));
      } catch (SocketException e) {
          this.logWarning("Exception Returned from Out of Band Write.  Could be pipe closed too quickly\n" + e);
      }
  }
}
