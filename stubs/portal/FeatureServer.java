/*
 * Stands in for the hosted feature services that the story-map helper creates: one point layer
 * (id 0) per service, with layer info, feature reads, applyEdits, addAttachment and attachment reads, its
 * features and attachments held in memory.
 */
package stubs.portal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.portal.PortalStandIn.Fault;
import stubs.portal.PortalStandIn.Part;
import stubs.portal.PortalStandIn.Req;

/**
 * Serves one in-memory point layer per created service. handle checks the caller's token through
 * Sharing, then routes the path to service info, layer info, applyEdits, one feature, or adding,
 * listing and reading attachments. create makes a service and remove drops one when Sharing
 * deletes its folder.
 */
final class FeatureServer {

	private static final Pattern URL = Pattern.compile(".*/rest/services/([^/]+)/FeatureServer(?:/(\\d+))?(/.*)?");

	/** The layer's fields, as the helper defines them for a story map. */
	private static final String[][] FIELDS = { { "objectid", "esriFieldTypeOID", "0" },
			{ "name", "esriFieldTypeString", "256" }, { "description", "esriFieldTypeString", "4000" },
			{ "icon_color", "esriFieldTypeString", "1" }, { "pic_url", "esriFieldTypeString", "512" },
			{ "thumb_url", "esriFieldTypeString", "512" } };

	private static final class Service {
		String name;
		double[] extent;
		final Map<Integer, Feature> features = new TreeMap<Integer, Feature>();
		int nextObjectId = 1, nextAttachmentId = 1;
	}

	private static final class Feature {
		final Map<String, Object> attributes = new LinkedHashMap<String, Object>();
		Object geometry;
		final Map<Integer, Part> attachments = new TreeMap<Integer, Part>();
	}

	private final Map<String, Service> services = new LinkedHashMap<String, Service>();

	/** Makes a service for a title and a longitude/latitude extent (or null); returns its name. */
	String create(String title, double[] lonLatExtent) {
		Service s = new Service();
		s.name = title.replaceAll("\\W+", "_") + "_" + PortalStandIn.newId().substring(0, 8);
		if (lonLatExtent != null) {
			double[] min = PortalStandIn.mercator(lonLatExtent[0], lonLatExtent[1]);
			double[] max = PortalStandIn.mercator(lonLatExtent[2], lonLatExtent[3]);
			s.extent = new double[] { min[0], min[1], max[0], max[1] };
		} else {
			s.extent = new double[] { -20037508.34, -20037508.34, 20037508.34, 20037508.34 };
		}
		services.put(s.name, s);
		return s.name;
	}

	/** Drops the service that a URL names. */
	void remove(String url) {
		Matcher m = URL.matcher(url);
		if (m.matches())
			services.remove(m.group(1));
	}

	void handle(Req r, Sharing sharing) throws IOException {
		// A request without a token passes here, so features can be read and edited without
		// signing in, although a private hosted feature service needs a token.
		sharing.caller(r);
		Matcher m = URL.matcher(r.path.replaceAll("/+$", ""));
		Service s = m.matches() ? services.get(m.group(1)) : null;
		// Only layer 0 exists, and any other layer id fails with 400. A path that handle does not
		// route, such as a layer's /query, also gets 400 "Invalid URL", while a hosted feature
		// service answers queries.
		if (s == null || (m.group(2) != null && !m.group(2).equals("0")))
			throw new Fault(400, "Invalid URL");
		String rest = m.group(3) == null ? "" : m.group(3);
		Matcher a;
		if (m.group(2) == null && rest.isEmpty()) {
			Map<String, Object> info = new LinkedHashMap<String, Object>();
			info.put("currentVersion", 10.3);
			info.put("spatialReference", PortalStandIn.webMercator());
			info.put("fullExtent", extent(s));
			info.put("layers", Collections.singletonList(layerRef(s)));
			info.put("tables", Collections.emptyList());
			r.json(info);
		} else if (rest.isEmpty()) {
			r.json(layerInfo(s));
		} else if (rest.equals("/applyEdits")) {
			applyEdits(r, s);
		} else if ((a = Pattern.compile("/(\\d+)").matcher(rest)).matches()) {
			Feature f = feature(s, a.group(1));
			Map<String, Object> feature = new LinkedHashMap<String, Object>();
			feature.put("attributes", f.attributes);
			feature.put("geometry", f.geometry);
			r.json(Collections.singletonMap("feature", feature));
		} else if ((a = Pattern.compile("/(\\d+)/addAttachment").matcher(rest)).matches()) {
			addAttachment(r, s, feature(s, a.group(1)));
		} else if ((a = Pattern.compile("/(\\d+)/attachments").matcher(rest)).matches()) {
			List<Object> infos = new ArrayList<Object>();
			for (Map.Entry<Integer, Part> e : feature(s, a.group(1)).attachments.entrySet()) {
				Map<String, Object> info = new LinkedHashMap<String, Object>();
				info.put("id", e.getKey());
				info.put("contentType", e.getValue().contentType);
				info.put("size", e.getValue().data.length);
				info.put("name", e.getValue().fileName);
				infos.add(info);
			}
			r.json(Collections.singletonMap("attachmentInfos", infos));
		} else if ((a = Pattern.compile("/(\\d+)/attachments/(\\d+)").matcher(rest)).matches()) {
			Part p = feature(s, a.group(1)).attachments.get(Integer.valueOf(a.group(2)));
			if (p == null)
				throw new Fault(404, "Attachment not found.");
			r.send(200, p.contentType, p.data);
		} else {
			throw new Fault(400, "Invalid URL");
		}
	}

