package app.panel;

import net.valvodex.client.ValueReader;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public abstract class RecordCache<E extends Record> implements RecordCollection<E> {

  private @Nullable List<E> items;
  private @Nullable ArrayList<RecordListener> listeners;


  public RecordCache() {
  }

  public void addListener(RecordListener listener) {
    if (this.listeners == null)
      this.listeners = new ArrayList<>();
    this.listeners.add(listener);
  }

  protected abstract E createItem(int id);

  public E getByIndex(int index) {
    return isEmpty() ? null : getItems().get(index);
  }

  @Nullable private E findById(long id) {
    if (items != null)
      for (E v : items)
        if (v.id == id)
          return v;
    return null;
  }

  public E getOrCreate(int id) {
    E result = findById(id);
    if (result == null) {
      getItems().add(result = createItem(id));
      notifyListeners(true, result);
    }
    return result;
  }

  private List<E> getItems() {
    if (items == null) {
      items = new ArrayList<>();
    }
    return items;
  }

  public boolean isEmpty() {
    return items == null || items.isEmpty();
  }

  @SuppressWarnings("unchecked")
  private void notifyListeners(boolean added, E item) {
    if (listeners != null)
      for (RecordListener l : (ArrayList<RecordListener>) listeners.clone())
        if (added)
          l.onAdded(item);
        else
          l.onRemoved(item);
  }

  @NotNull
  @Override
  public Iterator<E> iterator() {
    return getItems().iterator();
  }

  @Override
  public int size() {
    return isEmpty() ? 0 : getItems().size();
  }

  public void sync(@NotNull ValueReader reader, @NotNull String path) {
    Set<E> remaining = new HashSet<>();

    if (reader.tryEnter(path)) {
      do {
        E v = createItem(reader.readInt("Id"));
        v.readFrom(reader);

        E r = findById(v.id);
        if (r == null) {
          getItems().add(r = v);
          notifyListeners(true, v);

        } else
          r.readFrom(reader);

        remaining.add(r);
      } while (reader.next());
      reader.up();
    }

    // Удаляем отсутствующие в прочитанных данных
    if (!isEmpty())
      for (int i = items.size() - 1; i >= 0; i--) {
        E v = items.get(i); // удаляемое значение
        if (!remaining.contains(v)) {
          items.remove(i);
          notifyListeners(false, v);
        }
      }
  }

}
