/* Stand-in for GeoTools' ShapefileDataStore (GeoTools is not served here). It reads and writes ESRI shapefiles:
 * the geometry in .shp with its index .shx, the attributes in .dbf (through javadbf, ISO-8859-1), the reference
 * system as well-known text in .prj. Geometries are JTS: polygons as MultiPolygon (clockwise rings are shells,
 * the others holes of the shell that holds them), lines as MultiLineString, points as Point; Z and M are dropped.
 * A feature's first attribute is its geometry "the_geom", then come the dbf fields: C as String, N/F as Integer,
 * Long or Double, D as Date, L as Boolean. */
package org.geotools.data.shapefile;

import com.linuxense.javadbf.DBFDataType;
import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFReader;
import com.linuxense.javadbf.DBFWriter;
import com.vividsolutions.jts.algorithm.CGAlgorithms;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.LinearRing;
import com.vividsolutions.jts.geom.MultiLineString;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.geotools.data.FeatureSource;
import org.geotools.data.FeatureStore;
import org.geotools.data.FileDataStore;
import org.geotools.data.Transaction;
import org.geotools.feature.FeatureCollection;
import org.opengis.feature.simple.SimpleFeature;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.referencing.crs.CoordinateReferenceSystem;

public class ShapefileDataStore implements FileDataStore {
	private static final Charset DBF_CHARSET = StandardCharsets.ISO_8859_1;
	private static final GeometryFactory GF = new GeometryFactory();
	private static final int NULL = 0, POINT = 1, ARC = 3, POLYGON = 5;

	private final File shp;
	private SimpleFeatureType schema;
	private CoordinateReferenceSystem crs;

	public ShapefileDataStore(URL url) throws IOException {
		try {
			shp = new File(url.toURI());
		} catch (URISyntaxException e) {
			throw new IOException(e);
		}
	}

	/** the file beside the .shp with the other extension, in the case that exists */
	private File sibling(String ext) {
		String base = shp.getPath().substring(0, shp.getPath().length() - 4);
		File upper = new File(base + ext.toUpperCase());
		return !new File(base + ext).exists() && upper.exists() ? upper : new File(base + ext);
	}

	private String typeName() {
		String name = shp.getName();
		return name.substring(0, name.length() - 4);
	}

	/**
	 * This stub keeps the CRS only for later writes and for types read afterwards, while GeoTools
	 * writes the .prj file at once.
	 */
	public void forceSchemaCRS(CoordinateReferenceSystem crs) {
		this.crs = crs;
	}

	/** Writes the empty .shp, .shx, .dbf and .prj of the type. */
	public void createSchema(SimpleFeatureType type) throws IOException {
		schema = type;
		write(new ArrayList<SimpleFeature>());
	}

	public String[] getTypeNames() {
		return new String[] { typeName() };
	}

	/** nothing to release: each reader holds its files only until its iterator is closed */
	public void dispose() {
	}

	public FeatureSource<SimpleFeatureType, SimpleFeature> getFeatureSource(String typeName) throws IOException {
		if (!typeName().equals(typeName))
			throw new IOException("No type " + typeName + " in " + shp);
		return new Store();
	}

	/** The type written by createSchema, else the one the files describe. */
	private SimpleFeatureType getSchema() throws IOException {
		if (schema != null)
			return schema;
		Reader r = new Reader();
		r.close();
		return r.type;
	}

	private class Store implements FeatureStore<SimpleFeatureType, SimpleFeature>, Transaction.State {
		private Transaction transaction;
		private final List<SimpleFeature> pending = new ArrayList<SimpleFeature>();

		public FeatureCollection<SimpleFeatureType, SimpleFeature> getFeatures() throws IOException {
			getSchema();
			return new FeatureCollection<SimpleFeatureType, SimpleFeature>() {
				public Iterator<SimpleFeature> iterator() {
					try {
						return new Reader();
					} catch (IOException e) {
						throw new UncheckedIOException(e);
					}
				}

				public boolean add(SimpleFeature feature) {
					throw new UnsupportedOperationException("add features through the store");
				}
			};
		}

		public void setTransaction(Transaction transaction) {
			// GeoTools rejects a null transaction and expects Transaction.AUTO_COMMIT, while this
			// stub takes null to mean that each addFeatures call is written at once.
			this.transaction = transaction;
		}

		public void addFeatures(FeatureCollection<SimpleFeatureType, SimpleFeature> collection) throws IOException {
			Iterator<SimpleFeature> it = collection.iterator();
			while (it.hasNext())
				pending.add(it.next());
			collection.close(it);
			if (transaction == null)
				commit();
			else
				transaction.putState(this, this);
		}

