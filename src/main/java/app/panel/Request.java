/*
 * Builds encrypted binary frames for panel commands and decodes the replies. The constructor wraps
 * a payload as a length byte, a little-endian CRC and the payload, then encrypts the whole frame
 * with a key made from the access code's bytes. handleResponse decrypts a reply with the same key
 * and checks its length and CRC. It then overwrites the start of the caller's array with the body,
 * takes a new lock code from opcode 1 or 2 replies, and turns opcode 2 failures into ServerFault.
 * The nested classes build per-command payloads that mostly begin with an opcode, a lock code and
 * the login.
 */
package app.panel;

import android.text.TextUtils;
import app.codec.BcdCodec;
import app.codec.Crc;
import app.codec.Encryption;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import kotlin.text.Charsets;
import net.valvodex.client.CommunicationException;
import net.valvodex.client.ErrorCode;
import net.valvodex.client.ServerFault;

public class Request {
  /**
   * Kept so that decodeFrame can decrypt replies with the same key used for the request.
   */
  private final Encryption.Key key;
  protected final Panel panel;
  /**
   * Holds the encrypted frame, not the raw payload passed to the constructor.
   */
  private final byte[] payload;

  /**
   * @see #buildFrame(byte[])
   */
  public Request(Panel panel, AccessCode account, byte[] payload) {
    // The frame stores the payload length in one byte. This check runs before the account check,
    // so a bad length is reported even when the account is null.
    if ((payload.length == 0) || (payload.length > 0XFE)) {
      throw new IllegalArgumentException();
    } else if (account != null) {
      this.panel = panel;
      key = new Encryption.Key(account.getBytes());
      this.payload = Encryption.encrypt(key, buildFrame(payload));
    } else {
      throw new CommunicationException.MissingStatementException("Access code"); //$NON-NLS-1$
    }
  }

  protected static byte[] encodeLogin(String login) {
    // A 6-character login is parsed as a decimal number and BCD-encoded. Any other login,
    // including null, becomes three zero bytes. Non-numeric text makes Long.parseLong throw
    // NumberFormatException.
    return ((login != null) && (login.length() == 6)) ? BcdCodec.toBcdBytes(Long.parseLong(login), 6) : new byte[]{0, 0, 0};
  }

  private static int unsignedByte(byte value) {
    return value & 0XFF;
  }

  public long getId() {
    return panel.id;
  }

  public byte[] getPayload() {
    return payload;
  }

  public boolean isEncrypted() {
    return false;
  }

  @SuppressWarnings("NumericCastThatLosesPrecision")
  private byte[] buildFrame(byte[] payload) {
    // For example, a 9-byte payload gives a 12-byte frame: 0x09, the CRC low byte, the CRC high
    // byte, then the 9 bytes. decodeFrame reads the CRC back in the same low-then-high order.
    ByteBuffer buffer = ByteBuffer.allocate(1 + payload.length + 2).order(ByteOrder.LITTLE_ENDIAN);
    buffer.put((byte)(payload.length & 0XFF));
    buffer.putShort(Crc.Standard.checksum(payload));
    buffer.put(payload);
    ((Buffer) buffer).position(0);
    return buffer.array();
  }

  private int decodeFrame(byte[] buffer) {
    @SuppressWarnings("UnnecessaryLocalVariable") byte[] decrypted = Encryption.decrypt(key, buffer);
    int length;
    short checksum;

    // decrypted[0] is the body length. The frame is rejected if it is empty or if fewer than
    // length bytes follow the 3-byte header.
    if ((decrypted.length == 0) || ((decrypted.length - 1 - 2) < unsignedByte(decrypted[0]))) {
      throw new CommunicationException.UnrecognizedReplyException(BcdCodec.toHexString(decrypted));
    } else if ((length = unsignedByte(decrypted[0])) == 0) {
      throw new CommunicationException.UnrecognizedReplyException(BcdCodec.toHexString(decrypted));
    } else if ((checksum = (short)(unsignedByte(decrypted[2]) << 8 | unsignedByte(decrypted[1]))) != Crc.Standard.checksum(decrypted, 3, length + 3 - 1)) {
      throw new CommunicationException.UnrecognizedReplyException(BcdCodec.toHexString(decrypted));
    }

    // Copies the body over the start of the caller's array. Callers then read the opcode from
    // payload[0], and bytes past length keep their old content.
    System.arraycopy(decrypted, 3, buffer, 0, length);

    return length;
  }

