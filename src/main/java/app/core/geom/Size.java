package app.core.geom;

/**
 * A width and a height, as asked of a component by its layout.
 */
public class Size {
    private int width;
    private int height;

    public Size() {
    }

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * Copies another size.
     */
    public Size(Size other) {
        this(other.width, other.height);
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public int width() {
        return this.width;
    }

    public int height() {
        return this.height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String toString() {
        return "Size[" + this.width + "x" + this.height + "]";
    }
}