		/** Rewrites the files with the features they hold plus the added ones. */
		public void commit() throws IOException {
			List<SimpleFeature> all = new ArrayList<SimpleFeature>();
			schema = getSchema();
			Reader r = new Reader();
			try {
				while (r.hasNext())
					all.add(r.next());
			} finally {
				r.close();
			}
			all.addAll(pending);
			pending.clear();
			write(all);
		}

		public void rollback() {
			pending.clear();
		}
	}

	// ---------------------------------------------------------------- reading

	private class Reader implements Iterator<SimpleFeature>, Closeable {
		private final DataInputStream in;
		private final DBFReader dbf;
		private final DBFField[] fields;
		final SimpleFeatureType type;
		private final long fileLength;
		private long pos = 100;
		private int iRec;

		Reader() throws IOException {
			in = new DataInputStream(new BufferedInputStream(new FileInputStream(shp)));
			ByteBuffer b = ByteBuffer.allocate(100);
			try {
				in.readFully(b.array());
				if (b.getInt(0) != 9994)
					throw new IOException("Not a shapefile: " + shp);
				dbf = new DBFReader(new FileInputStream(sibling(".dbf")), DBF_CHARSET);
			} catch (IOException | RuntimeException e) {
				in.close();
				throw e;
			}
			fileLength = 2L * b.getInt(24);
			fields = new DBFField[dbf.getFieldCount()];
			List<String> names = new ArrayList<String>();
			List<Class<?>> bindings = new ArrayList<Class<?>>();
			names.add("the_geom");
			bindings.add(geometryClass(b.order(ByteOrder.LITTLE_ENDIAN).getInt(32)));
			for (int i = 0; i < fields.length; i++) {
				fields[i] = dbf.getField(i);
				names.add(fields[i].getName());
				bindings.add(fieldClass(fields[i]));
			}
			// The .prj file is never read here, so a read type carries the CRS from forceSchemaCRS
			// or null, while GeoTools parses the .prj.
			type = new SimpleFeatureType(typeName(), crs, names, bindings);
		}

		public boolean hasNext() {
			return pos < fileLength;
		}

