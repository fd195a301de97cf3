package app.core.geom;

/**
 * A rectangle: its top left corner and its size.
 */
public class Bounds {
    private int x;
    private int y;
    private Size size;

    public Bounds() {
        this.size = new Size();
    }

    public Bounds(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.size = new Size(width, height);
    }

    /**
     * A rectangle at x, y of the given size (the size is copied).
     */
    public Bounds(int x, int y, Size size) {
        this(x, y, size.getWidth(), size.getHeight());
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public int getWidth() {
        return this.size.getWidth();
    }

    public int getHeight() {
        return this.size.getHeight();
    }

    public int width() {
        return this.size.getWidth();
    }

    public int height() {
        return this.size.getHeight();
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    /** Same as setX. */
    public void setLeft(int x) {
        this.x = x;
    }

    /** Same as setY. */
    public void setTop(int y) {
        this.y = y;
    }

    public void setWidth(int width) {
        this.size.setWidth(width);
    }

    public void setHeight(int height) {
        this.size.setHeight(height);
    }

    /**
     * True when the rectangle (x1, y1, w1, h1) and the rectangle (x2, y2, w2, h2) share at least one
     * pixel.
     */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    public String toString() {
        return "Bounds[" + this.x + "," + this.y + " " + getWidth() + "x" + getHeight() + "]";
    }
}
