/* Stand-in for GeoTools' org.geotools.feature.FeatureCollection (GeoTools is not served here): an in-memory list of
 * features; a store's collection reads its file through the iterator instead, which close(iterator) releases. */
package org.geotools.feature;

import java.io.Closeable;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FeatureCollection<T, F> {
	private final List<F> features = new ArrayList<F>();

	public Iterator<F> iterator() {
		return features.iterator();
	}

	public void close(Iterator<F> iterator) {
		if (iterator instanceof Closeable)
			try {
				((Closeable) iterator).close();
			} catch (IOException e) {
				e.printStackTrace();
			}
	}

	public boolean add(F feature) {
		return features.add(feature);
	}

	public int size() {
		int n = 0;
		Iterator<F> it = iterator();
		for (; it.hasNext(); it.next())
			n++;
		close(it);
		return n;
	}
}
