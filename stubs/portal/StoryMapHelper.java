/*
 * Stands in for the story-map helper service (helper.php): for a signed-in user it creates a
 * folder holding a hosted feature layer, a web map on it and the story-map application item, and
 * answers with their ids and URLs.
 */
package stubs.portal;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import stubs.portal.PortalStandIn.Fault;
import stubs.portal.PortalStandIn.Req;
import stubs.portal.Sharing.Account;
import stubs.portal.Sharing.Folder;
import stubs.portal.Sharing.Item;

final class StoryMapHelper {

	private final Sharing sharing;
	private final FeatureServer features;

	StoryMapHelper(Sharing sharing, FeatureServer features) {
		this.sharing = sharing;
		this.features = features;
	}

	/** GET helper.php?domain&title&description&basemap&orgid&userid&count&extent&token. */
	void handle(Req r) throws IOException {
		Account a;
		try {
			a = sharing.caller(r);
		} catch (Fault f) {
			a = null;
		}
		String domain = r.param("domain"), title = r.param("title");
		if (a == null || !a.username.equals(r.param("userid"))) {
			fail(r, "Invalid token");
		} else if (domain == null || domain.isEmpty()) {
			fail(r, "No organization domain given");
		} else if (title == null || title.isEmpty()) {
			fail(r, "No title given");
		} else {
			create(r, a, domain, title);
		}
	}

	private static void fail(Req r, String message) throws IOException {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("success", false);
		m.put("message", message);
		r.json(m);
	}

	private void create(Req r, Account a, String domain, String title) throws IOException {
		String description = r.param("description") == null ? "" : r.param("description");
		double[] extent = null;
		String[] e = (r.param("extent") == null ? "" : r.param("extent")).split(",");
		if (e.length == 4) {
			extent = new double[4];
			for (int k = 0; k < 4; k++)
				extent[k] = Double.parseDouble(e[k]);
		}
		String host = PortalStandIn.orgHostSuffix == null ? r.host : domain + PortalStandIn.orgHostSuffix;

		Folder folder = sharing.newFolder(a, title);
		String service = features.create(title, extent);
		String serviceUrl = "https://" + host + "/arcgis/rest/services/" + service + "/FeatureServer";
		String layerUrl = serviceUrl + "/0";

		Item layer = sharing.newItem(a, folder, "Feature Service", title, description);
		layer.url = serviceUrl;
		layer.extent = extent;

		Item webMap = sharing.newItem(a, folder, "Web Map", title, description);
		webMap.extent = extent;
		Map<String, Object> basemap = new LinkedHashMap<String, Object>();
		basemap.put("title", r.param("basemap"));
		Map<String, Object> operational = new LinkedHashMap<String, Object>();
		operational.put("id", service);
		operational.put("title", title);
		operational.put("url", layerUrl);
		operational.put("itemId", layer.id);
		Map<String, Object> data = new LinkedHashMap<String, Object>();
		data.put("operationalLayers", Collections.singletonList(operational));
		data.put("baseMap", basemap);
		webMap.data = data;

		Item app = sharing.newItem(a, folder, "Web Mapping Application", title, description);
		app.extent = extent;
		app.url = "http://" + host + "/apps/MapTour/index.html?appid=" + app.id;
		app.tags.addAll(Arrays.asList("snap2map", "Map Tour", "Android", "folderid_" + folder.id,
				"webmapid_" + webMap.id, "serviceid_" + layer.id));
		app.thumbnail = "thumbnail/thumbnail.png";
		app.thumbnailImage = PortalStandIn.png(200, 133, app.id.hashCode() & 0xffffff);
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		values.put("webmap", webMap.id);
		values.put("title", title);
		values.put("description", description);
		app.data = Collections.singletonMap("values", values);

		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("success", true);
		m.put("featurelayerurl", layerUrl);
		m.put("appurl", app.url);
		m.put("appid", app.id);
		m.put("folderid", folder.id);
		m.put("webmapid", webMap.id);
		r.json(m);
	}
}
