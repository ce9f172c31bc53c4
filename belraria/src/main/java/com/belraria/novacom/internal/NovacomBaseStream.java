package com.belraria.novacom.internal;

import com.belraria.novacom.INovacomStream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Abstract base class for <code>INovacomStream</code>. Provides implementations
 * of common methods on top of the assumption that implementations resolve the
 * 'data' methods eventually. Subclasses of this class will be purely
 * <code>INovacomStream</code> implementations, all other methods of
 * <code>INovacomStream</code> are implemented by this class, leveraging the
 * basic data methods provided.
 */
public abstract class NovacomBaseStream implements INovacomStream {
  public abstract void write(byte[] b) throws IOException;

  /**
   * Subclasses only implement whole-array writes, so a slice that is not the full array is copied
   * into a new array of exactly len bytes first.
   */
  public void write(byte[] b, int off, int len) throws IOException {
    if ((off == 0) && (len == b.length)) {
      write(b);
    }
    else {
      byte[] shortb = new byte[len];
      System.arraycopy(b, off, shortb, 0, len);
      write(shortb);
    }
  }

  public abstract void write(int b) throws IOException;

  public abstract int read(byte[] b) throws IOException;

  public abstract int read(byte[] b, int minBytesToRead) throws IOException;

  public abstract int read() throws IOException;

  /**
   * The returned line keeps its trailing '\n'. At end of stream it returns whatever was read,
   * which is an empty string if nothing was.
   */
  @Override
  public String readLine() throws IOException {
    StringBuilder buffer = new StringBuilder();
    int c;
    while (((c = this.read()) != '\n') && (c != -1)) {
      buffer.append((char) c);
    }
    if (c != -1) {
      buffer.append((char) c);
    }
    return buffer.toString();
  }

  /**
   * Buffers the source with a 1 MiB buffer and forwards it in chunks of up to 16 KiB (0x4000)
   * until the source ends. Returns the number of bytes forwarded.
   */
  @Override
  public long write(InputStream stream) throws IOException {
    BufferedInputStream buffstream = new BufferedInputStream(stream, 1024 * 1024);
    byte[] buffer = new byte[0x4000];
    long total = 0;
    while (true) {
      int count = buffstream.read(buffer);
      if (count == -1) {
        break;
      }
      this.write(buffer, 0, count);
      total += count;
    }
    return total;
  }

  @Override
  public long write(File file) throws IOException {
    try (FileInputStream fileStream = new FileInputStream(file)) {
      return this.write(fileStream);
    }
  }
}
