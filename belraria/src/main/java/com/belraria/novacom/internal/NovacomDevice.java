/*
 * Sends text commands to one device through the server and wraps each accepted connection as a
 * packet stream. A command line is the verb, scheme and arguments joined by spaces and ended with
 * a newline. It is written on a new socket to the device's data port, or to its control port for
 * login and token commands, and the first reply line decides whether a stream comes back, false is
 * returned or an exception is thrown. File, terminal, program, memory and port operations are thin
 * wrappers over issueCommand, and getState probes files to classify the device. A password becomes
 * two cached SHA-1 hex strings, the second mixing in the session id, so later login and token
 * calls and reconnection can reuse them.
 */
package com.belraria.novacom.internal;

import com.belraria.novacom.INovacomController;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.INovacomStream;
import com.belraria.novacom.NovaDeviceInfo;
import com.belraria.novacom.Novacom;
import com.belraria.novacom.NovacomException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Public Novacom class for accessing novacomd. Cannot be constructed statically
 * - must be created by a NovacomController.connect* method, or by a host/port
 * tuple. Implements a variable and growable api derived from
 * novacomd's command set.
 */
public class NovacomDevice implements INovacomDevice {
  /**
   * Command text is encoded in this charset, and runScript writes script bodies in it too.
   */
  private static final String ENCODING = "US-ASCII";
  private final String host;
  /**
   * Package-visible and not final: waitForDeviceToAppear replaces it when the device comes back on
   * a new port.
   */
  NovaDeviceInfo devInfo;
  /**
   * Hex SHA-1 of the lowercased UID followed by the password; set only by a full hash cycle and
   * kept for reuse after reconnection.
   */
  private String hashNP;
  /**
   * Hex SHA-1 of hashNP followed by the current session id; this is the value that login, add and
   * remove send.
   */
  private String hashNPS;
  /**
   * FULLCYCLE needs a password and recomputes both hashes; REUSENP keeps hashNP and only
   * recomputes hashNPS for a new session id.
   */
  private enum hashCalcType { HASHCALC_FULLCYCLE, HASHCALC_REUSENP };

  /**
   * Creates a new NovacomDevice for the host/deviceInfo pair. Devices are
   * usually only created via NovacomController.connectToDevice().
   * 
   * @see com.belraria.novacom.internal.NovacomController#connectToDevice
   */
  NovacomDevice(String host, NovaDeviceInfo devInfo) {
    this.host = host;
    this.devInfo = devInfo;
  }

  /**
   * No-op.
   */
  @Override
  public void close() {
  }

  public String getHost() {
    return this.host;
  }

  public int getPort() {
    return this.devInfo.getPort();
  }

  @Override
  public NovaDeviceInfo getDeviceInfo() {
    return this.devInfo;
  }

  private String socketReadLine(Socket socket) throws IOException, NovacomException {
    //
    // This is used only for reading the command status line from the
    // stream for processing.
    // DO NOT USE IT FOR OTHERS
    //
    InputStream input = socket.getInputStream();

    // The status line is capped at 256 bytes, and a longer line comes back cut at that length.
    byte[] reply = new byte[256];
    int length = 0;
    while (length < reply.length) {
      int c = input.read();
      // A stream that ends before a newline is an error, not a short line.
      if (c == -1) {
        throw  new NovacomException(Novacom.ERROR_SOCKET_READ, NovacomException.EXIT_IO, "No data to read from socket");
      }
      reply[length] = (byte) c;
      length++;
      if (c == '\n') {
        break;
      }
    }
    // Decoded with the platform default charset, and includes the trailing newline when one was
    // read.
    return  new String(reply, 0, length);
  }
  
  /**
   * Only prefixes matter: "ok" gives true, "err" gives false, "req:auth" throws access denied with
   * code -13, and any other reply throws with the reply text.
   */
  private boolean handleReply(Socket socket) throws IOException, NovacomException {
    String strReply = this.socketReadLine(socket);
    if (strReply.startsWith("ok")) {
      return true;
    } else { 
      if (strReply.startsWith("err")) {
          return false;
      } else if (strReply.startsWith("req:auth")) {
          throw new NovacomException(-13, NovacomException.EXIT_ACCESS, "Access denied");
      }
    }
    throw new NovacomException(-71, NovacomException.EXIT_IO, "Unsupported reply: " + strReply);
  }

