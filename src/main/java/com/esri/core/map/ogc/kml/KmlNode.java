/*
 * Holds one node of a KML tree as described by a JSON object, plus a native handle used to fetch
 * more on demand. fromJson fills the plain fields once. Extents, icon and children are requested
 * from native code through the handle when first asked for; extents and icon are cached, while
 * children are re-fetched and re-parsed as a JSON array on every call. Visibility changes are
 * pushed back to native code, and colors from both JSON and native icon data are reordered into
 * ARGB by toArgbColor.
 */
package com.esri.core.map.ogc.kml;

import com.esri.core.geometry.Envelope;
import com.esri.core.geometry.Point;
import com.esri.core.internal.util.JsonGeneratorUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;

public class KmlNode {

  private boolean visible;
  private String name;
  private boolean highlighted;
  private String popupText;
  private Envelope projectedExtent;
  private Envelope defaultExtent;
  /**
   * Zero means no native node is attached: child loading, the visibility push and the highlight
   * refresh are skipped, while extent and icon lookups still pass it to native code.
   */
  private long handle;

  private long id;

  private Type type;
  private boolean childrenPresent;
  private NodeIcon icon;

  private int childNodeCount;

  private boolean hideChildren = false;

  private boolean checkOffOnly = false;

  private boolean radioFolder = false;

  private boolean partiallyVisible = false;
  private int popupColor = 0;
  private int nodeColor = 0;

  /**
   * Inner instance that reads popupColor and popupText from this node at call time, so it reflects
   * values set later by fromJson.
   */
  private BalloonStyle balloonStyle = new BalloonStyle();
  private GraphicType graphicType;

  public enum ListItemType {
    CHECK("check"), RADIO_FOLDER("radioFolder"), CHECK_OFF_ONLY("checkOffOnly"), CHECK_HIDE_CHILDREN(
        "checkHideChildren");
    private String label;

    ListItemType(String label) {
      this.label = label;
    }

    @Override
    public final String toString() {
      return label;
    }
  }
  public enum Type {
    UNKNOWN("Unknown"), DOCUMENT("Document"), FOLDER("Folder"), NETWORKLINK("Networklink"), PLACEMARK(
        "Placemark"), PHOTOOVERLAY("PhotoOverlay"), GROUNDOVERLAY("GroudOverlay"), SCREENOVERLAY(
            "ScreenOverlay"), TOUR("Tour");
    private String label;

    Type(String label) {
      this.label = label;
    }

    @Override
    public final String toString() {
      return label;
    }
  }

  public enum GraphicType {

    NONE("none"), POINT("point"), POLYLINE("polyline"), POLYGON("polygon"), EXTRUDED_POINT(
        "extruded_point"), EXTRUDED_POLYLINE("extruded_polyline"), EXTRUDED_POLYGON("extruded_polygon"), MODEL(
            "model"), MIXED("mixed");
    private String label;

    GraphicType(String label) {
      this.label = label;
    }

    @Override
    public final String toString() {
      return label;
    }

  }

  public class NodeIcon {
    int width;
    int height;
    int[] data;
    boolean flag = false;

    public int getWidth() {
      return width;
    }

    public int getHeight() {
      return height;
    }

    public int[] getData() {
      return data;
    }

    @Override
    public String toString() {
      StringBuilder builder = new StringBuilder();
      builder.append("NodeIcon [Width=").append(width).append(",").append("Height=").append(height).append("]");
      return builder.toString();
    }
  }

  public class BalloonStyle {

    public int getBackgroundColor() {
      return popupColor;

    }

    public String getFormattedText() {
      return popupText;

    }

  }

  public boolean hasChildNode() {
    return childrenPresent;
  }

  public int getChildNodesCount() {
    return childNodeCount;
  }

  /**
   * Asks native code for the children and parses them afresh on every call; returns an empty list
   * when no handle is set or when childCount was zero or absent.
   */
  public List<KmlNode> getChildNodes() {
    if (handle != 0 && hasChildNode())
      return loadChildNodes();
    return Collections.emptyList();
  }

  public long getId() {
    return id;
  }

  public long getHandle() {
    return handle;
  }

  public boolean isVisible() {
    return visible;
  }

  public boolean isPartiallyVisible() {
    return partiallyVisible;
  }

  /**
   * The Java field is updated even without a handle; only a non-zero handle forwards the change to
   * native code.
   */
  public void setVisible(boolean visible) {
    this.visible = visible;
    if (handle != 0)
      nativeSetNodeVisibility(handle, visible);
  }

  public String getName() {
    return name;
  }

  /**
   * With a handle, refreshes the value from native code and stores it; otherwise returns the last
   * highlight value parsed from JSON.
   */
  public boolean isSelected() {

    if (handle != 0)
      highlighted = nativeIsHighlight(handle);
    return highlighted;
  }

