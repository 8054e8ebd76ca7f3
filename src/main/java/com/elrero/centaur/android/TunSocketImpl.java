/*
 * Adapts the VPN tun interface descriptor to the tunnel socket API. connect takes the descriptor
 * from the running MIVpnService and opens read and write channels on it into the inherited cin and
 * cout. configureBlocking changes the descriptor's mode through a reflective platform call, and
 * close clears the descriptor after the parent closes.
 */
package com.elrero.centaur.android;

import android.net.VpnService;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;

public class TunSocketImpl extends TcpTunnelSocketImpl implements SocketTunnelInterface {
  
  protected FileDescriptor fd;
  /**
   * Holds the last mode set through configureBlocking and starts as false; it is not read back
   * from the descriptor.
   */
  protected boolean blocking = false;
 
  public TunSocketImpl(Object tag) {
    super((null == tag) ? "TunSocketImpl" : tag, false);
  }
 
  protected void connect(FileDescriptor fd_)
  {
    fd = fd_;
    cin = new FileInputStream(fd_).getChannel();
    cout = new FileOutputStream(fd_).getChannel();
  }
  
  @Override
  public void connect(VpnService owner, VpnConfiguration config_) throws IOException {
    // The owner must be an MIVpnService, otherwise this cast throws ClassCastException.
    MIVpnService vpnService = (MIVpnService) owner;
    connect(vpnService.getOsTunIntfFD());
  }
  
  @Override
  public void configureBlocking(boolean b) throws IOException {
    if (blocking != b) {
      setFDBlocking(fd, b);
      blocking = b;
    }
  }

  @Override
  public boolean isBlocking() {
    return blocking;
  }

  @Override
  public boolean protect(VpnService owner) {
    return false;
  }

  

  @Override
  public void close() {
    super.close();
    fd = null;
  }
  
  @Override
  public FileDescriptor getFD() {
    return fd;
  }

  public static void setFDBlocking(FileDescriptor fd, boolean blocking)
      throws IOException {
    try {
      // The class is looked up by name at run time, so any lookup or invocation failure reaches
      // the caller as an IOException.
      Class<?> ioUtilsClass = Class.forName("libcore.io.IoUtils");
      Method setBlocking = ioUtilsClass.getDeclaredMethod("setBlocking",
          FileDescriptor.class, boolean.class);
      setBlocking.invoke(null, fd, blocking);
    }
    catch (Exception ex) {
      throw new IOException(ex);
    }
  }
}