  private String prepareCommand(String verb, String scheme, String[] args) {
    StringBuilder cmd = new StringBuilder(verb);
    cmd.append(" ");
    cmd.append(scheme);
    for (int i = 0; (args != null) && (i < args.length); i++) {
      cmd.append(" ");
      cmd.append(args[i]);
    }
    cmd.append("\n");
    return cmd.toString();
  }

  /**
   * Opens a new socket for every command and only writes to it; reading the reply is left to the
   * caller.
   */
  private Socket sendCommand(int port, String cmd) throws NovacomException, IOException {
    Socket socket = null;
    try {
      socket = new Socket(this.host, port);
      OutputStream output = socket.getOutputStream();
      output.write(cmd.getBytes(NovacomDevice.ENCODING));
    }
    catch (IOException e) {
      if (socket != null) {
        socket.close();
        socket = null;
      }
      // isConnected fetches the device list again. If this UID and port pair is no longer listed,
      // the failure becomes a disconnect error naming the command; otherwise the original
      // IOException is rethrown.
      if (!this.isConnected()) {
        NovacomException e2 = new NovacomException(
            -107, NovacomException.EXIT_CONNECT, "Device has been disconnected. Command: " + cmd.replaceAll("\n", ""));
        e2.setStackTrace(e.getStackTrace());
        throw e2;
      }
      else {
        throw e;
      }
    }
    return socket;
  }

  
  /**
   * On success the open socket passes to the returned stream, and the caller must close it. On an
   * "err" or unexpected reply, the socket is closed and the error is rethrown. The rethrown error
   * keeps its codes and stack and adds the command text with newlines removed. A failed read of
   * the reply closes the socket too.
   */
  INovacomStream issueCommand(String verb, String scheme, String[] args)
      throws NovacomException, IOException {
    String cmd = this.prepareCommand(verb, scheme, args);
    Socket socket = this.sendCommand(this.devInfo.getPort(), cmd);

    try {
      boolean result = this.handleReply(socket);
      // An "err" reply is turned into an exception here, so the catch below closes the socket and
      // adds the command text.
      if( ! result) {
        throw new NovacomException( -74, NovacomException.EXIT_IO, "Command processing error..." ); 
      }
    } catch (NovacomException e) {
      socket.close();
      NovacomException e2 = new NovacomException(e.getErrorCode(), e.getExitCode(), 
            "Command: " + cmd.replaceAll("\n", "") + ". Reply:"
              + e.getMessage().replaceAll("\n", ""));
      e2.setStackTrace(e.getStackTrace());
      throw e2;
    } catch (IOException e) {
      socket.close();
      throw e;
    }
    
    return new NovacomSocketStream(socket, scheme);
  }

  /**
   * Goes to the control port rather than the data port. It returns false without any network
   * traffic when the device has no session id. An "err" reply also returns false instead of
   * throwing. The socket is closed once the reply is read, or fails to be.
   */
  private boolean issueCtrlCommand(String verb, String scheme, String[] args)
      throws NovacomException, IOException {
    if ( null == this.devInfo.getSessionId() ) {
      return false;
    }
    
    String cmd = this.prepareCommand(verb, scheme, args);
    Socket socket = this.sendCommand(this.devInfo.getCtrlPort(), cmd);

    try {
      boolean result = this.handleReply(socket);
      socket.close();
      return( result );
    } catch (NovacomException e) {
      socket.close();
      NovacomException e2 = new NovacomException(e.getErrorCode(), e.getExitCode(),
            "Command: " + cmd.replaceAll("\n", "") + ". Reply:"
              + e.getMessage().replaceAll("\n", ""));
      e2.setStackTrace(e.getStackTrace());
      throw e2;
    } catch (IOException e) {
      socket.close();
      throw e;
    }
  }


  @Override
  public INovacomStream getFile(String path) throws NovacomException,
      IOException {
    return this.issueCommand("get", "file://" + path, null);
  }

