/*
 * Stands in for the basemap tile services that the map view loads: for any
 * .../rest/services/<name>/MapServer it answers the service description (Web Mercator tiling
 * scheme, 256-pixel tiles) and /tile/<level>/<row>/<column> with a plain PNG tile.
 */
package stubs.portal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.portal.PortalStandIn.Fault;
import stubs.portal.PortalStandIn.Req;

final class TileServer {

	private static final Pattern URL = Pattern.compile(".*/rest/services/(.+)/MapServer(?:/tile/(\\d+)/(\\d+)/(\\d+))?/?");
	private static final int LEVELS = 20, SIZE = 256;
	/** Half the width of the Web Mercator world in metres. */
	private static final double HALF = Math.PI * 6378137;

	void handle(Req r) throws IOException {
		// Any service name gets the same description and tiles here, while ArcGIS Server answers
		// with an error for a service it does not host.
		Matcher m = URL.matcher(r.path);
		if (!m.matches())
			throw new Fault(400, "Invalid URL");
		if (m.group(2) == null) {
			r.json(service(m.group(1)));
			return;
		}
		int level = Integer.parseInt(m.group(2)), row = Integer.parseInt(m.group(3)), col = Integer.parseInt(m.group(4));
		if (level >= LEVELS || row >= (1 << level) || col >= (1 << level))
			throw new Fault(404, "Tile not found.");
		// a light checkerboard, so neighbouring tiles can be told apart
		r.send(200, "image/png", PortalStandIn.png(SIZE, SIZE, (row + col) % 2 == 0 ? 0xe8e8e0 : 0xd8d8d0));
	}

	private static Map<String, Object> service(String name) {
		List<Object> lods = new ArrayList<Object>();
		for (int level = 0; level < LEVELS; level++) {
			double resolution = 2 * HALF / SIZE / (1 << level);
			Map<String, Object> lod = new LinkedHashMap<String, Object>();
			lod.put("level", level);
			lod.put("resolution", resolution);
			// scale at 96 dpi: metres per pixel / metres per inch * pixels per inch
			lod.put("scale", resolution / 0.0254 * 96);
			lods.add(lod);
		}
		Map<String, Object> origin = new LinkedHashMap<String, Object>();
		origin.put("x", -HALF);
		origin.put("y", HALF);
		Map<String, Object> tileInfo = new LinkedHashMap<String, Object>();
		tileInfo.put("rows", SIZE);
		tileInfo.put("cols", SIZE);
		tileInfo.put("dpi", 96);
		tileInfo.put("format", "PNG");
		tileInfo.put("compressionQuality", 0);
		tileInfo.put("origin", origin);
		tileInfo.put("spatialReference", PortalStandIn.webMercator());
		tileInfo.put("lods", lods);
		Map<String, Object> extent = new LinkedHashMap<String, Object>();
		extent.put("xmin", -HALF);
		extent.put("ymin", -HALF);
		extent.put("xmax", HALF);
		extent.put("ymax", HALF);
		extent.put("spatialReference", PortalStandIn.webMercator());

		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("currentVersion", 10.3);
		m.put("mapName", name.substring(name.lastIndexOf('/') + 1));
		m.put("serviceDescription", "");
		m.put("description", "");
		m.put("copyrightText", "");
		m.put("spatialReference", PortalStandIn.webMercator());
		m.put("singleFusedMapCache", true);
		m.put("tileInfo", tileInfo);
		m.put("initialExtent", extent);
		m.put("fullExtent", extent);
		m.put("capabilities", "Map");
		return m;
	}
}
