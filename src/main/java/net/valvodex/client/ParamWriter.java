/*
 * Receives named request parameters; each put adds one typed value under its name, which
 * JsonRequestWriter stores as a JSON key.
 */
package net.valvodex.client;

import java.util.Date;
import java.util.UUID;

public interface ParamWriter {

    void putInt(String name, int value);

    void putLong(String name, long value);

    void putString(String name, String value);

    void putDate(String name, Date value);

    void putUuid(String name, UUID uuid);

    void putBoolean(String name, boolean value);

    void putBytes(String name, byte[] value);

}
