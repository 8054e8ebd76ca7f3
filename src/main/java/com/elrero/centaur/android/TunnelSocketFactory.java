/*
 * Maps a tunnel type string to a new socket implementation, passing on an optional tag.
 */
package com.elrero.centaur.android;

import org.apache.commons.lang3.StringUtils;

public final class TunnelSocketFactory {
  private TunnelSocketFactory() {
    // private constructor to prevent the instantiation of this utility class
  }

  static SocketTunnelInterface getChannel(String type) {
    return getChannel(type, null);
  }
  
  static SocketTunnelInterface getChannel(String type, Object tag) {

    // Matching is exact and case-sensitive, and StringUtils.equals accepts null, so a null type or
    // an unknown one such as "TCP" yields null.
    return (StringUtils.equals(type,"tcp")) ? new TcpTunnelSocketImpl(tag)
        : (StringUtils.equals(type,"ssl")) ? new SslTunnelSocketImpl(tag)
            : (StringUtils.equals(type,"tun")) ? new TunSocketImpl(tag)
                : (StringUtils.equals(type,"buf")) ? new PipeSocketImpl(tag)
                    : null;
  }
}
