/*
 * Wraps one TCP connection to the VPN server behind SocketTunnelInterface: resolve picks an
 * address, connect opens the socket through a SocketChannel, and optional keepalive timers are
 * then applied. Reads and writes go through the channel pair cin/cout when it is set, and
 * otherwise through the stream pair in/out, which subclasses fill in instead. getFD lazily wraps
 * the socket in a ParcelFileDescriptor, which is cached in pfd and shared by setKeepalive and
 * close.
 */
package com.elrero.centaur.android;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.elrero.common.MiLog;
import com.elrero.common.utils.StringUtils;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Transparent socket wrapper for TCP connections
 */
public class TcpTunnelSocketImpl implements SocketTunnelInterface {
  protected String tag = "";
  protected Socket socket;
  protected InputStream in;
  protected OutputStream out;
  protected ReadableByteChannel cin;
  protected WritableByteChannel cout;
  protected ParcelFileDescriptor pfd;

  /**
   * tag must be a String or the cast throws. With initSocket, the socket comes from an unconnected
   * SocketChannel so that connect can later connect that same channel; if opening fails, socket
   * stays null and connect opens a fresh one.
   */
  protected TcpTunnelSocketImpl(Object tag, boolean initSocket) {
    this.tag = (String) tag;
    if (initSocket) {
      try {
        socket = SocketChannel.open().socket();
      } catch (IOException e) {
        MiLog.reportException(this.tag, e);
      }
    }
  }

  public TcpTunnelSocketImpl(Object tag) {
    this(tag == null ? "TcpTunnelSocketImpl" : tag, true);
  }

  /**
   * Both branches leave a connected socket that owns a channel, and that channel becomes both cin
   * and cout, so later reads and writes take the channel path.
   */
  protected void connect(final InetSocketAddress sa) throws IOException {
    MiLog.i(tag, "Connecting to: " + sa.getHostString() + ":" + sa.getPort());
    if (socket == null) {
      socket = SocketChannel.open(sa).socket();
    } else {
      socket.getChannel().connect(sa);
    }
    cin = socket.getChannel();
    cout = socket.getChannel();
  }

  public void connect(final VpnService vpnService, final VpnConfiguration vpnConfig)
      throws IOException {
    connect(resolve(vpnService, vpnConfig));
    // An idle time of zero or less leaves the keepalive timers untouched.
    if (vpnConfig.getTaggedTcpKeepIdleSec(tag) > 0) {
      setKeepalive(socket, vpnConfig.getTaggedTcpKeepIdleSec(tag), vpnConfig.getTaggedTcpKeepIntervalSec(tag), vpnConfig.getTaggedTcpKeepCount(tag));
    } else {
      MiLog.d(tag, "tcp keepalive: not set");
    }
  }

  protected InetSocketAddress resolve(final VpnService vpnService, final VpnConfiguration vpnConfig)
      throws IOException {
    InetSocketAddress address;
    try {
      InetAddress ipAddress;
      // When the service knows an active network, the name is resolved through that network rather
      // than the default one.
      if (((MIVpnService) vpnService).activeNetwork == null) {
        ipAddress = InetAddress.getByName(vpnConfig.getTaggedServer(tag));
      } else {
        // use internal resolver for a known active network
        ipAddress = ((MIVpnService) vpnService).activeNetwork.getByName(vpnConfig.getTaggedServer(tag));
      }

      address = new InetSocketAddress(ipAddress, vpnConfig.getTaggedPort(tag));
    } catch (UnknownHostException uhe) {
      // The fallback address is looked up in the debug options by server name; release packages
      // and an empty value rethrow the original error. The fallback name can itself fail to
      // resolve and throw.
      String alterIP = vpnConfig.getInternalDebugOption(vpnConfig.getTaggedServer(tag));
      if (GlobalState.isReleasePackage() || StringUtils.isEmpty(alterIP))
        throw uhe;
      MiLog.w(tag, "Use InternalDebugOption " + alterIP + " due to UnknownHostException " + uhe);
      InetAddress alterAddress =
          ((MIVpnService) vpnService).activeNetwork == null ?
              InetAddress.getByName(alterIP) :
              ((MIVpnService) vpnService).activeNetwork.getByName(alterIP);

      address = new InetSocketAddress(alterAddress, vpnConfig.getTaggedPort(tag));
    }
    return address;
  }

