/*
 * Callback receiving each record a cache adds or removes.
 */
package app.panel;

public interface RecordListener {
  void onRemoved(Record record);

  void onAdded(Record record);
}