  @Override
  public INovacomStream putFile(String path) throws NovacomException,
      IOException {
    return this.issueCommand("put", "file://" + path, null);
  }

  @Override
  public boolean checkFile(String path)  {
    try {
      // True only when the server answers "ok" to a get; the stream is closed without reading any
      // data, and any error, including access denial, gives false.
      this.getFile(path).close();
      return true;
    }
    catch (NovacomException e) {
      return false;
    }
    catch (IOException e) {
      return false;
    }
  }

  @Override
  public INovacomStream openTerminal(int tty) throws NovacomException,
      IOException {
    return this.issueCommand("open", "tty://" + tty, null);
  }

  @Override
  public INovacomStream runProgram(String path, String[] args)
      throws NovacomException, IOException {
    return this.issueCommand("run", "file://" + path, args);
  }

  @Override
  public void runProgramAndWait(String path, String[] args)
      throws NovacomException, IOException {
    INovacomStream stream = this.runProgram(path, args);
    // The return code is discarded; this only waits for the program to finish before closing.
    stream.waitForReturnCode();
    stream.close();
  }

  @Override
  public INovacomStream runScript(String script, String path)
      throws NovacomException, IOException {
    // Uploads the script first, then closes both directions to end the transfer and waits for the
    // put to finish before running it.
    INovacomStream stream = this.putFile(path);
    stream.write(script.getBytes(NovacomDevice.ENCODING));
    stream.closeInput();
    stream.closeOutput();
    stream.waitForReturnCode();
    stream.close();
    return this.runProgram("/bin/sh", new String[] { "-c " + path });
  }

  @Override
  public INovacomStream putInMemory(long address, boolean boot)
      throws NovacomException, IOException {
    return this.putInMemory(Long.toString(address, 16), boot);
  }

  @Override
  public INovacomStream putInMemory(String address, boolean boot)
      throws NovacomException, IOException {
    String cmd = "put";
    if (boot) {
      cmd = "boot";
    }
    return this.issueCommand(cmd, "mem://" + address, null);
  }

  @Override
  public INovacomStream connectDevicePort(int port)
      throws NovacomException, IOException {
    return this.issueCommand("connect", "tcp-port://" + port, null);
  }


  @Override
  public Novacom.DeviceState getState() throws IOException {
    INovacomStream stream = null;

    try {
      // Check to see if we are in webos
      stream = this.getFile("/proc/mounts");
      try {
        stream.close();
      } catch (Exception exc) {}
      
      // read the command line 
      stream = this.getFile("/proc/cmdline");
      // Only the first line of the kernel command line is read.
      String cmdline = stream.readLine();
      // Contains "ram0" after its first character counts as the installer; anything else counts as
      // the OS.
      if (cmdline.indexOf("ram0") > 0) {
        return Novacom.DeviceState.INSTALLER;
      } else {
        return Novacom.DeviceState.OS;
      }
    }
    catch (NovacomException e) {
      // -13 is the code handleReply throws on an auth request, so an access-denied device is
      // UNKNOWN; any other command failure counts as bootloader, while IOExceptions are not caught
      // and reach the caller.
      if ( -13 == e.getErrorCode()) { 
          return Novacom.DeviceState.UNKNOWN;
      }
      return Novacom.DeviceState.BOOTLOADER;
    } finally {
      try {
        if ( stream != null ) {
          stream.close();
        }
      } catch (Exception exc) {}
    }
  }

  @Override
  public void killConnection() throws IOException, NovacomException {
    // Only the OS and installer states go on; UNKNOWN and BOOTLOADER throw.
    Novacom.DeviceState deviceState = this.getState();
    if (deviceState != Novacom.DeviceState.OS
        && deviceState != Novacom.DeviceState.INSTALLER) {
      throw new NovacomException(-1, NovacomException.EXIT_DEVICE_RAMDISK, "Cannot kill connection in anything but OS mode.");
    }
    try {
      String[] args = { "-15", "novacomd" };
      // -15 asks killall to send SIGTERM to the server process on the device.
      this.runProgram("/usr/bin/killall", args).close();
    }
    catch (NovacomException e) {
      // Stopping the server can drop the link before the reply line arrives, and that read failure
      // counts as success.
      if (e.getErrorCode() == Novacom.ERROR_SOCKET_READ) {
        return;
      }
      else {
        throw e;
      }
    }
  }

