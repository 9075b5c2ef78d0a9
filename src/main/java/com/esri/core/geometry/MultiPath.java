package com.esri.core.geometry;

import java.util.ArrayList;

/**
 * A geometry made of paths, each a sequence of vertices: the parts of a
 * polyline or the rings of a polygon. startPath begins a new path and lineTo
 * adds a vertex to the current one.
 */
public abstract class MultiPath extends MultiVertexGeometry {
	private static final long serialVersionUID = 1L;

	/* Index in points of the first vertex of each path. */
	final ArrayList<Integer> pathStarts = new ArrayList<Integer>();

	public void startPath(double x, double y) {
		startPath(new Point(x, y));
	}

	public void startPath(Point point) {
		// The new path starts at the current size, which is the index the new vertex takes.
		pathStarts.add(points.size());
		points.add((Point) point.copy());
	}

	public void lineTo(double x, double y) {
		lineTo(new Point(x, y));
	}

	/**
	 * Adds a vertex to the current path; without a current path it starts one.
	 */
	public void lineTo(Point point) {
		if (pathStarts.isEmpty())
			pathStarts.add(0);
		points.add((Point) point.copy());
	}

	/**
	 * Closes every path by adding its first vertex at its end, unless it ends
	 * there already.
	 */
	public void closeAllPaths() {
		// Runs from the last path back, so an insert at a path's end shifts only the starts of
		// paths already closed.
		for (int path = pathStarts.size() - 1; path >= 0; path--) {
			int end = getPathEnd(path);
			Point first = points.get(pathStarts.get(path));
			// Paths of fewer than two vertices stay as they are. Starts [0,3] over 5 points: path
			// 1 gets point 3 at index 5, path 0 gets point 0 at index 3, and path 1 then starts at
			// 4.
			if (end - pathStarts.get(path) > 1 && !first.equals(points.get(end - 1))) {
				points.add(end, (Point) first.copy());
				for (int i = path + 1; i < pathStarts.size(); i++)
					pathStarts.set(i, pathStarts.get(i) + 1);
			}
		}
	}

	int getPathCount() {
		return pathStarts.size();
	}

	int getPathStart(int path) {
		return pathStarts.get(path);
	}

	/* Index after the last vertex of the path. */
	int getPathEnd(int path) {
		return path + 1 < pathStarts.size() ? pathStarts.get(path + 1) : points.size();
	}

	/* Copies the paths of this geometry into target (of the same kind). */
	MultiPath copyTo(MultiPath target) {
		for (Point p : points)
			target.points.add((Point) p.copy());
		// The start indices hold only if target had no vertices before.
		target.pathStarts.addAll(pathStarts);
		return target;
	}
}
