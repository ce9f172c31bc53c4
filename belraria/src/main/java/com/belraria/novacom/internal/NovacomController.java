/*
 * Lists the devices that a server at one host and port reports, filters that list by transport,
 * and builds device handles from its entries. Each list request opens a new socket, reads it in
 * raw mode through NovacomDeviceList and closes it before returning. connectDefaultDevice and both
 * transport filters go through that same fetch, so each call costs one round trip. Device handles
 * get only the host and take their own ports from the device info.
 */
package com.belraria.novacom.internal;

import com.belraria.novacom.INovacomController;
import com.belraria.novacom.INovacomDevice;
import com.belraria.novacom.NovaDeviceInfo;
import com.belraria.novacom.NovacomException;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Control class providing access to the Novacomd server running on a
 * host/port tuple. Provides an implementation of the
 * <code>getDeviceList()</code> command, as well as convenience methods for
 * utility filtering functions. Also provides for construction of a
 * <code>NovacomDevice</code> control class from a <code>NovaDeviceInfo</code>
 * class.
 */
public class NovacomController implements INovacomController {
  private final String host;
  private final int port;

  public NovacomController(String host, int port) {
    this.host = host;
    this.port = port;
  }

  @Override
  public INovacomDevice connectDefaultDevice() throws IOException,
      NovacomException {
    NovaDeviceInfo[] devices = this.getDeviceList();
    // An empty list ends in an exception rather than a null handle; otherwise the first entry in
    // server order is used.
    if (devices.length <= 0) {
      throw new NovacomException(-1, NovacomException.EXIT_NO_DEVICE, "No devices attached on "
          + this.host + "@" + this.port);
    }
    else {
      return this.connectToDevice(devices[0]);
    }
  }

  @Override
  public INovacomDevice connectToDevice(NovaDeviceInfo devInfo)
      throws IOException, NovacomException {
    if (devInfo == null) {
      throw new NovacomException(-22, NovacomException.EXIT_NO_DEVICE, "Invalid device info(null)");
    }
    // The controller's port is not passed on, so the device reaches the host on the ports carried
    // in devInfo.
    return new NovacomDevice(this.host, devInfo);
  }

  @Override
  public NovaDeviceInfo[] getDeviceList() throws IOException, NovacomException {
    Socket socket = new Socket(this.host, this.port);
    NovacomSocketStream stream = new NovacomSocketStream(socket,
         "Device List Stream");
    try {
      // Switched off before NovacomDeviceList reads, so the listing arrives as plain bytes rather
      // than packets.
      stream.setPacketMode(false);
      NovacomDeviceList deviceList = new NovacomDeviceList(stream);
      NovaDeviceInfo[] list = deviceList.getDevices();
      return list;
    }
    finally {
      // Close failures are printed and swallowed, so they cannot replace the list already returned
      // or the exception already thrown.
      try {
        stream.close();
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private NovaDeviceInfo[] getDeviceListOnTransport(String transport)
      throws IOException, NovacomException {
    NovaDeviceInfo[] list = this.getDeviceList();
    ArrayList<NovaDeviceInfo> arrayList = new ArrayList<NovaDeviceInfo>(list.length);
    for (int i=0; i < list.length; i++) {
      NovaDeviceInfo device = list[i];
      // The literal is compared against the transport, so a device whose transport is null is
      // skipped rather than throwing.
      if( transport.equals(device.getTransport())) {
        arrayList.add(device);
      }
    }
    return arrayList.toArray(new NovaDeviceInfo[] { });
  }

  @Override
  public NovaDeviceInfo[] getDeviceListOnUsb() throws IOException,
      NovacomException {
    return this.getDeviceListOnTransport("usb");
  }

  @Override
  public NovaDeviceInfo[] getDeviceListOnTcp() throws IOException,
      NovacomException {
    return this.getDeviceListOnTransport("tcp");
  }
}