  /**
   * @see ErrorCode
   */
  @SuppressWarnings("ConstantConditions")
  public int handleResponse(byte[] payload) throws ServerFault {
    if (payload != null) {
      int length = decodeFrame(payload);

      // Opcode 1 carries the panel's lock code in body bytes 1 to 4 (little-endian), which
      // requires more than 4 bytes. A null panel skips this update.
      if ((unsignedByte(payload[0]) == 1) && length > 4 && (panel != null)) {
        panel.setLockCode(ByteBuffer.wrap(payload, 1, 4).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get());
      }

      // Opcode 2 reports a failure, with its reason in the next byte
      if (unsignedByte(payload[0]) == 2) {
        // In failure replies the lock code follows the reason byte, at body bytes 2 to 5.
        if (length > 5 && (panel != null)) {
          panel.setLockCode(ByteBuffer.wrap(payload, 2, 4).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get());
        }

        if (length <= 1) {
          throw new ServerFault(ErrorCode.REQUEST_FAILED, "Device operation failed");
        } else {
          // Maps the reason byte to an ErrorCode. An unlisted reason falls back to REQUEST_FAILED.
          switch (unsignedByte(payload[1])) {
            case 2:
              throw new ServerFault(ErrorCode.UNIMPLEMENTED, "Unknown command");
            case 3:
              throw new ServerFault(ErrorCode.INVALID_PARAMETERS, "Invalid parameters");
            case 5:
              throw new ServerFault(ErrorCode.ACCESS_DENIED, "Access denied");
            case 6:
              throw new ServerFault(ErrorCode.SESSION_REFRESH_REQUIRED, "Session expired");
            case 7:
              throw new ServerFault(ErrorCode.NO_PRIVILEGES, "Not enough privileges");
            case 8:
              throw new ServerFault(ErrorCode.AUTHENTICATION_FAILED, "Wrong user");
            case 9:
              throw new ServerFault(ErrorCode.SERVICE_NOT_READY, "Device busy");
            case 10:
              throw new ServerFault(ErrorCode.SERVICE_BLOCKED, "Arm blocked");
            default:
              throw new ServerFault(ErrorCode.REQUEST_FAILED, "Device operation failed");
          }
        }
      }

      // Other opcodes pass through unchanged for subclasses to check.
      return length;
    } else {
      throw new CommunicationException.UnrecognizedReplyException(null);
    }
  }

  public enum RequestStatus {
    Pending(0, "Pending"),
    Succeeded(1, "Succeeded"),
    Failed(2, "Failed"),
    Canceled(3, "Canceled"),
    Expired(4, "Expired"),
    Unknown(5, "Unknown");

    private final int code;
    private final String label;

    RequestStatus(int code, String label) {
      this.code = code;
      this.label = label;
    }

    public static RequestStatus fromString(String value) {
      // A digit string is matched by code and anything else by label. For example, "2" and
      // "Failed" both give Failed, while null, empty or unmatched text gives Unknown.
      int code = (!TextUtils.isEmpty(value) && TextUtils.isDigitsOnly(value)) ? Integer.parseInt(value) : -1;

      for (RequestStatus status : RequestStatus.values()) {
        if ((status.code == code) || TextUtils.equals(value, status.label)) {
          return status;
        }
      }

      return Unknown;
    }
  }

  static class ExtendedRequest extends Request {
    ExtendedRequest(int lockCode, Panel panel, String command) {
      super(panel, panel.getAccount(), buildPayload(lockCode, panel.getLogin(), command));
    }

    @SuppressWarnings("NumericCastThatLosesPrecision")
    private static byte[] buildPayload(int lockCode, String login, String command) {
      // Drops the first six characters of the command. A shorter command makes substring throw.
      byte[] payload = command.substring(6).getBytes(Charsets.US_ASCII);
      return ByteBuffer.allocate(1 + 4 + 3 + payload.length).order(ByteOrder.LITTLE_ENDIAN).put((byte) 12).putInt(lockCode).put(encodeLogin(login)).put(payload).array();
    }

    @Override
    public boolean isEncrypted() {
      return true;
    }
  }