  @Override
  public void waitForDeviceToAppear() throws IOException, NovacomException {
    // The default wait is 180 seconds.
    this.waitForDeviceToAppear(180 * 1000);
  }

  @Override
  public void waitForDeviceToAppear(long timeout) throws IOException, NovacomException {
    INovacomDevice newdev = null;
    // Lists come from Novacom.DEFAULT_PORT on this device's host.
    INovacomController controller = Novacom.getController(this.host, Novacom.DEFAULT_PORT);
    long timeToTimeoutOn = System.currentTimeMillis() + timeout;

    while (true) {
      NovaDeviceInfo[] devices = controller.getDeviceList();
      for (int i = 0; i < devices.length; i++) {
        // A match needs the same UID but a different port, because the old connection may still be
        // listed while it drops.
        if (devices[i].getUIDString().compareTo(this.devInfo.getUIDString()) == 0) {
            //
            // Looking for a _new_ connection from the old device. It may take some time
            // and we may find the same connection that is about to drop (if the
            // session was just added)
            //
            if (devices[i].getPort() != this.devInfo.getPort()) {
                newdev = controller.connectToDevice(devices[i]);
                break;
            }
        }
      }
      
      try {
        // Each pass sleeps 250 ms, so the default 180 s timeout allows about 720 polls.
        Thread.sleep(250);
      } catch (InterruptedException e) {
      }
      
      if (timeToTimeoutOn < System.currentTimeMillis()) {
        throw new NovacomException(-1, NovacomException.EXIT_NO_DEVICE,
            "Timeout waiting for device to appear");       
      }
      
      if (newdev != null) {
        break;
      }
    }

    // Takes over the new connection's info, including its port and session id.
    this.devInfo = newdev.getDeviceInfo();
    // With a session id and a cached password hash, hashNPS is recomputed for the new session id
    // so the next login can run without the password; nothing is sent here.
    if ( null != this.devInfo.getSessionId() && 
         null != this.hashNP ) {
        /*
         * Restore session leveraging cached password hash
         */
        this.calcHash(null, hashCalcType.HASHCALC_REUSENP);
    }
  }

  @Override
  public boolean isConnected() throws IOException, NovacomException {
    boolean devConnected = false;
    INovacomController controller = Novacom.getController(this.host, Novacom.DEFAULT_PORT);
    
    NovaDeviceInfo[] devices = controller.getDeviceList();
    for (int i = 0; i < devices.length; i++) {
      // Connected means the same UID and port are still listed; the same device on another port
      // counts as not connected.
      if (devices[i].getUIDString().compareTo(this.devInfo.getUIDString()) == 0
          && devices[i].getPort() == this.devInfo.getPort()) {
        devConnected = true;
        break;
      }
    }
    
    return devConnected;
  }

  void streamToFile(String hostFileName, INovacomStream deviceStream) 
      throws IOException, NovacomException {
    FileOutputStream fileStream = new FileOutputStream(hostFileName);
    // One mebibyte; a read that returns fewer bytes than this ends the copy, as does end of
    // stream.
    byte[] buffer = new byte[0x100000];
    long total = 0;
    while (true) {
      int count = deviceStream.read(buffer);
      if (count == -1) {
        break;
      }
      fileStream.write(buffer, 0, count);
      total += count;
      if (count < buffer.length) {
        break;
      }
    }
    fileStream.close();
  }