  public BalloonStyle getBalloonStyle() {
    return balloonStyle;
  }

  public Type getType() {
    return type;
  }

  public GraphicType getGraphicType() {
    return graphicType;
  }

  /**
   * Shares the cached projected extent with getExtent; if native code does not return exactly four
   * values, nothing is cached, null is returned and the next call asks again.
   */
  public Point getCenter() {
    if (projectedExtent == null) {
      double[] extent_array = nativeGetProjectedExtent(handle);
      if (extent_array != null && extent_array.length == 4)
        projectedExtent = new Envelope(extent_array[0], extent_array[1], extent_array[2], extent_array[3]);
    }
    return projectedExtent == null ? null : projectedExtent.getCenter();
  }

  public Envelope getExtent() {
    if (projectedExtent == null) {
      double[] extent_array = nativeGetProjectedExtent(handle);
      if (extent_array != null && extent_array.length == 4) {
        // The four values are passed to Envelope in the order native code returns them.
        projectedExtent = new Envelope(extent_array[0], extent_array[1], extent_array[2], extent_array[3]);
      }
    }
    return projectedExtent;
  }

  /**
   * Cached separately from the projected extent, with the same retry-on-null behavior.
   */
  public Envelope getDefaultExtent() {
    if (defaultExtent == null) {
      double[] extent_array = nativeGetDefaultExtent(handle);
      if (extent_array != null && extent_array.length == 4) {
        defaultExtent = new Envelope(extent_array[0], extent_array[1], extent_array[2], extent_array[3]);
      }
    }

    return defaultExtent;
  }

  /**
   * Flags are checked in a fixed order, so when several are set the first wins: radioFolder and
   * checkHideChildren both set gives RADIO_FOLDER; none set gives CHECK.
   */
  public ListItemType getListItemType() {
    return checkOffOnly ? ListItemType.CHECK_OFF_ONLY : radioFolder ? ListItemType.RADIO_FOLDER
        : hideChildren ? ListItemType.CHECK_HIDE_CHILDREN : ListItemType.CHECK;
  }

  public NodeIcon getIcon() {

    // A null result from missing or malformed metadata is not cached, so later calls ask native
    // code again.
    if (icon == null) {
      // metadata is "width,height,..." as a comma separated triple
      String meta_data = nativeGetIconMetaData(handle);
      if (meta_data == null)
        return null;
      // Exactly three parts are required; for "16,16,0" width and height both become 16, and a
      // non-numeric part makes Integer.valueOf throw NumberFormatException.
      String[] meta_splits = meta_data.split(",");
      if (meta_splits == null || meta_splits.length != 3)
        return null;
      icon = new NodeIcon();
      icon.width = Integer.valueOf(meta_splits[0]);
      icon.height = Integer.valueOf(meta_splits[1]);

      icon.flag = Integer.valueOf(meta_splits[0]) == 1 ? true : false;
      icon.data = nativeGetIconData(handle);

      // Converts the pixels in place, so the native array must hold at least width*height entries;
      // a 16x16 icon converts 256 values.
      for (int i = 0; i < icon.width * icon.height; i++) {
        icon.data[i] = toArgbColor(icon.data[i]);
      }
    }
    return icon;

  }

  public int getColor() {
    return nodeColor;
  }

