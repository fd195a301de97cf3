package app.ui.carousel;

import app.screen.Widget;
import app.config.SkinRenderer;
import app.textfield.AnimatedItem;
import app.core.BaseFont;
import app.core.BaseImage;
import app.core.Canvas2;
import app.core.WrapperPanel;
import app.core.config.ResourceConfig;
import app.core.geom.Size;
import app.core.resource.Resource;
import app.net.HttpLink;

public final class CarouselComponent extends WrapperPanel {
    private Widget item;
    private BaseImage primaryComponent;
    private BaseImage fallbackComponent;
    private Size primarySize;
    private Size fallbackSize;
    private boolean useFallback;
    private AnimatedItem toolTipView;
    private Carousel host;

    protected final String componentName() {
        return "CarouselComponent";
    }

    public static int defaultHeight = -1;
    /** Colour of the items' titles, from the theme (CarouselLayout.applyTheme). */
    public static int titleColor;
    public int alignOffset;
    public int yOffset;
    int index;


    public CarouselComponent(Carousel host, Widget item, BaseImage primary, BaseImage fallback, int index) {
        this.host = host;
        this.item = item;
        this.index = index;

        this.alignOffset = ResourceConfig.getInstance().getInt("CarouselToolTip.align");
        this.yOffset = ResourceConfig.getInstance().getInt("CarouselToolTip.y");
        // defaultHeight is static and -1 means unset, so the first instance's font height is taken
        // once and every later instance reuses it.
        if (defaultHeight == -1) defaultHeight = super.getFont().getHeight();

        toolTipView = new AnimatedItem();
        HttpLink.loadSelection("CarouselToolTip", this.toolTipView);

        this.setImages(primary, fallback);
    }

    /**
     * A null fallback is replaced by the primary so both sizes can always be computed; the primary
     * must be non-null, since its width and height are read here.
     */
    private void setImages(BaseImage primary, BaseImage fallback) {
        this.fallbackComponent = fallback;
        this.primaryComponent = primary;

        if (fallbackComponent == null) {
            fallbackComponent = primaryComponent;
        }

        this.primarySize = new Size(primaryComponent.getWidth(), primaryComponent.getHeight());
        this.fallbackSize = new Size(fallbackComponent.getWidth(), fallbackComponent.getHeight());

        this.setUseFallback(false);
    }

    public final void setUseFallback(boolean useFallback) {
        this.useFallback = useFallback;
        if (useFallback || fallbackComponent == null)
            this.setImage(primaryComponent);
        else this.setImage(fallbackComponent);
        // The item is the size of the image it shows; the layout places it by its half sizes.
        this.setSize(new Size(getImage().getWidth(), getImage().getHeight()));
    }

    /**
     * Integer half of the chosen image's width, rounded down: a 75 px primary gives 37. A true
     * isMain or an absent fallback size selects the primary.
     */
    public final int halfWidth(boolean isMain) {
        if(this.primarySize == null)
            this.computeLayoutSize();

        if (isMain || this.fallbackSize == null)
            return this.primarySize.getWidth() / 2;

        return this.fallbackSize.getWidth() / 2;
    }

    public final int halfHeight(boolean isMain) {
        if (isMain || this.fallbackSize == null)
            return this.primarySize.getHeight() / 2;

        return this.fallbackSize.getHeight() / 2;
    }

    /**
     * Paints the item through the skin renderer: its image, the widget's own drawing and, when it is
     * in the centre, its tooltip (the widget's label). This is the content painter the toolkit
     * calls for an image component (ImageComponent.paint).
     */
    public final void paint(Canvas2 canvas) {
        // The tooltip text is taken from the item only once the item is ready; before that the
        // tooltip keeps whatever text it had.
        if(this.item.isReady()){
            this.toolTipView.setText(this.item.getLabel());
            this.toolTipView.setText(this.toolTipView.getText());
            // The tooltip is drawn by the skin renderer, not laid out: it takes its text's size.
            this.toolTipView.setSize(this.toolTipView.getPreferredSize());
        }
        // Drawing goes to the skin renderer, which gets the useFallback flag and the current
        // bounds.
        SkinRenderer.getInstance().paintCarouselItem(canvas, this.host, this, this.item, this.toolTipView, this.useFallback, this.getBounds());
    }

    public final String getLabel() {
        return this.item.componentName();
    }

    /** The tooltip's y offset that the theme gives (CarouselToolTip.y). */
    public final int getDefaultY() {
        return ResourceConfig.getInstance().getInt("CarouselToolTip.y");
    }

    public final void setYOffset(int y) {
        this.yOffset = y;
    }

    /** Colour of the caption: the tooltip's text colour. */
    public final int getCaptionColor() {
        return this.toolTipView.getStyle().getFgColor();
    }

    public final String getDescription() {
        return this.item.getLabel();
    }

    public final Resource getStyle() {
        return this.item.getStyle();
    }
}
