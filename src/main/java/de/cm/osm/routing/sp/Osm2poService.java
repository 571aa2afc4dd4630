/*
 * Runs a small HTTP routing service. startService reads settings, checks the PostGIS version to
 * choose function names, loads the first graph file into a byte array, registers strategy classes
 * by numeric id and starts the server with this object as handler. Each request is dispatched on
 * its cmd parameter to route calculation (fr) or nearest source/target vertex lookup (fs/ft); any
 * other value streams a bundled HTML page. Vertex lookup and path geometry come from the topology
 * table, while the search runs on a fresh cursor over the shared in-memory graph. Error answers
 * are plain text starting with '#'.
 */
package de.cm.osm.routing.sp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import de.cm.osm.routing.Config;
import de.cm.osm.routing.model.Node;
import de.cm.osm.routing.model.Way;
import de.cm.osm.routing.natives.NativeBuilder;
import de.cm.osm.routing.natives.NativeCursor;
import de.cm.osm.routing.natives.NativeMemoryCursor;
import de.cm.osm.routing.natives.NativeWayRecord;
import de.cm.osm.routing.sp.strategies.NoStrategy;
import de.cm.osm.routing.statics.GeomConverter;
import de.cm.osm.routing.statics.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class Osm2poService implements HttpHandler {
	
	private Config cfg;
	/**
	 * Prefix put in front of PostGIS function names in generated SQL; startService clears it for
	 * old PostGIS versions.
	 */
	private String st_ = "ST_";
	private byte[] inMemoryGraph;
	/**
	 * Strategy classes keyed by the id a request passes as "strategy"; ids come from properties
	 * sp.strategy.1.class up to sp.strategy.100.class.
	 */
	private Map<Integer, Class<?>> strategyClasses = new HashMap<Integer, Class<?>> ();
	private String dbTopoTableName;
	/**
	 * Radius of the buffer around the query point used as a bounding-box prefilter when snapping
	 * to a vertex, in the units of the geometry (degrees for SRID 4326).
	 */
	private double dbSnapTolerance;
	
	public void startService(Config cfg) {
		try {
			
			this.cfg = cfg;
			this.dbTopoTableName = cfg.getProps().getProperty("sp.service.db.table", cfg.getPrefix() + "_topo");
			this.dbSnapTolerance = Double.parseDouble(cfg.getProps().getProperty("sp.service.snapgrid", "0.05"));

			String pgiv = getPostgisVersion();
			System.out.println("PostGIS Version is " + pgiv);
			// A version such as "1.2.1" gives major 1 and minor 2, so the prefix is cleared.
			// "1.3.0" keeps it, any 0.x clears it, and 2 or higher never enters the check.
			String[] toks = pgiv.split("\\.");
			int major = Integer.parseInt(toks[0].trim());
			int minor = Integer.parseInt(toks[1].trim());
			// PostGIS up to 1.2 has no ST_ prefixed functions
			if (major <= 1) {
				if (!(major > 0 && minor > 2)) st_ = "";
			}
			
			// Only the first configured file is loaded; the whole graph stays in memory for the
			// service's lifetime.
			File fh = cfg.getFiles().get(0);
			System.out.println("Loading Graph file " + fh.getAbsolutePath());
			inMemoryGraph = Utils.loadFileIntoByteArray(fh);
			
			for (int c = 1; c <= 100; c++) {
				String key = "sp.strategy." + c + ".class";
				String clz = cfg.getProps().getProperty(key);
				if (clz != null) {
					// Classes are loaded without static initialisation; ids with no property are
					// skipped, so ids need not be contiguous.
					Class<?> cls = Class.forName(clz, false, cfg.getClassLoader());
					System.out.println("Registering strategy " + cls.getName() + " with ID " + c);
					strategyClasses.put(c, cls);
				}
			}
			// Guarantees id 1 exists when nothing is configured, so a request with strategy=1
			// still routes.
			if (strategyClasses.isEmpty()) {
				Class<?> cls = NoStrategy.class;
				System.out.println("No strategies registered. Adding " + cls.getName());
				strategyClasses.put(1, cls);
			}
			
			String dns = this.cfg.getProps().getProperty("sp.service.domain", "localhost");
			String txt = this.cfg.getProps().getProperty("sp.service.port", "8888");
			String srv = getClass().getSimpleName();
			int prt = Integer.parseInt(txt);
			txt = "http://" + dns + ":" + txt + "/" + srv;
			System.out.println("Starting HTTP Service at " + txt + " ...");
			HttpServer server = HttpServer.create();
			server.bind(new InetSocketAddress(dns, prt), 10);
			server.createContext("/" + srv, this);
			server.setExecutor(null);
			server.start();
			System.out.println("\rOK waiting for requests ...");
			
		} catch (Exception e) {
			System.err.println(e.getMessage());			
			System.err.println("USAGE EXAMPLE:");
			System.err.println("java -Xmx512m -jar osm2po.jar cmd=serve [prefix=...] <path/*.2po>");
		}		
	}

	@Override
	public void handle(HttpExchange he) throws IOException {
		String qs = he.getRequestURI().getQuery();
		Properties ps = new Properties();
		
		if (qs != null) {
			// Pairs that do not split into exactly two parts are dropped: "a=" gives one part and
			// "a=b=c" gives three. Keys and values are trimmed.
			String[] params = qs.split("&");
			String[] entry;
			for (int c = 0; c < params.length; c++) {
				entry = params[c].split("=");
				if (entry.length == 2) ps.put(entry[0].trim(), entry[1].trim());				
			}
		}

		String cmd = ps.getProperty("cmd", "").toLowerCase();
		String resp = "";
		// A missing parameter makes parseInt or parseDouble throw on null. That exception, like
		// any other here, becomes the "#Invalid Parameters" answer.
		try {
			if ("fr".equals(cmd)) {
				resp = calculateRoute(
					Integer.parseInt(ps.getProperty("source")), 
					Integer.parseInt(ps.getProperty("target")),
					Integer.parseInt(ps.getProperty("strategy")));
				
			} else if ("fs".equals(cmd)) {
				resp = findClosestVertexId(
					Double.parseDouble(ps.getProperty("lat")), 
					Double.parseDouble(ps.getProperty("lon")), true);
			
			} else if ("ft".equals(cmd)) {
				resp = findClosestVertexId(
					Double.parseDouble(ps.getProperty("lat")), 
					Double.parseDouble(ps.getProperty("lon")), false);
			
			} else {
				// Any other cmd, including none, streams the bundled page. A response length of 0
				// tells HttpServer to use chunked encoding, since the size is not known
				// beforehand.
				InputStream is=this.getClass().getResourceAsStream("olosm.html");
				OutputStream os = he.getResponseBody();
				byte[] bytes = new byte[100];
				he.sendResponseHeaders(200, 0);
				int c;
				for (c = is.read(bytes); c != -1; c = is.read(bytes)) os.write(bytes, 0, c); 
				is.close();
				os.close();
				return;
			}
		} catch (Exception e) {
			resp = "#Invalid Parameters";
		}
		he.getResponseHeaders().set("Content-Type", "text/plain");
		he.sendResponseHeaders(200, resp.length());
		OutputStream os = he.getResponseBody();
		os.write(resp.getBytes());
		os.close();
	}
	
	public String getPostgisVersion() {
		String sql = "SELECT Postgis_Lib_Version()";
		try (Connection con = Utils.openDbConnection(cfg)) {
			ResultSet rs = con.createStatement().executeQuery(sql);
			// Used when the query returns no row; it then leads startService to drop the function
			// prefix.
			String v = "0.0.0";
			if (rs.next()) {
				v = rs.getString(1);
			}			
			return v;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public String findClosestVertexId(double lat, double lon, boolean forSource) {
		String cid = forSource ? "source" : "target";
		String geo = forSource ? "geom_source" : "geom_target";
		int closestVertexId = -1;
		double x = 0;
		double y = 0;
		try (Connection con = Utils.openDbConnection(cfg)) {
			// EWKT puts longitude before latitude. The && operator keeps only geometries whose
			// bounding box meets the buffer, and the nearest of those by spherical distance is
			// taken. With no match the answer is id -1 at 0,0.
			String pnt = "'SRID=4326;POINT(" + lon + " " + lat + ")'::geometry";
			String buf = st_ + "Buffer(" + pnt + ", " + dbSnapTolerance + ") ";
			String sql = "SELECT " + cid + ", " + geo + " FROM " + dbTopoTableName + " WHERE " + geo + " " + 
					"&& " + buf + 
					" ORDER BY " + st_ + "Distance_Sphere(" + geo + ", " + pnt + ") LIMIT 1";
			ResultSet rs = con.createStatement().executeQuery(sql);
			
			if (rs.next()) {
				closestVertexId = rs.getInt(cid);
				// The geometry column is read as hex-encoded WKB and decoded into a node to report
				// the vertex's actual position.
				Node n = GeomConverter.wkbPoint2Node(GeomConverter.hexString2ByteArray(rs.getString(geo)));
				x = n.getLon(); 
				y = n.getLat();
			}
		} catch (Exception e) {
			return "#" +  e.getMessage();
		}
		return vertex2Json(closestVertexId, x, y);
	}

	public String calculateRoute(int sourceVertexId, int targetVertexId, int strategyId) {
		try {
			// A new strategy instance and a new cursor are made for each request, so the search
			// state of one request is never shared with another. Only the loaded byte array is
			// shared.
			Class<?> clz = strategyClasses.get(strategyId);
			if (clz == null) throw new Exception("Strategy not found");
			Strategy strategy = (Strategy)clz.newInstance();
			strategy.init(cfg);
			NativeCursor ncGraph = new NativeMemoryCursor();
			ncGraph.open(NativeWayRecord.class, inMemoryGraph, false, NativeBuilder.HEADER_SIZE);
			RoutingResult res = new Routing(ncGraph, strategy).findRoute(sourceVertexId, targetVertexId, null);
			ncGraph.close();
			strategy.destroy();
			System.out.println("\n" + res.getStatisticInfo());
			if (!res.isFound()) return "#Route not found";
			return path2Csv(res.getPath());
		} catch (Exception e) {
			return "#" + e.getMessage();
		}
	}
	
	private String vertex2Json(int id, double lon, double lat) {
		return "{\"id\":" + id + ", \"lon\":" + lon + ", \"lat\":" + lat + "}";
	}	

	private String path2Csv(List<NativeWayRecord> path) throws Exception {
		// Loads the geometry of all ways on the path in one query, keyed by way id, so the loop
		// below needs no further database calls.
		Map<Integer, String> map = new HashMap<Integer, String>();
		try (Connection con = Utils.openDbConnection(cfg)) {
			ResultSet rs = con.createStatement().executeQuery("SELECT id, geom_way FROM " + dbTopoTableName + " WHERE id IN (" + path2WayIdList(path) + ");");
			
			while (rs.next()) {
				int id = rs.getInt("id");
				String cWkbHex = rs.getString("geom_way");
				map.put(id, cWkbHex);
			}
		}
		StringBuffer sb = new StringBuffer();
		Way r = null;
		// Each way adds every node except its last, because the next way starts at that node. The
		// final node comes from the last way. For ways (n1,n2,n3) and (n3,n4) the output is
		// n1,n2,n3,n4 as "lat,lon, lat,lon".
		for (NativeWayRecord rec : path) {
			r = GeomConverter.wkbMultiLineString2Ways(GeomConverter.hexString2ByteArray(map.get(rec.wayId))).firstElement();
			for (int i = 0; i < r.getNodeList().size() - 1; i++) {
				Node n = r.getNodeList().get(i);
				sb.append(n.getLat() + "," + n.getLon() + ", " );
			}
		}
		Node n = r.getNodeList().get(r.getNodeList().size() - 1);
		sb.append(n.getLat() + "," + n.getLon());
		return sb.toString();
	}
	
	private String path2WayIdList(List<NativeWayRecord> path) throws Exception {
		// Builds a comma-separated id list for the SQL IN clause, e.g. "12, 15, 9"; a null path
		// gives an empty string.
		String s = "";
		if (path != null) {
			int h = 0;
			for (NativeWayRecord rec : path) {
				if (h++ > 0) s += ", ";
				s += rec.wayId;
			}
		}
		return s;
	}

}
