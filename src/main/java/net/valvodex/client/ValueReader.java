/*
 * Cursor over a structured reply. enter and tryEnter descend into a child or a list, next moves
 * through the list, up returns to the parent, and the read methods fetch fields of the current
 * node.
 */
package net.valvodex.client;

import java.util.Date;
import java.util.UUID;

public interface ValueReader {

    Date readDate(String name);

    long readLong(String name);

    String currentText();

    ValueReader up();

    byte[] readBytes(String name);

    UUID readUuid(String name);

    boolean readBoolean(String name);

    int readInt(String name);

    ValueReader enter(String name);

    boolean tryEnter(String name);

    String readString(String name);

    boolean next();
}