	private static Feature feature(Service s, String objectId) {
		Feature f = s.features.get(Integer.valueOf(objectId));
		if (f == null)
			throw new Fault(404, "Feature not found.");
		return f;
	}

	private static Map<String, Object> extent(Service s) {
		Map<String, Object> e = new LinkedHashMap<String, Object>();
		e.put("xmin", s.extent[0]);
		e.put("ymin", s.extent[1]);
		e.put("xmax", s.extent[2]);
		e.put("ymax", s.extent[3]);
		e.put("spatialReference", PortalStandIn.webMercator());
		return e;
	}

	private static Map<String, Object> layerRef(Service s) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("id", 0);
		m.put("name", s.name);
		return m;
	}

	private static Map<String, Object> layerInfo(Service s) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("currentVersion", 10.3);
		m.put("id", 0);
		m.put("name", s.name);
		m.put("type", "Feature Layer");
		m.put("geometryType", "esriGeometryPoint");
		m.put("objectIdField", "objectid");
		m.put("displayField", "name");
		m.put("hasAttachments", true);
		m.put("capabilities", "Create,Delete,Query,Update,Editing");
		m.put("allowGeometryUpdates", true);
		m.put("maxRecordCount", 1000);
		m.put("supportedQueryFormats", "JSON");
		m.put("extent", extent(s));
		List<Object> fields = new ArrayList<Object>();
		for (String[] f : FIELDS) {
			Map<String, Object> field = new LinkedHashMap<String, Object>();
			field.put("name", f[0]);
			field.put("type", f[1]);
			field.put("alias", f[0]);
			if (!f[2].equals("0"))
				field.put("length", Integer.parseInt(f[2]));
			fields.add(field);
		}
		m.put("fields", fields);
		m.put("types", Collections.emptyList());
		m.put("templates", Collections.emptyList());
		return m;
	}

	/** Adds, updates (by objectid, any case) and deletes; answers all three result lists. */
	@SuppressWarnings("unchecked")
	private void applyEdits(Req r, Service s) throws IOException {
		List<Object> addResults = new ArrayList<Object>(), updateResults = new ArrayList<Object>(),
				deleteResults = new ArrayList<Object>();
		for (Object o : list(r.param("adds"))) {
			Map<String, Object> edit = (Map<String, Object>) o;
			Feature f = new Feature();
			int id = s.nextObjectId++;
			if (edit.get("attributes") != null)
				f.attributes.putAll((Map<String, Object>) edit.get("attributes"));
			f.attributes.keySet().removeIf(k -> k.equalsIgnoreCase("objectid"));
			f.attributes.put("objectid", id);
			f.geometry = edit.get("geometry");
			s.features.put(id, f);
			addResults.add(result(id, null));
		}
		for (Object o : list(r.param("updates"))) {
			Map<String, Object> edit = (Map<String, Object>) o;
			Map<String, Object> attributes = edit.get("attributes") == null ? Collections.<String, Object>emptyMap()
					: (Map<String, Object>) edit.get("attributes");
			Integer id = null;
			for (Map.Entry<String, Object> e : attributes.entrySet())
				if (e.getKey().equalsIgnoreCase("objectid") && e.getValue() instanceof Number)
					id = ((Number) e.getValue()).intValue();
			Feature f = id == null ? null : s.features.get(id);
			if (f == null) {
				updateResults.add(result(id == null ? -1 : id, "Object is missing."));
				continue;
			}
			for (Map.Entry<String, Object> e : attributes.entrySet())
				if (!e.getKey().equalsIgnoreCase("objectid"))
					f.attributes.put(e.getKey(), e.getValue());
			if (edit.get("geometry") != null)
				f.geometry = edit.get("geometry");
			updateResults.add(result(id, null));
		}
		String deletes = r.param("deletes") == null ? "" : r.param("deletes").replaceAll("[\\[\\]\\s]", "");
		for (String d : deletes.split(",")) {
			if (d.isEmpty())
				continue;
			int id = Integer.parseInt(d);
			deleteResults.add(result(id, s.features.remove(id) == null ? "Object is missing." : null));
		}
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("addResults", addResults);
		m.put("updateResults", updateResults);
		m.put("deleteResults", deleteResults);
		r.json(m);
	}

	private static List<Object> list(String json) throws IOException {
		if (json == null || json.trim().isEmpty())
			return Collections.emptyList();
		return Arrays.asList(PortalStandIn.JSON.readValue(json, Object[].class));
	}

	/** An edit result; with a message, a failed one carrying the service's {code, description} error. */
	private static Map<String, Object> result(int id, String failure) {
		Map<String, Object> m = new LinkedHashMap<String, Object>();
		m.put("objectId", id);
		m.put("globalId", null);
		m.put("success", failure == null);
		if (failure != null) {
			Map<String, Object> e = new LinkedHashMap<String, Object>();
			e.put("code", 1019);
			e.put("description", failure);
			m.put("error", e);
		}
		return m;
	}

	private static void addAttachment(Req r, Service s, Feature f) throws IOException {
		Part p = r.parts.get("attachment");
		if (p == null || p.fileName == null)
			throw new Fault(400, "No attachment given.");
		int id = s.nextAttachmentId++;
		f.attachments.put(id, p);
		r.json(Collections.singletonMap("addAttachmentResult", result(id, null)));
	}
}
