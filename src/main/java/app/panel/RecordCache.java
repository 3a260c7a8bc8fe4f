/*
 * Keeps a lazily created list of records unique by id, adds to it on demand or by syncing with
 * entries read under a path, and reports each addition and removal to listeners. Subclasses supply
 * createItem, which getOrCreate and sync use to build items.
 */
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
    // Returns null only when empty; otherwise an index outside the list throws
    // IndexOutOfBoundsException.
    return isEmpty() ? null : getItems().get(index);
  }

  @Nullable private E findById(long id) {
    if (items != null)
      for (E item : items)
        if (item.id == id)
          return item;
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
      for (RecordListener listener : (ArrayList<RecordListener>) listeners.clone())
        if (added)
          listener.onAdded(item);
        else
          listener.onRemoved(item);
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

    // Each entry is first read into a fresh item; when that id is already cached, the same entry
    // is read again into the cached item and the fresh one is dropped, so duplicate ids update a
    // single item.
    if (reader.tryEnter(path)) {
      do {
        E item = createItem(reader.readInt("Id"));
        item.readFrom(reader);

        E existing = findById(item.id);
        if (existing == null) {
          getItems().add(existing = item);
          notifyListeners(true, item);

        } else
          existing.readFrom(reader);

        remaining.add(existing);
      } while (reader.next());
      reader.up();
    }

    // Удаляем отсутствующие в прочитанных данных
    if (!isEmpty())
      for (int i = items.size() - 1; i >= 0; i--) {
        E item = items.get(i); // удаляемое значение
        if (!remaining.contains(item)) {
          items.remove(i);
          notifyListeners(false, item);
        }
      }
  }

}
