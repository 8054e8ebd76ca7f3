/*
 * Holds one intercepted DNS query: the addresses and ports of the asking packet, the query id and
 * name, and where its DNS payload sits in a buffer. update overwrites every field in one call, so
 * one instance can be refilled rather than rebuilt, and isEmpty treats an id of zero as no query.
 */
package com.elrero.centaur.android;

import java.net.InetAddress;
import java.nio.ByteBuffer;

/**
 * Split DNS DataHolder
 */
public class SplitDNSRequest {

  private String question;
  private short id;
  private InetAddress ipNewDst;
  private byte[] ipSrc;
  /**
   * Destination address of the intercepted query; SplitDNSHandler writes it as the source of the
   * reply, so the answer appears to come from the server the client asked.
   */
  private byte[] ipOriginalDst;
  private short portSrc;
  private short portDst;
  private ByteBuffer buffer;
  /**
   * Start offset and length, in bytes, of the DNS message inside buffer.
   */
  private int offsetDNSPacket;
  private int lengthDNSPacket;
  private int totalIPLen;

  public SplitDNSRequest() {
  }

  public void update(
      short id,
      int totalIPLen,
      String question,
      short portSrc,
      short portDst,
      byte[] ipSrc,
      byte[] ipOriginalDst,
      InetAddress ipNewDst,
      ByteBuffer buffer,
      int offsetDNSPacket,
      int lengthDNSPacket
  ) {
    this.id = id;
    this.totalIPLen = totalIPLen;
    this.question = question;
    this.portSrc = portSrc;
    this.portDst = portDst;
    this.ipNewDst = ipNewDst;
    this.buffer = buffer;
    this.offsetDNSPacket = offsetDNSPacket;
    this.lengthDNSPacket = lengthDNSPacket;
    this.ipSrc = ipSrc;
    this.ipOriginalDst = ipOriginalDst;
  }

  /**
   * A query whose real id happens to be zero also counts as empty.
   */
  public boolean isEmpty() {
    return this.id == 0;
  }

  public ByteBuffer getBuffer() {
    return this.buffer;
  }

  public short getId() {
    return this.id;
  }

  public String getQuestion() {
    return this.question;
  }

  public int getTotalIPLen() {
    return this.totalIPLen;
  }

  public byte[] getIpSrc() {
    return this.ipSrc;
  }

  public byte[] getIpOriginalDst() {
    return this.ipOriginalDst;
  }

  public short getPortDst() {
    return this.portDst;
  }

  public short getPortSrc() {
    return this.portSrc;
  }

  public InetAddress getIpNewDst() {
    return this.ipNewDst;
  }

  public int getOffsetDNSPacket() {
    return this.offsetDNSPacket;
  }

  public int getLengthDNSPacket() {
    return this.lengthDNSPacket;
  }
}
