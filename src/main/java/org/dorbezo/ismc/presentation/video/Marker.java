package org.dorbezo.ismc.presentation.video;

import java.util.List;

/**
 * The camera store operations that CameraRepository implements.
 */
public interface Marker <T>{
	void insert(T item);

	List<T> getCamerasOfPanel(int panelId);

	void delete(long id);

	void save(T item);
}
