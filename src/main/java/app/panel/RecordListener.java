package app.panel;

public interface RecordListener {
  void onRemoved(Record v);

  void onAdded(Record v);
}
