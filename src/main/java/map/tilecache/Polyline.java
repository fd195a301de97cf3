package map.tilecache;

/*
 * Polyline - point coordinates with a point count
 */
public class Polyline {
	/**
	 * Only the first pointCount entries of xs and ys are valid.
	 */
	public int pointCount;
	public int[] xs, ys;

	public Polyline() {
		this.pointCount = 0;
		this.xs = null;
		this.ys = null;
	}
}
