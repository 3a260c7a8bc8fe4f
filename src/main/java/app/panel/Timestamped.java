/*
 * Base for records carrying a non-null timestamp fixed at construction.
 */
package app.panel;

import org.jetbrains.annotations.NotNull;

import java.util.Date;

public class Timestamped {

  @NotNull
  public final Date timestamp;

  public Timestamped(@NotNull Date timestamp) {
    this.timestamp = timestamp;
  }

}
