/*
 * Renders each tweet row of a SelectableList as one reused cell: an avatar on the west side and,
 * in the centre, multi-line tweet text above a time label. The constructor loads resource settings
 * and the selection shadow images. It also picks which two slots of the border style change per
 * row, using other slots and rotated shadows on right-to-left skins. getItem builds its containers
 * on its first call, then for each row fills them from a SessionInfo, sizes the text to the screen
 * width and sets the borders for the first and last rows. It returns the same cell object every
 * time, so a row must be drawn before the next one is requested.
 */
package inca.app.gui.screens.twitter;

import app.config.SkinRenderer;
import app.core.BaseImage;
import app.core.Component;
import app.core.ComponentContainer;
import app.core.Display2;
import app.core.ListBase;
import app.core.resource.Alignment;
import app.core.resource.Resource;
import app.core.config.ResourceConfig;
import app.core.list.CellRenderer;
import app.core.layout.FlowLayout;
import app.core.layout.GridLayout;
import app.data.TwitterUtil;
import app.font.BitmapFont;
import app.map.util.ImageLoader;
import app.map.util.StringPool;
import app.textfield.AnimatedItem;
import app.textfield.SelectableList;
import app.textfield.TextArea;
import app.textfield.TickerRenderer;

import inca.session.SessionInfo;

import app.net.HttpLink;

