/* Stand-in for GeoTools' org.geotools.data.DefaultTransaction (GeoTools is not served here). */
package org.geotools.data;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class DefaultTransaction implements Transaction {
	private final String handle;
	private final Map<Object, State> states = new LinkedHashMap<Object, State>();

	public DefaultTransaction(String handle) {
		this.handle = handle;
	}

	public void putState(Object key, State state) {
		// Unlike GeoTools, a key already held is silently replaced here rather than rejected.
		states.put(key, state);
	}

	public void commit() throws IOException {
		for (State state : states.values())
			state.commit();
	}

	public void rollback() {
		for (State state : states.values())
			state.rollback();
	}

	public void close() {
		states.clear();
	}

	public String toString() {
		return handle;
	}
}