  /**
   * Returns the count of bytes read into buffer and advances its position by that count.
   */
  public int read(ByteBuffer buffer) throws IOException {
    // prefer channel over socket
    if (cin != null) {
      return readC(buffer);
    } else {
      return readS(buffer);
    }
  }

  /**
   * Reads into the backing array from position up to capacity, not limit; with capacity 100 and
   * position 30, at most 70 bytes are read and position becomes 30 plus the count. End of stream
   * is raised as an IOException instead of returning -1.
   */
  private int readS(ByteBuffer buffer) throws IOException {
    if (in == null) {
      throw new IOException("read: socket is closed");
    }
    if (!buffer.hasArray()) {
      throw new IOException("ByteBuffer does not have backing byte array for read");
    }

    byte[] buf = buffer.array();
    int readCnt = in.read(buf, buffer.position(), buffer.capacity() - buffer.position());
    if (readCnt == -1) {
      MiLog.v(tag, "End of Stream reached");
      throw new IOException("End of stream reached");
    }
    buffer.position(buffer.position() + readCnt);
    return readCnt;
  }

  private int readC(ByteBuffer buffer) throws IOException {
    if (cin == null) {
      throw new IOException("read: channel is closed");
    }
    if (!buffer.hasArray()) {
      throw new IOException("ByteBuffer does not have backing byte array for read");
    }
    // Unlike readS, end of stream returns -1 here, and a non-blocking channel may return 0.
    return cin.read(buffer);
  }

  public int write(final ByteBuffer buffer) throws IOException {
    // prefer channel over socket
    if (cout != null) {
      return writeC(buffer);
    } else {
      return writeS(buffer);
    }
  }

  /**
   * Writes everything from position to limit; OutputStream.write blocks until all bytes are
   * written, so the full length is returned and position moves to limit.
   */
  private int writeS(final ByteBuffer buffer) throws IOException {
    if (out == null) {
      throw new IOException("write: socket is closed");
    }
    if (!buffer.hasArray()) {
      throw new IOException("ByteBuffer does not have backing byte array for write");
    }

    byte[] buf = buffer.array();
    int writeLen = buffer.limit() - buffer.position();
    out.write(buf, buffer.position(), writeLen);
    buffer.position(buffer.position() + writeLen);
    return writeLen;
  }

  private int writeC(final ByteBuffer buffer) throws IOException {
    if (cout == null) {
      throw new IOException("write: channel is closed");
    }
    if (!buffer.hasArray()) {
      throw new IOException("ByteBuffer does not have backing byte array for write");
    }
    // A non-blocking channel may write only part of the buffer; the returned count and the
    // advanced position show how much was written.
    return cout.write(buffer);
  }

  /**
   * offset and length index the backing array directly and ignore the buffer's position and limit.
   */
  public int write(final ByteBuffer buffer, int offset, final int length) throws IOException {
    // prefer channel over socket
    if (cout != null) {
      return writeC(buffer, offset, length);
    } else {
      return writeS(buffer, offset, length);
    }
  }

  private int writeS(final ByteBuffer buffer, int offset, final int length) throws IOException {
    if (out == null) {
      throw new IOException("write: socket is closed");
    }
    if (!buffer.hasArray()) {
      throw new IOException("ByteBuffer does not have backing byte array for write");
    }

    byte[] buf = buffer.array();
    out.write(buf, offset, length);
    return length;
  }

  private int writeC(final ByteBuffer buffer, int offset, final int length) throws IOException {
    if (cout == null) {
      throw new IOException("write: channel is closed");
    }
    if (!buffer.hasArray()) {
      throw new IOException("ByteBuffer does not have backing byte array for write");
    }

    // Wrapping a separate view over the same array leaves the caller's buffer position untouched.
    final ByteBuffer wbuf = ByteBuffer.wrap(buffer.array(), offset, length);
    return cout.write(wbuf);
  }

