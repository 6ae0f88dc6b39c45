/*
 * Opens a client connection to a Unix domain socket through a native call and exposes it as Java
 * streams.
 */
package com.etsy.net;

import java.io.IOException;
import java.io.InputStream;

/**
 * UnixDomainSocketClient class allows connecting to a Unix domain socket.
 */


public class UnixDomainSocketClient extends UnixDomainSocket {
  public UnixDomainSocketClient(String socketFile, int socketType) throws IOException {
    this.socketFile = socketFile;
    this.socketType = socketType;

    nativeSocketFileHandle = nativeOpen(socketFile, socketType);
    // A handle of -1 means the native open failed, so construction stops before any stream is
    // created.
    if (nativeSocketFileHandle == -1)
      throw new IOException("Unable to open Unix domain socket");

    // Only stream sockets get an input stream
    if (socketType == JUDS.SOCK_STREAM) {
      in = new UnixDomainSocketInputStream();
    }
    out = new UnixDomainSocketOutputStream();
  }

  @Override
  public InputStream getInputStream() {
    // Other socket types throw here instead of returning an input stream.
    if (socketType != JUDS.SOCK_STREAM) {
      throw new UnsupportedOperationException();
    }

    return in;
  }
}
