/*
 * Decodes a digit string, read from its end, into version, qualifier, level, code, group and zone
 * or user number, and orders records by timestamp, then code, group and zone or user number. All
 * parsing happens once in the constructor, and the fields are only read afterwards.
 */
package app.panel;

import org.jetbrains.annotations.NotNull;

import java.util.Date;

public final class ParsedRecord extends Timestamped implements Comparable<ParsedRecord> {

  private final int version;
  private final int qualifier;
  private final int groupNumber;
  private final int zoneOrUserNumber;
  private final int code;
  private final int level;

  public ParsedRecord(@NotNull Date received, @NotNull String data) {
    super(received);

    int code;
    int level = 0;

    int qualifier;
    int groupNumber;
    int zoneOrUserNumber;
    int version;

    // Offsets count back from the end, so extra leading characters are ignored. For "0141101005":
    // code 1411, qualifier 1 (first code digit), level 4 (second code digit), group 1, zone or
    // user 5. Non-digit characters make parseInt throw NumberFormatException.
    if (data.length() >= 9) {
      code = Integer.parseInt(data.substring(data.length() - 5 - 4, data.length() - 5));
      zoneOrUserNumber = Integer.parseInt(data.substring(data.length() - 3));
      groupNumber = Integer.parseInt(data.substring(data.length() - 5, data.length() - 3));
      qualifier = Integer.parseInt(data.substring(data.length() - 5 - 4, data.length() - 5 - 3));
      // The version digit sits just before the code field and needs ten characters, else it is 0.
      // The fixed-level check below sees the code after any version prefix, so "0130801005" gets
      // level 1 despite its level digit 3.
      version = data.length() >= 10 ? Integer.parseInt(data.substring(data.length() - 5 - 4 - 1, data.length() - 5 - 3 - 1)) : 0;

      // при версии 1 она становится старшей цифрой кода
      if (version == 1)
        code = Integer.parseInt("" + version + code);

      // для этих кодов уровень всегда 1
      if (code != 1308
              && code != 1341
              && code != 1383
              && code != 3308
              && code != 3341
              && code != 3383)
        level = Integer.parseInt(data.substring(data.length() - 5 - 3, data.length() - 5 - 2));
      else
        level = 1;
    } else {
      // Input shorter than nine characters gives every field 0, level included, and does not
      // throw.
      code = 0;
      version = 0;
      groupNumber = 0;
      qualifier = 0;
      zoneOrUserNumber = 0;
    }

    this.version = version;
    this.qualifier = qualifier;
    this.groupNumber = groupNumber;
    this.code = code;
    this.level = level;
    this.zoneOrUserNumber = zoneOrUserNumber;
  }

  public int getQualifier() {
    return qualifier;
  }

  public int getGroupNumber() {
    return groupNumber;
  }

  public int getZoneOrUserNumber() {
    return zoneOrUserNumber;
  }

  public int getCode() {
    return code;
  }

  @Override
  public int compareTo(@NotNull ParsedRecord o) {
    // Records that differ only in qualifier, level or version compare as 0.
    int res = timestamp.compareTo(o.timestamp);
    if (res == 0)
      res = Integer.compare(code, o.code);
    if (res == 0)
      res = Integer.compare(groupNumber, o.groupNumber);
    if (res == 0)
      res = Integer.compare(zoneOrUserNumber, o.zoneOrUserNumber);
    return res;
  }

  public int getLevel() {
    return level;
  }
}