  /**
   * Without a channel this does nothing, and isBlocking then reports true.
   */
  public void configureBlocking(boolean b) throws IOException {
    if (socket != null && socket.getChannel() != null) {
      socket.getChannel().configureBlocking(b);
    }
  }

  public boolean isBlocking() {

    return socket == null || socket.getChannel() == null || socket.getChannel().isBlocking();
  }

  public boolean protect(VpnService vpnService) {
    return vpnService.protect(socket);
  }

  /**
   * Releases the streams, channels, socket and cached descriptor in that order; cin and cout are
   * set to null, so later reads and writes no longer take the channel path.
   */
  public void close() {
    try {
      if (in != null) {
        in.close();
      }
      if (out != null) {
        out.close();
      }
      if (cin != null) {
        cin.close();
        cin = null;
      }
      if (cout != null) {
        cout.close();
        cout = null;
      }
      if (socket != null) {
        socket.close();
      }
      if (pfd != null) {
        pfd.close();
      }
    } catch (IOException e) {
      MiLog.w(tag, "Could not close socket: " + socket);
      MiLog.reportException(tag, e);
    }
  }

  /**
   * Returns the local and remote addresses joined by " <-> ", or an empty string when there is no
   * socket.
   */
  public String getConnInfo() {
    return null != socket ? socket.getLocalSocketAddress() + " <-> " + socket.getRemoteSocketAddress() : "";
  }

  public String toString() {
    return tag;
  }

  public Object getTag() {
    return tag;
  }

  /**
   * ParcelFileDescriptor.fromSocket holds a duplicate of the socket's descriptor, so it is created
   * once, cached in pfd and closed separately in close. Returns null when there is no socket.
   */
  public FileDescriptor getFD() {
    FileDescriptor fd = null;

    if (pfd == null && socket != null) {
      pfd = ParcelFileDescriptor.fromSocket(socket);
      MiLog.i(tag, "Got TCP channel fd " + pfd.getFd());
    }
    if (pfd != null) {
      fd = pfd.getFileDescriptor();
    }
    return fd;
  }

  protected void setKeepalive(final Socket socket, final int idleTimeout, final int interval, final int count) {
    try {
      MiLog.d(tag, "tcp keepalive:" + " set " + idleTimeout + " sec, " + interval + " sec, " + count);
      // the Java way
      socket.setKeepAlive(true);
      final FileDescriptor fileDescriptor = getFD();
      // tune the keepalive timers through the hidden libcore socket option call
      final Class<?> libCoreClass = Class.forName("libcore.io.Libcore");
      final Field osField = libCoreClass.getDeclaredField("os");
      osField.setAccessible(true);
      // os is a static field, so the object passed to get is ignored.
      final Object libcoreOs = osField.get(libCoreClass);
      final Method setSockOptInt = Class.forName("libcore.io.ForwardingOs")
          .getDeclaredMethod("setsockoptInt", FileDescriptor.class, int.class, int.class, int.class);

      if (setSockOptInt == null) {
        MiLog.w(tag, "tcp keepalive: cannot find libcore.io.ForwardingOs 'setsockoptInt'");
      } else {
        // Level 6 with options 4, 5 and 6 sets the idle time, the probe interval and the probe
        // count, in the order the caller passes them.
        setSockOptInt.invoke(libcoreOs, fileDescriptor, /* SOL_TCP = */ 6, /* TCP_KEEPIDLE = */ 4, idleTimeout);
        setSockOptInt.invoke(libcoreOs, fileDescriptor, /* SOL_TCP = */ 6, /* TCP_KEEPINTVL = */ 5, interval);
        setSockOptInt.invoke(libcoreOs, fileDescriptor, /* SOL_TCP = */ 6, /* TCP_KEEPCNT = */ 6, count);
      }
    } catch (final Exception ex) {
      // Any failure, including a missing hidden class or method, is only logged, which leaves the
      // keepalive enabled above in place.
      MiLog.d(tag, "tcp keepalive: failed " + ex.getClass() + " : " + ex.getMessage());
    }
  }
}
