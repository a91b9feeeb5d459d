/* Stand-in for GeoTools' org.geotools.data.Transaction (GeoTools is not served here): stores register their
 * pending work as a State; commit writes it, rollback drops it. */
package org.geotools.data;

import java.io.IOException;

public interface Transaction {
	interface State {
		void commit() throws IOException;

		void rollback();
	}

	void putState(Object key, State state);

	void commit() throws IOException;

	void rollback() throws IOException;

	void close() throws IOException;
}