  /**
   * Expects the parser on a START_OBJECT and returns null otherwise; on success it leaves the
   * parser on that object's END_OBJECT, which lets parseNodeList step to the next array element.
   */
  public static KmlNode fromJson(JsonParser jsonParser) throws JsonParseException {

    KmlNode node = null;
    if (jsonParser.getCurrentToken() == JsonToken.START_OBJECT) {
      node = new KmlNode();
      while (jsonParser.nextToken() != JsonToken.END_OBJECT) {
        String curName = jsonParser.getCurrentName();
        // Moves from the field name to its value; values of unrecognized keys, including nested
        // objects or arrays, are skipped whole by skipChildren.
        jsonParser.nextToken();
        if ("handler".equals(curName)) {
          node.handle = jsonParser.getLongValue();
        } else if ("id".equals(curName)) {
          node.id = jsonParser.getLongValue();
        } else if ("name".equals(curName)) {
          node.name = jsonParser.getText();
        } else if ("popup".equals(curName)) {
          node.popupText = jsonParser.getText();
        } else if ("visible".equals(curName)) {
          // Flags arrive as integers: zero is false and any other value is true.
          node.visible = jsonParser.getIntValue() == 0 ? false : true;
        } else if ("highlight".equals(curName)) {
          node.highlighted = jsonParser.getIntValue() == 0 ? false : true;
        } else if ("radioFolder".equals(curName)) {
          node.radioFolder = jsonParser.getIntValue() == 0 ? false : true;
        } else if ("checkOffOnly".equals(curName)) {
          node.checkOffOnly = jsonParser.getIntValue() == 0 ? false : true;
        } else if ("checkHideChildren".equals(curName)) {
          node.hideChildren = jsonParser.getIntValue() == 0 ? false : true;
        } else if ("partialVisibility".equals(curName)) {
          node.partiallyVisible = jsonParser.getIntValue() == 0 ? false : true;
        } else if ("nodeColor".equals(curName)) {
          node.nodeColor = toArgbColor(jsonParser.getIntValue());
        } else if ("popupColor".equals(curName)) {
          node.popupColor = toArgbColor(jsonParser.getIntValue());
        } else if ("childCount".equals(curName)) {
          node.childNodeCount = jsonParser.getIntValue();
          // childrenPresent is set only here, so a node whose JSON lacks childCount reports no
          // children.
          node.childrenPresent = node.childNodeCount > 0 ? true : false;
        } else if ("type".equals(curName)) {
          // The text is upper-cased and matched to the constant name, not the label; "Placemark"
          // becomes PLACEMARK, and an unmatched name makes valueOf throw IllegalArgumentException.
          node.type = Type.valueOf(jsonParser.getText().toUpperCase());
        } else if ("graphicType".equals(curName)) {
          node.graphicType = GraphicType.valueOf(jsonParser.getText().toUpperCase());
        } else {
          jsonParser.skipChildren();
        }
      }
    }
    return node;
  }

  // native colors keep alpha in the top byte and red in the low byte; swap red and blue
  private static final int toArgbColor(int color) {
    // Example: native 0x80332211 gives a=0x80, r=0x11, g=0x22, b=0x33, packed as 0x80112233.
    return packArgb((color >> 24) & 0xff, color & 0xff, (color >> 8) & 0xff, (color >> 16) & 0xff);
  }

  private static final int packArgb(int a, int r, int g, int b) {
    // Each component is expected in 0..255; the shift by 24 puts alpha in the sign bit, so a color
    // with alpha 0x80 or more is a negative int.
    return ((a << 24) | (r << 16) | (g << 8) | b);
  }

  private List<KmlNode> loadChildNodes() {
    if (handle != 0) {
      // Parsing failures on the returned JSON are printed and turned into an empty list rather
      // than thrown to the caller.
      String childnodes = nativeGetChildNodes(handle);
      try {
        return parseNodeList(childnodes);
      } catch (Exception e) {

        e.printStackTrace();
      }
    }
    return Collections.emptyList();
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("KmlNode [mVisible=").append(visible).append(", mName=").append(name).append(", mHighlight=")
        .append(highlighted).append(", mBalloon_popup=").append(popupText).append(", mProjectedExtent=")
        .append(projectedExtent).append(", mNativeEnvelope=").append(defaultExtent).append(", mNodeHandler=")
        .append(handle).append(", mType=").append(type).append(", mGraphicType=").append(graphicType)
        .append(", mHasChildNode=").append(childrenPresent).append(", mNodeIcon=").append(icon)
        .append(", mChildNodeCount=").append(childNodeCount).append(", mIsPartialVisibility=").append(partiallyVisible)
        .append(", mPopupColor=").append(popupColor).append(", mBalloonStyle=").append(balloonStyle).append("]");
    return builder.toString();
  }

  /**
   * Returns an empty list unless the first token starts an array; null entries from fromJson are
   * dropped, and the parser is closed in the finally block.
   */
  private static List<KmlNode> parseNodeList(String result) throws JsonParseException {
    JsonParser jsonParser = null;
    try {
      jsonParser = JsonGeneratorUtil.createParser(result);
      jsonParser.nextToken();
      if (jsonParser.getCurrentToken() != JsonToken.START_ARRAY) {

        return Collections.emptyList();
      }

      List<KmlNode> nodes = new ArrayList<KmlNode>();
      while (jsonParser.nextToken() != JsonToken.END_ARRAY) {
        KmlNode node = KmlNode.fromJson(jsonParser);
        if (node != null)
          nodes.add(node);
      }
      return nodes;
    } finally {
      if (jsonParser != null)
        jsonParser.close();

    }
  }

  /**
   * Returns the child nodes as a JSON array of node objects, which parseNodeList reads.
   */
  private native String nativeGetChildNodes(long handle);

  private native boolean nativeIsHighlight(long handle);

  private native double[] nativeGetProjectedExtent(long handle);

  private native double[] nativeGetDefaultExtent(long handle);

  private native void nativeSetNodeVisibility(long handle, boolean enableVisibility);

  private native String nativeGetIconMetaData(long iconHandle);

  private native int[] nativeGetIconData(long handle);
}
