/*
 * Holds an integer id; readFrom reads nothing and returns false unless a subclass overrides it.
 */
package app.panel;

import net.valvodex.client.ValueReader;
import org.jetbrains.annotations.NotNull;

public class Record {

  public final int id;

  public Record(int id) {
    this.id = id;
  }

  public boolean readFrom(@NotNull ValueReader reader) {
    return false;
  }

}