  public static class ArmRequest extends Request {
    public ArmRequest(int lockCode, Sensor sensor) {
      // Opcode 9 followed by the lock code, the login and the sensor's group number cut to one
      // byte. DisarmRequest is the same with opcode 10.
      super(sensor.getPanel(), sensor.getPanel().getAccount(), ByteBuffer.allocate(1 + 4 + 3 + 1).order(ByteOrder.LITTLE_ENDIAN).put((byte) 9).putInt(lockCode).put(encodeLogin(sensor.getPanel().getLogin())).put((byte)sensor.getGroupNumber()).array());
    }
  }

  public static class DisarmRequest extends Request {
    public DisarmRequest(int lockCode, Sensor sensor) {
      super(sensor.getPanel(), sensor.getPanel().getAccount(), ByteBuffer.allocate(1 + 4 + 3 + 1).order(ByteOrder.LITTLE_ENDIAN).put((byte) 10).putInt(lockCode).put(encodeLogin(sensor.getPanel().getLogin())).put((byte)sensor.getGroupNumber()).array());
    }
  }

  public static class StatusRequest extends Request {
    public StatusRequest(Panel panel) {
      // Sends opcode 4 with the login only and no lock code. Its reply supplies a fresh lock code.
      super(panel, panel.getAccount(), ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).put((byte) 4).put(encodeLogin(panel.getLogin())).array());
    }

    /**
     * @see Request#handleResponse(byte[])
     */
    @Override
    public int handleResponse(byte[] payload) throws ServerFault {
      if (payload != null) {
        int length = super.handleResponse(payload);

        // Only an opcode 5 reply is accepted here. Its bytes 1 to 4 hold the lock code.
        if ((payload.length < 5) || (unsignedByte(payload[0]) != 5)) {
          throw new CommunicationException.UnrecognizedReplyException(BcdCodec.toHexString(payload));
        }

        panel.setLockCode(ByteBuffer.wrap(payload, 1, 4).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get());

        return length;
      } else {
        throw new CommunicationException.UnrecognizedReplyException(null);
      }
    }
  }

  public static class GroupStateRequest extends Request {
    public GroupStateRequest(int lockCode, Group group) {
      // Opcode 8 with the group number as the last byte.
      super(group.getPanel(), group.getPanel().getAccount(), ByteBuffer.allocate(1 + 4 + 3 + 1).order(ByteOrder.LITTLE_ENDIAN).put((byte) 8).putInt(lockCode).put(encodeLogin(group.getPanel().getLogin())).put((byte)group.getGroupNumber()).array());
    }
  }

  public static class ZoneCommandRequest extends Request {
    public ZoneCommandRequest(int lockCode, Group group, byte[] zones) {
      // Same layout as ZoneRequest but with opcode 7.
      super(group.getPanel(), group.getPanel().getAccount(), ZoneRequest.buildPayload((byte) 7, lockCode, group, zones));
    }
  }

  public static class ZoneRequest extends Request {
    public ZoneRequest(int lockCode, Group group, byte[] zones) {
      super(group.getPanel(), group.getPanel().getAccount(), buildPayload((byte) 6, lockCode, group, zones));
    }

    private static byte[] buildPayload(byte opcode, int lockCode, Group group, byte[] zones) {
      // 9 header bytes followed by one byte per zone, so 3 zones give 12 bytes. With null zones
      // only the header is sent.
      ByteBuffer buffer = ByteBuffer.allocate(1 + 4 + 3 + 1 + ((zones != null) ? zones.length : 0)).order(ByteOrder.LITTLE_ENDIAN).put(opcode).putInt(lockCode).put(encodeLogin(group.getPanel().getLogin())).put((byte)group.getGroupNumber());

      if (zones != null) {
        for (byte zone : zones) {
          buffer.put(zone);
        }
      }

      return buffer.array();
    }
  }

  public static class TimeRequest extends Request {
    // The panel id is used as the id parameter.
    private final long panelId;

    public TimeRequest(long panelId, AccessCode account) {
      // There is no panel, so the lock-code updates in handleResponse are skipped. The payload is
      // opcode 3 followed by the access code's leading number, read with its two bytes swapped and
      // encoded as four BCD digits.
      super(null, account, ByteBuffer.allocate(3).order(ByteOrder.LITTLE_ENDIAN).put((byte) 3).put(BcdCodec.toBcdBytes(account.toShort(ByteOrder.LITTLE_ENDIAN), 4)).array());
      this.panelId = panelId;
    }

    @Override
    public long getId() {
      return panelId;
    }
  }
}