		public SimpleFeature next() {
			if (!hasNext())
				throw new NoSuchElementException();
			try {
				in.readInt();
				byte[] content = new byte[2 * in.readInt()];
				in.readFully(content);
				pos += 8 + content.length;
				Object[] values = new Object[type.getAttributeCount()];
				values[0] = readGeometry(ByteBuffer.wrap(content).order(ByteOrder.LITTLE_ENDIAN));
				Object[] row = dbf.nextRecord();
				if (row == null)
					throw new EOFException("Fewer records in the .dbf than in " + shp);
				for (int i = 0; i < fields.length; i++)
					values[i + 1] = fieldValue(fields[i], row[i]);
				return new SimpleFeature(type, typeName() + "." + (++iRec), values);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		public void close() throws IOException {
			pos = fileLength;
			try {
				in.close();
			} finally {
				dbf.close();
			}
		}
	}

	private static Class<?> geometryClass(int shapeType) {
		switch (shapeType) {
		case 1: case 11: case 21:
			return Point.class;
		case 3: case 13: case 23:
			return MultiLineString.class;
		// Multipoint shapes (type 8 and its Z and M forms) fall here and get a MultiPolygon
		// binding, and readGeometry gives them null, while GeoTools reads them as MultiPoint.
		default:
			return MultiPolygon.class;
		}
	}

	private static Class<?> fieldClass(DBFField f) {
		switch (f.getType()) {
		case NUMERIC: case FLOATING_POINT: case LONG: case DOUBLE: case AUTOINCREMENT: case CURRENCY:
			return f.getDecimalCount() > 0 ? Double.class : f.getLength() < 10 ? Integer.class : Long.class;
		case DATE:
			return Date.class;
		case LOGICAL:
			return Boolean.class;
		default:
			return String.class;
		}
	}

	private static Object fieldValue(DBFField f, Object v) {
		if (v instanceof String)
			return ((String) v).trim();
		if (!(v instanceof Number))
			return v;
		Class<?> c = fieldClass(f);
		Number n = (Number) v;
		return c == Integer.class ? (Number) n.intValue() : c == Long.class ? (Number) n.longValue() : n.doubleValue();
	}

	private static Geometry readGeometry(ByteBuffer b) {
		int shapeType = b.getInt();
		switch (shapeType) {
		case 1: case 11: case 21:
			return GF.createPoint(new Coordinate(b.getDouble(), b.getDouble()));
		case 3: case 13: case 23: case 5: case 15: case 25:
			b.position(b.position() + 32);
			int nParts = b.getInt(), nPoints = b.getInt();
			int[] parts = new int[nParts + 1];
			for (int i = 0; i < nParts; i++)
				parts[i] = b.getInt();
			parts[nParts] = nPoints;
			Coordinate[] all = new Coordinate[nPoints];
			for (int i = 0; i < nPoints; i++)
				all[i] = new Coordinate(b.getDouble(), b.getDouble());
			List<Coordinate[]> rings = new ArrayList<Coordinate[]>();
			for (int i = 0; i < nParts; i++)
				rings.add(Arrays.copyOfRange(all, parts[i], parts[i + 1]));
			if (geometryClass(shapeType) == MultiPolygon.class)
				return polygons(rings);
			List<LineString> lines = new ArrayList<LineString>();
			for (Coordinate[] c : rings)
				if (c.length > 1)
					lines.add(GF.createLineString(c));
			return GF.createMultiLineString(lines.toArray(new LineString[0]));
		default:
			return null;
		}
	}

	/** Groups the rings: clockwise ones are shells, each other ring is a hole of the smallest shell holding it. */
	private static MultiPolygon polygons(List<Coordinate[]> rings) {
		List<LinearRing> shells = new ArrayList<LinearRing>(), holes = new ArrayList<LinearRing>();
		for (Coordinate[] c : rings) {
			if (c.length > 2 && !c[0].equals2D(c[c.length - 1])) {
				c = Arrays.copyOf(c, c.length + 1);
				c[c.length - 1] = new Coordinate(c[0]);
			}
			if (c.length < 4)
				continue;
			(CGAlgorithms.isCCW(c) ? holes : shells).add(GF.createLinearRing(c));
		}
		if (shells.isEmpty()) {
			shells = holes;
			holes = new ArrayList<LinearRing>();
		}
		List<List<LinearRing>> holesOf = new ArrayList<List<LinearRing>>();
		for (int i = 0; i < shells.size(); i++)
			holesOf.add(new ArrayList<LinearRing>());
		List<LinearRing> lonely = new ArrayList<LinearRing>();
		for (LinearRing hole : holes) {
			int best = -1;
			for (int i = 0; i < shells.size(); i++) {
				Envelope e = shells.get(i).getEnvelopeInternal();
				if (e.contains(hole.getEnvelopeInternal())
						&& CGAlgorithms.isPointInRing(hole.getCoordinateN(0), shells.get(i).getCoordinates())
						&& (best < 0 || shells.get(best).getEnvelopeInternal().contains(e)))
					best = i;
			}
			if (best < 0)
				lonely.add(hole);
			else
				holesOf.get(best).add(hole);
		}
		List<Polygon> polygons = new ArrayList<Polygon>();
		for (int i = 0; i < shells.size(); i++)
			polygons.add(GF.createPolygon(shells.get(i), holesOf.get(i).toArray(new LinearRing[0])));
		for (LinearRing r : lonely)
			polygons.add(GF.createPolygon(r, null));
		return GF.createMultiPolygon(polygons.toArray(new Polygon[0]));
	}

	// ---------------------------------------------------------------- writing

	private void write(List<SimpleFeature> features) throws IOException {
		int iGeom = schema.getGeometryIndex();
		Class<?> binding = iGeom < 0 ? Geometry.class : schema.getBinding(iGeom);
		int shapeType = Point.class.isAssignableFrom(binding) ? POINT
				: LineString.class.isAssignableFrom(binding) || MultiLineString.class.isAssignableFrom(binding) ? ARC : POLYGON;
		List<byte[]> records = new ArrayList<byte[]>();
		Envelope all = new Envelope();
		long length = 100;
		for (SimpleFeature f : features) {
			Geometry g = iGeom < 0 ? null : (Geometry) f.getAttribute(iGeom);
			byte[] r = record(g, shapeType);
			records.add(r);
			length += 8 + r.length;
			if (g != null && !g.isEmpty())
				all.expandToInclude(g.getEnvelopeInternal());
		}
		try (OutputStream s = new BufferedOutputStream(new FileOutputStream(sibling(".shp")));
				OutputStream x = new BufferedOutputStream(new FileOutputStream(sibling(".shx")))) {
			s.write(header(length, shapeType, all));
			x.write(header(100 + 8L * records.size(), shapeType, all));
			long offset = 100;
			for (int i = 0; i < records.size(); i++) {
				byte[] r = records.get(i);
				s.write(ByteBuffer.allocate(8).putInt(i + 1).putInt(r.length / 2).array());
				s.write(r);
				x.write(ByteBuffer.allocate(8).putInt((int) (offset / 2)).putInt(r.length / 2).array());
				offset += 8 + r.length;
			}
		}
		writeDbf(features, iGeom);
		CoordinateReferenceSystem c = crs != null ? crs : schema.getCoordinateReferenceSystem();
		if (c != null)
			Files.write(sibling(".prj").toPath(), c.toWKT().getBytes(StandardCharsets.ISO_8859_1));
	}

	private static byte[] header(long fileLength, int shapeType, Envelope e) {
		ByteBuffer b = ByteBuffer.allocate(100);
		b.putInt(9994).position(24);
		b.putInt((int) (fileLength / 2));
		b.order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(shapeType);
		if (!e.isNull())
			b.putDouble(e.getMinX()).putDouble(e.getMinY()).putDouble(e.getMaxX()).putDouble(e.getMaxY());
		return b.array();
	}

	/** The content of one record: polygon shells clockwise, holes counter-clockwise. */
	private static byte[] record(Geometry g, int shapeType) {
		if (g == null || g.isEmpty())
			return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(NULL).array();
		if (shapeType == POINT) {
			Coordinate c = g.getCoordinate();
			return ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putInt(POINT).putDouble(c.x).putDouble(c.y).array();
		}
		List<Coordinate[]> parts = new ArrayList<Coordinate[]>();
		for (int i = 0; i < g.getNumGeometries(); i++) {
			Geometry part = g.getGeometryN(i);
			if (part instanceof Polygon) {
				Polygon p = (Polygon) part;
				parts.add(oriented(p.getExteriorRing().getCoordinates(), false));
				for (int h = 0; h < p.getNumInteriorRing(); h++)
					parts.add(oriented(p.getInteriorRingN(h).getCoordinates(), true));
			} else
				parts.add(part.getCoordinates());
		}
		int nPoints = 0;
		for (Coordinate[] c : parts)
			nPoints += c.length;
		Envelope e = g.getEnvelopeInternal();
		ByteBuffer b = ByteBuffer.allocate(44 + 4 * parts.size() + 16 * nPoints).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(shapeType).putDouble(e.getMinX()).putDouble(e.getMinY()).putDouble(e.getMaxX()).putDouble(e.getMaxY());
		b.putInt(parts.size()).putInt(nPoints);
		int start = 0;
		for (Coordinate[] c : parts) {
			b.putInt(start);
			start += c.length;
		}
		for (Coordinate[] cs : parts)
			for (Coordinate c : cs)
				b.putDouble(c.x).putDouble(c.y);
		return b.array();
	}

	private static Coordinate[] oriented(Coordinate[] ring, boolean ccw) {
		if (ring.length >= 4 && CGAlgorithms.isCCW(ring) != ccw) {
			ring = ring.clone();
			Collections.reverse(Arrays.asList(ring));
		}
		return ring;
	}

	private void writeDbf(List<SimpleFeature> features, int iGeom) throws IOException {
		List<DBFField> fields = new ArrayList<DBFField>();
		List<Integer> index = new ArrayList<Integer>();
		for (int i = 0; i < schema.getAttributeCount(); i++) {
			if (i == iGeom)
				continue;
			String name = schema.getAttributeName(i);
			if (name.length() > 10)
				name = name.substring(0, 10);
			Class<?> c = schema.getBinding(i);
			DBFField f;
			if (c == Integer.class || c == Short.class || c == Byte.class)
				f = new DBFField(name, DBFDataType.NUMERIC, 9, 0);
			else if (c == Long.class)
				f = new DBFField(name, DBFDataType.NUMERIC, 19, 0);
			else if (Number.class.isAssignableFrom(c))
				f = new DBFField(name, DBFDataType.NUMERIC, 24, 10);
			else if (Date.class.isAssignableFrom(c))
				f = new DBFField(name, DBFDataType.DATE);
			else if (c == Boolean.class)
				f = new DBFField(name, DBFDataType.LOGICAL);
			else
				f = new DBFField(name, DBFDataType.CHARACTER, 254);
			fields.add(f);
			index.add(i);
		}
		try (OutputStream o = new BufferedOutputStream(new FileOutputStream(sibling(".dbf")))) {
			DBFWriter w = new DBFWriter(o, DBF_CHARSET);
			w.setFields(fields.toArray(new DBFField[0]));
			for (SimpleFeature f : features) {
				Object[] row = new Object[index.size()];
				for (int i = 0; i < row.length; i++) {
					Object v = f.getAttribute(index.get(i));
					row[i] = v instanceof Number ? new BigDecimal(v.toString()) : v == null ? null
							: v instanceof Date || v instanceof Boolean ? v : v.toString();
				}
				w.addRecord(row);
			}
			w.close();
		}
	}
}
