/*
 * Iterable collection that also reports its size and whether it is empty.
 */
package app.panel;

public interface RecordCollection<E> extends Iterable<E> {
  int size();

  boolean isEmpty();
}
