package com.fasterxml.uuid.impl;

import com.fasterxml.uuid.EthernetAddress;
import com.fasterxml.uuid.NoArgGenerator;
import com.fasterxml.uuid.UUIDTimer;
import com.fasterxml.uuid.UUIDType;

import java.util.UUID;

/**
 * Time-based UUID generator producing version 6 (reordered time) UUIDs.
 */
public class TimeBasedReorderedGenerator extends NoArgGenerator {

  public static int BYTE_OFFSET_TIME_LOW = 7;
  public static int BYTE_OFFSET_TIME_MID = 4;
  public static int BYTE_OFFSET_TIME_HIGH = 0;

  protected final EthernetAddress _ethernetAddress;

  protected final UUIDTimer _timer;

  protected final long _uuidL2;

  /**
   * @param ethAddr Hardware address (802.1) to use for the generator;
   *   or {@code null} to use a multicast address
   * @param timer   Timer used for accessing system timer, and for
   *   possible synchronization.
   */
  public TimeBasedReorderedGenerator(EthernetAddress ethAddr, UUIDTimer timer) {
    final byte[] byteAddr;

    // initialize with multicast address if none passed
    if (ethAddr == null) {
      ethAddr = EthernetAddress.constructMulticastAddress();
    }

    _ethernetAddress = ethAddr;

    byteAddr = new byte[16];
    _ethernetAddress.toByteArray(byteAddr, 10);
    int clockSeq = timer.getClockSequence();
    // Bytes 8-9 hold the clock sequence, high byte first, ahead of the six address bytes at 10-15.
    // gatherLong then reads all eight bytes from offset 8.
    byteAddr[8] = (byte)(clockSeq >> 8);
    byteAddr[9] = (byte)clockSeq;
    _uuidL2 = UUIDUtil.initUUIDSecondLong(UUIDUtil.gatherLong(byteAddr, 8));

    _timer = timer;
  }

  @Override
  public UUIDType getType() { return UUIDType.TIME_BASED_REORDERED; }

  /**
   * Method for accessing Ethernet hardware address in use with this
   * generator.
   */
  public EthernetAddress getEthernetAddress() {
    return _ethernetAddress;
  }

  @Override
  public UUID generate() {
    long rawTimestamp = _timer.getTimestamp();

    final int timestampLow = (int) rawTimestamp;
    // Lowest 12 timestamp bits, version 6 nibble, then the next 16 timestamp bits
    int lowAndVersion = (timestampLow & 0xFFF) | (((timestampLow >> 12) & 0xFFFF) << 16) | 0x6000;

    // Shifting up and back with >>> clears the sign extension from the int, so only its 32 bits
    // stay in the low half.
    long mostSigBits = ((long) lowAndVersion << 32) >>> 32;
    mostSigBits = mostSigBits | ((rawTimestamp >>> 28) << 32);

    return new UUID(mostSigBits, _uuidL2);
  }
}