public final class TweetListPanel
    extends TickerRenderer
    implements CellRenderer {
	
	/**
	 * The single cell returned for every row; null until the first getItem call, which also builds
	 * the border styles.
	 */
	private ComponentContainer cell;

	private ComponentContainer cellContainer;

	private ComponentContainer bodyRow;

	private ComponentContainer bodyContainer;

	private AnimatedItem avatarImage;

	private AnimatedItem timeTextLabel;

	private TextArea tweetTextLabel;

	/**
	 * Border style shared by all unselected rows; getItem edits its images array on every call, so
	 * that array always matches the last row rendered.
	 */
	private Alignment normalStyle;

	private Alignment selectedStyle;
	
	private BaseImage topShadow;

	private BaseImage bottomShadow;

	private BaseImage topBorder;

	private BaseImage bottomBorder;
	
	/**
	 * Shown for rows whose item has no proxy image.
	 */
	private BaseImage defaultAvatar;
	
	/**
	 * Index into normalStyle.images that getItem rewrites for each row; 5 normally, 4 on
	 * right-to-left skins.
	 */
	private int topSlot;
	
	/**
	 * Partner index to topSlot; 7 normally, 6 on right-to-left skins.
	 */
	private int bottomSlot;

    /**
     * Creates the tweet list panel.
     * @param list SelectableList.
     */
    public TweetListPanel(SelectableList list) {
        super(list);
        
        ResourceConfig.getInstance().load("TwitterTweetListImage.imgW");
        ResourceConfig.getInstance().load("TwitterTweetListImage.imgH");
        ResourceConfig.getInstance().loadColor("TwitterTweetListImage.imgColor");
        topShadow = ImageLoader.loadImage("/i/shk/shk_sel_sh_top.png", true);
        bottomShadow = ImageLoader.loadImage("/i/shk/shk_sel_sh_bottom.png", true);
        // adjust the slots of images because in rotation they needed to inverse
        if (SkinRenderer.getInstance().isRTL()) {
            topShadow = ImageLoader.rotate(topShadow);
            bottomShadow = ImageLoader.rotate(bottomShadow);
            topSlot = 4;
            bottomSlot = 6;
        } else {
            topSlot = 5;
            bottomSlot = 7;
        }
        defaultAvatar = ImageLoader.loadImage("/ctemplate/twitter_avatar_default.png", true);
    }

    /**
     * Renders the empty content.
     * @param model ListBase.
     * @return null.
     */
    public final Component getDefaultItem(ListBase model) {
        return null;
    }

    /**
    * Render the specified list item at the given idx with the given state.
    * @param model ListBase.
    * @param obj Object.
    * @param idx int
    * @param selected boolean.
    * @return Component.
    */
    public final Component getItem(ListBase model, Object obj, int idx, boolean selected) {
        // Built lazily on the first row, so these images and resources are loaded only once; later
        // rows skip this block and reuse cell, normalStyle and selectedStyle.
        if (cell == null) {
            topBorder = ImageLoader.loadImage("/i/shk/shk_top.png", true);
            bottomBorder = ImageLoader.loadImage("/i/shk/shk_bottom.png", true);
            BaseImage selBg = ImageLoader.loadImage("/i/shk/shk_sel_bg.png", true);
            normalStyle = Alignment.create(bottomBorder, topBorder, null, null, null, null, null, null, null);
            selectedStyle = Alignment.create(null, null, null, null, null, null, null, null, selBg);
            cell = new ComponentContainer(new FlowLayout());
            String RESOURCE_ITEM_TWITTER = "TwitterListCellItem";
            Resource normal = ResourceConfig.getInstance().getResource(RESOURCE_ITEM_TWITTER);
            cell.setBase(normal);
            String selectedKey = RESOURCE_ITEM_TWITTER + ".sel#";
            // Falls back to the normal resource for the selected state when no selected variant
            // key exists.
            Resource selected2 = normal;
            if (ResourceConfig.getInstance().hasResource(selectedKey)) {
                selected2 = ResourceConfig.getInstance().getSelectedResource(RESOURCE_ITEM_TWITTER);
            }
            cell.setSelected(selected2);
            cell.getStyle().setAlignment(normalStyle);
            BaseImage arrowImg = ImageLoader.loadImage("/i/shk/shk_sel_indc_next.png");
            // rotate the arrow if the skin is rotated
            if (SkinRenderer.getInstance().isRTL()) {
                ImageLoader.rotate(arrowImg);
            }
        }
        // build the cell content once and reuse it for every item
        if (cellContainer == null) {
            cellContainer = new ComponentContainer(new FlowLayout());
            cellContainer.setScrollVisible(false);
            avatarImage = new AnimatedItem();
            HttpLink.loadSelection("TwitterTweetListImage", avatarImage);
            bodyRow = new ComponentContainer(new FlowLayout());
            HttpLink.loadSelection("TwitterBodyContainer", bodyRow);
            bodyRow.addConstrained("North", avatarImage);
            cellContainer.addConstrained("West", bodyRow);
            bodyContainer = new ComponentContainer(new GridLayout(2));
            tweetTextLabel = new TextArea();
            tweetTextLabel.setMultiline(true);
            tweetTextLabel.setRowsGap(0);
            tweetTextLabel.setScrollVisible(false);
            bodyContainer.addComponent(tweetTextLabel);
            timeTextLabel = new AnimatedItem();
            HttpLink.loadSelection("TwitterTweetTimeText", timeTextLabel);
            bodyContainer.addComponent(timeTextLabel);
            HttpLink.loadSelection("TwitterBodyContainer", bodyContainer);
            HttpLink.loadSelection("TwitterTweetListText", tweetTextLabel);
            // The row (avatar, text, time) is what the list shows: it is not hidden.
            cellContainer.addConstrained("Center", bodyContainer);
        }
        // obj must be a SessionInfo; any other item type makes this cast throw ClassCastException.
        SessionInfo s = (SessionInfo)obj;
        BaseImage avatarSource = s.getProxy();
        BaseImage avatar;
        if (avatarSource == null) {
            avatar = defaultAvatar;
        } else {
            avatar = TwitterUtil.defaultAvatar(avatarSource);
        }
        avatarImage.setIcon(avatar);
        int avatarWidth = avatarImage.getPreferredWidth();
        // calculate maximum usable width
        int usableWidth = Display2.getInstance().getWidth() - avatarWidth 
            - tweetTextLabel.getPadding(1)
            - tweetTextLabel.getPadding(3)
            - avatarImage.getPadding(1)
            - avatarImage.getPadding(3);
        tweetTextLabel.setMaxWidth(usableWidth);
        // Fills message template 737, putting getToken() in place of <username> and getName() in
        // place of <tweet_text>.
        String text = StringPool.
            replace(StringPool.getStringReplaced(737, "<username>", s.getToken()), "<tweet_text>", s.getName());
        tweetTextLabel.setText(BitmapFont.toRichText(text));
        // Read after the width limit and the text are set, then used as the row count, so the area
        // takes as many rows as the text needs.
        int textHeight = tweetTextLabel.getRowCount();
        tweetTextLabel.setAlignment(0);
        tweetTextLabel.setRows(textHeight);
        timeTextLabel.setText(s.getTicket());
        // The shared cell may still hold content from the previous row, so it is emptied before
        // cellContainer is added again.
        cell.removeAll();
        cell.addConstrained("Center", cellContainer);
        if (selected) {
            cell.getStyle().setAlignment(selectedStyle);
        } else {
            cell.getStyle().setAlignment(normalStyle);
        }
        // adjust border renderer based on item index
        normalStyle.images[topSlot] = bottomBorder;
        normalStyle.images[bottomSlot] = topBorder;
        // The last row gets a shadow in the bottom slot and the first row gets one in the top
        // slot. In a one-item list, idx 0 is also the last row, so only the bottom shadow is set
        // and the top keeps its border.
        if (idx + 1 == model.getItemCount()) {
            normalStyle.images[bottomSlot] = topShadow;
        } else if (idx == 0) {
            normalStyle.images[topSlot] = bottomShadow;
        }
        return cell;
    }

    /**
     * Get the content container that include the content to be animated.
     * @return Component.
     */
    public final Component getContent() {
        // Null until getItem has run once.
        return cellContainer;
    }
}
