package app.panel;

import app.codec.BcdCodec;
import app.codec.CheckDigit;
import java.nio.ByteOrder;
import java.security.SecureRandom;
import java.util.Arrays;

public class AccessCode {
  private final byte[] address = new byte[6];

  public AccessCode(String accessCode) {
    BcdCodec.writeBcd(accessCode, address);
  }

  public AccessCode(short addrIdSource) {
    encodeAddress(addrIdSource, new SecureRandom().nextInt(99999), address);
  }

  private static byte computeCheckDigit(final byte[] address) {
    byte savedByte = address[4];

    // The check digit is computed with 0xC in the low nibble of index 4
    address[4] &= 0xF0;
    address[4] |= 0xC;
    byte checkDigit = CheckDigit.Dallas.compute(address, 0, 4);
    address[4] = savedByte;

    return checkDigit;
  }

  /**
   * @see #encodeAddress(short, int, byte[])
   */
  private static void encodeNumber(final byte number, final byte[] address) {
    final byte[] buffer = new byte[2];

    BcdCodec.writeBcd(0xFF & number, buffer);
    address[4] &= 0xF0;

    // Values above 99 need three BCD digits: the hundreds go into the low
    // nibble of index 4, the rest into index 5
    if ((0xFF & number) > 99) {
      address[4] |= buffer[0] &= 0x0F;
      address[5] = buffer[1];
    } else {
      address[5] = buffer[0];
    }
  }

  private static void encodeAddress(final short addressIdSource, final int addressIdDestination, final byte[] address) {
    // BCD encode the source address ID as four digits
    System.arraycopy(BcdCodec.toBcdBytes(addressIdSource, 4), 0, address, 0, 2);

    // BCD encode the destination address ID
    System.arraycopy(BcdCodec.toBcdBytes(addressIdDestination, 5), 0, address, 2, 3);

    // Compute and assign the check digit
    encodeNumber(computeCheckDigit(address), address);
  }

  public static boolean isSame(AccessCode lhsCode, AccessCode rhsCode) {
    return (lhsCode == rhsCode) || ((lhsCode != null) && (rhsCode != null) && Arrays.equals(lhsCode.address, rhsCode.address));
  }

  public static boolean isValid(String code) {
    if ((code != null) && (code.length() >= 12)) {
      byte[] bcd = new byte[6];
      BcdCodec.writeBcd(code, bcd);
      return verifyChecksum(bcd);
    }

    return false;
  }

  private static boolean verifyChecksum(byte[] bcd) {
    short checksum = (short)(0xFF & computeCheckDigit(bcd));
    short storedChecksum = 0;

    byte savedMsb = bcd[4];

    bcd[4] &= 0x0F;
    storedChecksum = BcdCodec.readShort(bcd, 4);
    bcd[4] = savedMsb;

    return (checksum == storedChecksum);
  }

  /**
   * @see #toShort(ByteOrder)
   */
  public short toShort() {
    return toShort(ByteOrder.BIG_ENDIAN);
  }

  short toShort(ByteOrder byteOrder) {
    if (address.length < 2) {
      return 0;
    }

    if (byteOrder == ByteOrder.LITTLE_ENDIAN) {
      byte[] payload = {address[1], address[0]};

      return BcdCodec.readShort(payload, 0);
    } else {
      return BcdCodec.readShort(address, 0);
    }
  }

  byte[] getBytes() {
    return address.clone();
  }

  @Override
  public String toString() {
    return BcdCodec.toHexString(address);
  }
}