  private String bytesToHexStr(byte[] hash) {
    StringBuilder hex = new StringBuilder();
    char[] hexChars = { '0', '1', '2', '3', '4', '5', '6', '7',
                        '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
    for (int i =0; i<hash.length; i++) {
      // Each byte gives two lowercase hex digits, high nibble first: byte -85 masks to 171, 171/16
      // = 10 gives 'a' and 171%16 = 11 gives 'b', so "ab".
      hex.append(hexChars[(hash[i] & 0xFF)/16]);
      hex.append(hexChars[(hash[i] & 0xFF)%16]);
    }
    return( hex.toString() );
  }
  
  private String calcHash(String devicePass, hashCalcType calcType) throws NovacomException {
    //SHA-1 Calculation
    if ( hashCalcType.HASHCALC_FULLCYCLE == calcType ) {
      if ( null == devicePass ) {
        throw new NovacomException(-22, "Empty password string...");
      }
    } else {
      if ( null == this.hashNP ) {
        throw new NovacomException(-22, "Invalid call...");
      }
    }
    
    // Both modes need a session id, so hashing fails with -56 when the device info has none.
    if ( null == this.devInfo.getSessionId() ) {
        throw new NovacomException(-56, "Restricted access mode is not active...");
    }

    MessageDigest sha;
    try {
      sha = MessageDigest.getInstance("SHA-1");
    } catch (NoSuchAlgorithmException e) {
      throw new NovacomException(-125, "Unable to get instance of SHA1 message digest...");
    }

    if ( hashCalcType.HASHCALC_FULLCYCLE == calcType ) {
      String str = this.devInfo.getUIDString().toLowerCase() + devicePass;
      // getBytes uses the platform default charset.
      sha.update( str.getBytes() );
      byte[] hash = sha.digest();
      
      this.hashNP = bytesToHexStr(hash);
    }
    
    // digest() resets the MessageDigest, so this second pass hashes only hashNP followed by the
    // session id.
    String str = this.hashNP+ this.devInfo.getSessionId();
    sha.update( str.getBytes() );
    byte[] hash = sha.digest();
    this.hashNPS = bytesToHexStr(hash);
    return( this.hashNPS );
  }
  
  @Override
  public void devPass(String devicePass) throws NovacomException {
    // Only computes and caches the hashes; nothing is sent to the device.
    this.calcHash(devicePass, hashCalcType.HASHCALC_FULLCYCLE);
  }
  
  @Override
  public boolean devLogin(String devicePass) throws IOException, NovacomException {
    // With neither a password nor a cached hash this returns false without any network traffic.
    if ( null == devicePass &&
         null == this.hashNPS ) {
        //
        // This is a bit strange but still make consistent
        // coding possible on the client level
        //
        return( false );
    }
    
    // A null password reuses the cached hashNPS unchanged.
    if ( null != devicePass ) {
        this.calcHash(devicePass, hashCalcType.HASHCALC_FULLCYCLE);
    }

    return (this.issueCtrlCommand("login", "dev://" + this.devInfo.getUIDString(), new String[] { this.hashNPS }));
  }

  @Override
  public boolean devLogout() throws IOException, NovacomException {
    // No hash is sent and no cached hash is cleared.
    return (this.issueCtrlCommand("logout", "dev://" + this.devInfo.getUIDString(), null));
  }

  @Override
  public boolean devAddToken(String devicePass) throws IOException, NovacomException {
    if ( null == devicePass &&
            null == this.hashNPS ) {
            //
            // This is a bit strange but still make consistent
            // coding possible on the client level
            //
            return( false );
        }
        
        if ( null != devicePass ) {
            this.calcHash(devicePass, hashCalcType.HASHCALC_FULLCYCLE);
        }
        
    // Same flow as devLogin, using the verb "add".
    return (this.issueCtrlCommand("add", "dev://" + this.devInfo.getUIDString(), new String[] { this.hashNPS }));
  }

  @Override
  public boolean devRmToken(String devicePass) throws IOException, NovacomException {
    if ( null == devicePass &&
            null == this.hashNPS ) {
            //
            // This is a bit strange but still make consistent
            // coding possible on the client level
            //
            return( false );
        }
        
        if ( null != devicePass ) {
            this.calcHash(devicePass, hashCalcType.HASHCALC_FULLCYCLE);
        }

    // Same flow as devLogin, using the verb "remove".
    return (this.issueCtrlCommand("remove", "dev://" + this.devInfo.getUIDString(), new String[] { this.hashNPS }));
  }
  
  @Override
  public String toString() {
    return( this.getDeviceInfo().toString() );
  }

}
