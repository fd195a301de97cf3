/*
 * Draws the turn-by-turn navigation overlay on top of the map that the SessionController paints: a
 * road sign banner with a shield and instruction text, a framed maneuver icon, a
 * distance-to-maneuver box, a car marker, a sky strip, a street name bar and an optional popup
 * background. updateContent reads a RouteStyle and rebuilds only the parts whose dirty-flag bits
 * are set, caching the formatted and measured text in fields. paint then lays everything out from
 * those fields, the config-driven static sizes and the image and font metrics. setDayMode swaps
 * colors, fonts and images between the day and night sets. Vertical layout is shared with the
 * session through shiftOffset: topPadding and scrollOffset record how far the map has been pushed
 * down, and each change applies only the difference, so clearScrollOffset can undo it exactly.
 */
package inca.app.gui.nav;

import app.core.BaseFont;
import app.core.BaseImage;
import app.core.Canvas2;
import app.core.Component;
import app.core.config.ResourceConfig;
import app.core.geom.Bounds;
import app.core.geom.Size;
import app.core.text.BidiReorderer;
import app.config.SkinRenderer;
import app.font.BitmapFont;
import app.map.util.ImageLoader;
import app.map.util.StringPool;
import app.map.util.TextFormatter;
import app.map.util.TextRunCursor;
import app.screen.AppScreen;
import app.screen.Widget;
import app.ui.callback.ExtendedPainter;
import inca.app.MainApp;
import inca.app.settings.AppSettings;
import inca.positioning.RouteStyle;
import inca.positioning.SessionController;

public final class NavComponent extends Component implements ExtendedPainter {
	/**
	 * Subtracted from the form height in paint and from the requested offset in setSize(int), so
	 * the navigation content may start this many pixels above the carousel's lower edge.
	 */
	private static final int carouselOverlap;
	private static final int roadSignImageTopGap;
	private static final int roadSignImageBottomGap;
	private static final int roadSignImageSideGap;
	private static final int roadSignTopMargin;
	private static final int roadSignSideMargin;
	private static final int frameWidth;
	private static final int streetNameSideMargin;
	private static final int streetNameBgPadding;
	private static final int shieldMargin;

	// distance to man parameters
	private static final int distToManPaddingTop;
	private static final int distToManPaddingBottom;
	private static final int distToManOffsetFromBottom;
	private static final int distToManAndIconGap;
	private static final int distToManWidth;

	/**
	 * Indexed by the road sign image index (0 for a single-run instruction, 1 otherwise), so the
	 * configured array needs at least two entries.
	 */
	private static int[] instructionTopPositions = null;
	/**
	 * The sky image is drawn this many pixels above the top of the content area, which hides its
	 * upper part.
	 */
	private static final int hiddenSkyOffset;

	/**
	 * Passed to app.createView as the icon variant; updateManeuverIcon picks the day or night
	 * value from isDay.
	 */
	private static final byte maneuverIconDayType;
	private static final byte maneuverIconNightType;

	static {
		ResourceConfig config = ResourceConfig.getInstance();

		roadSignImageTopGap = config.getInt("NavComp.ROAD_SIGN_IMAGE_TOP_GAP");
		roadSignImageBottomGap = config.getInt("NavComp.ROAD_SIGN_IMAGE_BOTTOM_GAP");
		roadSignImageSideGap = config.getInt("NavComp.ROAD_SIGN_IMAGE_SIDE_GAP");
		roadSignTopMargin = config.getInt("NavComp.ROAD_SIGN_TOP_MARGIN");
		roadSignSideMargin = config.getInt("NavComp.ROAD_SIGN_SIDE_MARGIN");
		frameWidth = config.getInt("NavComp.FRAME_WIDTH");
		streetNameSideMargin = config.getInt("NavComp.STREET_NAME_SIDE_MARGIN");
		streetNameBgPadding = config.getInt("NavComp.STREET_NAME_BG_PADDING");
		shieldMargin = config.getInt("NavComp.SHIELD_MARGIN");

		carouselOverlap = config.getInt("NavComp.CAROUSEL_OVERLAP");

		// distance to man parameters
		distToManWidth = config.getInt("NavComp.DIST_TO_MAN_WIDTH");
		distToManPaddingTop = config.getInt("NavComp.DIST_TO_MAN_PADDING_TOP");
		distToManPaddingBottom = config.getInt("NavComp.DIST_TO_MAN_PADDING_BOTTOM");
		distToManOffsetFromBottom = config.getInt("NavComp.DIST_TO_MAN_OFFSET_FROM_BUTTOM");
		distanceToManUnitsSpacing = config.getInt("NavComp.DIST_TO_MAN_UNITS_SPACING");
		distToManAndIconGap = config.getInt("NavComp.DIST_TO_MAN_AND_ICON_GAP");

		instructionTopPositions = config.getIntArray("NavComp.INSTRUCTION_TOP_POS");
		config.getInt("NavComp.SEPARATOR_WIDTH");
		config.getInt("NavComp.DIST_TO_MAN_TEXT_Y_POS");

		hiddenSkyOffset = config.getInt("NavComp.HIDDEN_SKY_OFFSET");

		maneuverIconDayType = (byte) config.getInt("NavComp.MANEUVER_ICON_DAY_TYPE");
		maneuverIconNightType = (byte) config.getInt("NavComp.MANEUVER_ICON_NIGHT_TYPE");
	}

	public NavComponent(AppScreen container, MainApp app, SessionController session) {
		super();
		super.getStyle().setPadding(0, 0, 0, 0);
		this.app = app;
		this.session = session;
		// -1 matches neither drawing case in paint, so nothing but the map-free clip restore
		// happens until updateContent copies a real line style.
		state = STATE_GPS_IN_PROGRESS;

		this.container = container;

		// Read once; paint uses it to draw the distance units before the number instead of after.
		rightToLeft = SkinRenderer.getInstance().isRightToLeft();

		final ResourceConfig c = ResourceConfig.getInstance();

		instructionFont = c.getFont("NavComp.INSTRUCTION");
		distToManFont = (BitmapFont) c.getFont("NavComp.DIST_TO_MAN");
		distToManUnitsFont = (BitmapFont) c.getFont("NavComp.DIST_TO_MAN_UNITS");
		
		// Make sure default values are available, if no route will be set.
		setDayMode(true, null); 
		this.app.setSearchState((byte) 1);

		defaultManeuverIcon = ImageLoader.loadImage("/i/nav/maneuver_large/m32.png", false);

		// initialize road sign images
		roadSignMidImages[1] = ImageLoader.loadImage("/i/nav/road_sign2_mid.png", false);
		roadSignLeftImages[1] = ImageLoader.loadImage("/i/nav/road_sign2_left.png", false);
		roadSignRightImages[1] = ImageLoader.loadImage("/i/nav/road_sign2_right.png", false);
		
		roadSignMidImages[0] = ImageLoader.loadImage("/i/nav/road_sign_mid.png", false);
		roadSignLeftImages[0] = ImageLoader.loadImage("/i/nav/road_sign_left.png", false);
		roadSignRightImages[0] = ImageLoader.loadImage("/i/nav/road_sign_right.png", false);
		
		// Example: mid image height 60, top margin 4, offset from bottom 20, icon height 48 gives
		// 60 + 4 - 20 + 48 = 92, which is the sign's height plus the part of the icon hanging
		// below it.
		roadSignY = roadSignMidImages[1].getHeight() + roadSignTopMargin - distToManOffsetFromBottom + defaultManeuverIcon.getHeight();		

		// Add streetName & roadsign to bottom layout (slot 0: road sign, slot 2: street name)
		container.setWidgetMargin(0, roadSignY);
		// streetNameFont is assigned by the setDayMode call above, so that call has to stay before
		// these margin lines.
		container.setWidgetMargin(2, streetNameFont.getHeight());

		// The streeName & roadsign is reanchred to TOP by default
		container.setBannerMargin(0, roadSignY);
		container.setBannerMargin(2, streetNameFont.getHeight());

		// Cap widths come from the two-run image set and are used for layout with either set,
		// including streetNameMaxWidth and the road sign clip.
		leftIconWidth = roadSignLeftImages[1].getWidth();
		rightIconWidth = roadSignRightImages[1].getWidth();
	}

	/**
	 * Undoes the shift applied in paintForeground(Widget) or setSize(int), so the session's offset
	 * returns to where it was before.
	 */
	private void clearScrollOffset() {
		if (scrollOffset != 0) {
			session.shiftOffset(-scrollOffset);
			scrollOffset = 0;
		}
	}

	/**
	 * Sets day/night and loads all necessary GUI-elements depending on day/night
	 */
	public final void setDayMode(boolean day, RouteStyle route) {
		final ResourceConfig c = ResourceConfig.getInstance();
		isDay = day;
		skyImage = ImageLoader.loadImage(day ? "/i/nav/sky.png" : "/i/nav/sky_n.png", false);
		// lastCarAngle is reset so updateCarImage sees a changed angle and reloads the car image
		// with the new day or night suffix; isDay must already hold the new mode. On the first
		// call both values are MIN_VALUE and no image loads.
		int prevCarAngle = lastCarAngle;
		lastCarAngle = Integer.MIN_VALUE;
		updateCarImage(prevCarAngle);

		if (day) {
			bgColor = c.getColor("SlideMap.DAY_BG_COLOR");
			roadSignColor = c.getColor("NavComp.ROAD_SIGN_COLOR_DAY");
			instructionColor = c.getColor("NavComp.INSTRUCTION_COLOR_DAY");
			distToManColor = c.getColor("NavComp.DIST_TO_MAN_COLOR_DAY");
			distToManBgColor = c.getColor("NavComp.DIST_TO_MAN_BG_COLOR_DAY");
			distToManStrokeColor = c.getColor("NavComp.DIST_TO_MAN_STROKE_COLOR_DAY");
			maneuverIconBgColor = c.getColor("NavComp.MANEUVER_ICON_BG_COLOR_DAY");
			maneuverIconStrokeColor = c.getColor("NavComp.MANEUVER_ICON_STROKE_COLOR_DAY");
			c.getColor("NavComp.SEPERATOR_COLOR_DAY");
			streetNameColor = c.getColor("NavComp.STREET_NAME_COLOR_DAY");
			streetNameBgColor = c.getColor("NavComp.STREET_NAME_BG_COLOR_DAY");
			streetNameFont = c.getFont("NavComp.STREET_NAME_DAY");
		} else {
			bgColor = c.getColor("SlideMap.NIGHT_BG_COLOR");
			roadSignColor = c.getColor("NavComp.ROAD_SIGN_COLOR_NIGHT");
			instructionColor = c.getColor("NavComp.INSTRUCTION_COLOR_NIGHT");
			distToManColor = c.getColor("NavComp.DIST_TO_MAN_COLOR_NIGHT");
			distToManBgColor = c.getColor("NavComp.DIST_TO_MAN_BG_COLOR_NIGHT");
			distToManStrokeColor = c.getColor("NavComp.DIST_TO_MAN_STROKE_COLOR_NIGHT");
			maneuverIconBgColor = c.getColor("NavComp.MANEUVER_ICON_BG_COLOR_NIGHT");
			maneuverIconStrokeColor = c.getColor("NavComp.MANEUVER_ICON_STROKE_COLOR_NIGHT");
			c.getColor("NavComp.SEPERATOR_COLOR_NIGHT");
			streetNameColor = c.getColor("NavComp.STREET_NAME_COLOR_NIGHT");
			streetNameBgColor = c.getColor("NavComp.STREET_NAME_BG_COLOR_NIGHT");
			streetNameFont = c.getFont("NavComp.STREET_NAME_NIGHT");
		}

		streetNameImage = null; // need to redraw this with proper background color and font
		
		if (route != null) {
			// 2048 is the 0x800 maneuver bit, which forces the icon to be recreated with the new
			// day or night type.
			updateManeuverIcon(route, 2048);
		}
	}

	public final void setSize(Size size) {
		Bounds b = getBounds();
		// Compared before super.setSize, while getBounds still holds the old size.
		if (size.getHeight() != b.getHeight() || size.getWidth() != b.getWidth()) {
			session.setIntervals(size.getWidth(), size.getHeight());
			streetNameImage = null; // need to redraw this with proper width
			// Width left for instruction text between the caps, e.g. 480 - 2*8 - 20 - 20 = 424.
			streetNameMaxWidth = size.getWidth() - 2 * roadSignSideMargin
											- leftIconWidth - rightIconWidth;

			repaint();
		}
		super.setSize(size);
	}

	public final void setHeight(int height) {
		// A height change alone leaves streetNameMaxWidth and the cached street name image as they
		// are, since that image's height comes from the font.
		if (getHeight() != height) {
			session.setIntervals(getWidth(), height);
			repaint();
		}
		super.setHeight(height);
	}

	public final void setWidth(int width) {
		if (getWidth() != width) {
			session.setIntervals(width, getHeight());
			streetNameImage = null; // need to redraw this with proper width
			streetNameMaxWidth = width - 2 * roadSignSideMargin
											- leftIconWidth - rightIconWidth;
			repaint();
		}
		super.setWidth(width);
	}

	public final void updateContent(RouteStyle route) {
		// Update GUI according to status code
		if (state != route.getLineStyle()) {
			// A changed status marks every part dirty, so the whole display is rebuilt for it
			// below.
			state = route.getLineStyle();
			route.setAllFlags(true);
		}

		// Each bit selects one part to rebuild: 0x1000 shield, 0x800 maneuver icon, 2 instruction,
		// 0x20 distance, 4 street name; parts whose bits are clear keep their cached values.
		int flags = route.getDirtyFlags();

		// Shield
		if ((flags & 0x1000) != 0) {
			shieldImage = route.getPaint();
		}

		// Maneuver Icon
		updateManeuverIcon(route, flags);

		// Instructions
		if ((flags & 2) != 0) {
			String instruction = route.getCaption();

			if (instruction == null || instruction.length() <= 0) {
				instruction = StringPool.getString(652);
			}
			int s = 0;
			if (shieldImage != null) {
				// Space reserved at the left of the sign for the shield plus a margin on each
				// side.
				s = shieldImage.getWidth() + shieldMargin * 2;
			}

			instructionBuffer.setText(instruction);
			TextFormatter.splitWithDefaults(instructionBuffer, instructionFont, 2, streetNameMaxWidth - s);
			// instructionX is the midpoint of the space right of the shield, e.g. left cap 10, s
			// 40, max width 200 gives 10 + 40 + 80 = 130.
			instructionX = leftIconWidth + s + (streetNameMaxWidth - s) / 2;
		}

		// Distance To Man
		if (route.visible) {
			// While route.visible is set, the distance shows "?" without units whatever the flags
			// say.
			setDistToManText("?", null);
		} else {
			if ((flags & 0x20) != 0) {
				int w = route.getWidth();
				// A negative width is shown as "?".
				if (w < 0) {
					setDistToManText("?", null);
				} else {
					setDistToManText(TextFormatter.formatDistance(AppSettings.isMetric(), w, (byte) 0, 
							(char) 0, false), TextFormatter.formatDistanceUnit(AppSettings.isMetric(), w, (byte) 1));
				}
			}
		}

		// Street name
		if ((flags & 4) != 0) {
			streetNameText = route.getTitle();

			if (streetNameText == null || streetNameText.trim().length() == 0) {
				streetNameText = StringPool.getString(652);
			}

			// The fallback string can itself be blank; then streetNameText becomes null and paint
			// draws no street name bar.
			if (streetNameText != null && streetNameText.trim().length() == 0) {
				streetNameText = null;
			}

			if (streetNameText != null) {
				// The text is truncated first and reordered afterwards; streetNameWidth is
				// measured on the reordered result that paint draws.
				String s = new String(truncateText(streetNameText, streetNameFont, getWidth() - (streetNameSideMargin << 1)));
				BidiReorderer bidiReorderer = ResourceConfig.getInstance().getBidiReorderer();
				if (bidiReorderer != null) {
					streetNameText = BidiReorderer.reorder(s);
				} else {
					streetNameText = s;
				}

				streetNameWidth = streetNameFont.stringWidth(streetNameText);
			}
		}

		// session.gsmIndex supplies the car angle; updateCarImage reloads only when it differs
		// from the last one.
		updateCarImage(session.gsmIndex);

		if (route.visible) {
			// Loaded lazily and dropped when the route is not visible, so paint draws the popup
			// only in the visible case.
			if (popupBackground == null) {
				popupBackground = ImageLoader.loadImage("/i/gui/general/popup_bg.png", false);
			}
		} else {
			popupBackground = null;
		}

		// With false, paint draws the popup before the road sign, so the sign and its text appear
		// on top.
		popupDrawnAfterText = false;
	}

	private void setDistToManText(String text, String units) {
		distToManText = BidiReorderer.reorder(text);
		distToManTextWidth = distToManFont.stringWidth(distToManText);

		distToManUnitsText = BidiReorderer.reorder(units);
		// Null units count as zero width, so the centering in paint uses only the number.
		if (distToManUnitsText != null) {
			distToManUnitsWidth = distToManUnitsFont.stringWidth(distToManUnitsText);
		} else {
			distToManUnitsWidth = 0;
		}
	}

	private static String truncateText(String text, BaseFont font, int maxWidth) {
		int textWidth = font.stringWidth(text);
		// Grows a prefix one character at a time until prefix plus "..." reaches maxWidth, then
		// keeps one character fewer. Example with 10 px characters, "..." 30 px, maxWidth 70 and
		// "ABCDEFGH": "ABC" gives 60 < 70, "ABCD" gives 70, so the result is "ABC..." at 60 px. A
		// maxWidth of zero or less returns the text unchanged.
		if (textWidth > maxWidth && maxWidth > 0) {
			String ellipsis = "...";
			int offset = 1;
			String subText = text.substring(0, offset);

			int ellipsisW = font.stringWidth(ellipsis);

			while (font.stringWidth(subText) + ellipsisW < maxWidth) {
				offset++;
				if (offset < text.length()) {
					subText = text.substring(0, offset);
				} else {
					break;
				}
			}
			// offset - 1 because the loop stops at the first prefix that no longer fits with the
			// ellipsis.
			text = text.substring(0, offset - 1) + ellipsis;
		}
		return text;
	}

	private void updateManeuverIcon(RouteStyle route, int flags) {
		if (0 != (flags & 0x800)
				&& null != route) {

			int maneuverId = route.getSegmentStart();
			// A segment start of -1 clears the icon, and paint then draws neither the icon nor its
			// frame.
			if (-1 != maneuverId) {
				maneuverIcon = app.createView(maneuverId, null,
						isDay ? maneuverIconDayType : maneuverIconNightType);

			} else {
				maneuverIcon = null;
			}
		}
	}

	public final void paint(Canvas2 canvas) {
		int clipX = canvas.getClipX();
		int clipY = canvas.getClipY();
		int clipW = canvas.getClipWidth();
		int clipH = canvas.getClipHeight();

		// Only states 0 and 3 draw anything; other states just restore the caller's clip below.
		switch (state) {
			case 0:
			case 3:
				// Layout top widgets
				boolean needClipUpdate = false;
				// The content starts below whichever is lower: the header, expansion and
				// notification heights, or the form height minus the carousel overlap (never
				// negative).
				int contentY = Math.max(container.getHeaderHeight(false) + container.setExpanded(false) + container.getNotificationHeight(),
					Math.max(0, container.getFormHeight() - carouselOverlap));
				final int newTopPadding = contentY + container.floatingMargins[0];

				// The session is shifted by the difference only, so its offset always includes the
				// current topPadding once; the road sign margins move with it.
				if (topPadding != newTopPadding) {
					session.shiftOffset(newTopPadding - topPadding);
					topPadding = newTopPadding;
					container.setBannerMargin(0, roadSignY + topPadding);
					container.setWidgetMargin(0, roadSignY + topPadding);
					needClipUpdate = true;
				}

				// Layout changed, so the clipping has to be updated
				if (needClipUpdate) {
					// The margins just changed, so the clip is widened to the whole component
					// before painting.
					canvas.setClip(getX(), getY(), getWidth(), getHeight());
				}
				
				// avoid unpainted screen space
				final int screenBgHeight = getHeight() - session.quality;
				if (screenBgHeight > 0) {
					canvas.setColor(bgColor);
					canvas.fillRect(0, getHeight() - screenBgHeight, getWidth(), screenBgHeight);
				}
				
				session.paint(canvas, 0, 0);

				// Sky
				if (skyVisible && skyImage != null) {
					final int skyImgOffset = session.queryFlags;
					final int skyImgW = skyImage.getWidth();
					// The sky follows whichever is lower, the scrolled widget edge or topPadding.
					final int skyY = -hiddenSkyOffset + Math.max(scrollOffset, topPadding);
					
					// The sky is tiled horizontally with wrap-around. Example: image 300 wide,
					// offset 100, component 320 wide: the first copy goes at -100 and covers
					// 0..200, and since 300 - 100 = 200 < 320 a second copy goes at 200.
					if (skyImgOffset < skyImgW) {
						canvas.drawImage(skyImage, 0 - skyImgOffset, skyY);
					}
					
					if (skyImgW - skyImgOffset < getWidth()) {
						canvas.drawImage(skyImage, skyImgW - skyImgOffset, skyY);
					}
				}

				// Car image
				if (session.cellIndex != -1 && session.wifiIndex != -1 && 
						session.cellIndex != -1 && session.wifiIndex != -1 &&
						carImage != null) {
					
					// The car is centered on the session's (cellIndex, wifiIndex) point.
					canvas.drawImage(
							carImage,
							session.cellIndex - carImage.getWidth() / 2, 
							session.wifiIndex - carImage.getHeight() / 2);
				}

				// Street Name
				if (streetNameText != null) {
					if (streetNameImage == null) {
						// Cached until setDayMode or a width change sets it to null, so the
						// gradient is built at most once per colour and width.
						streetNameImage = SkinRenderer.createGradient(getWidth(), streetNameFont.getHeight(), streetNameBgColor, 0, 0, 2);
					}

					final int d = canvas.getClipX();
					final int e = canvas.getClipY();
					final int f = canvas.getClipWidth();
					final int gg = canvas.getClipHeight();
									
					int x = (getWidth() - streetNameWidth) / 2;
					// The bar sits directly above the session.quality line.
					int y = session.quality - streetNameImage.getHeight();
					
					// Narrowing the clip makes the full-width gradient show only behind the text
					// plus streetNameBgPadding on each side; the saved clip is restored after the
					// text.
					canvas.clipRect(x - streetNameBgPadding, y, streetNameWidth + 2*streetNameBgPadding, streetNameImage.getHeight());
					canvas.drawImage(streetNameImage, x - streetNameBgPadding, y);
					canvas.setColor(streetNameColor);
					canvas.setFont(streetNameFont);
					canvas.drawString(streetNameText, x, y);
					
					canvas.setClip(d, e, f, gg);
				}

				if (popupBackground != null && !popupDrawnAfterText) {
					drawPopupBackground(canvas);
				}

				// ------------------------------------------------
				// -- Paint Road Sign ----------
				// ------------------------------------------------
				int d = canvas.getClipX();
				int e = canvas.getClipY();
				int f = canvas.getClipWidth();
				int g = canvas.getClipHeight();

				int x = roadSignSideMargin;
				
				// The sign starts at the lowest of its top margin, the scrolled widget edge and
				// topPadding.
				int y = Math.max(roadSignTopMargin, Math.max(scrollOffset, topPadding));
				canvas.translate(x, y);

				// One instruction run uses the single-line sign images (index 0); any other count
				// uses the taller set (index 1).
				int imageIndex = (instructionBuffer.runCount == 1) ? 0 : 1;
				BaseImage mid = roadSignMidImages[imageIndex];
				BaseImage left = roadSignLeftImages[imageIndex];
				BaseImage right = roadSignRightImages[imageIndex];

				int midImageWidth = mid.getWidth();
				int roadSignWidth = getWidth() - 2 * roadSignSideMargin;
				int roadSignHeight = mid.getHeight();

				canvas.setColor(roadSignColor);
				// The colour fill stays inside the image gaps so the cap and tile images frame it.
				canvas.fillRect(roadSignImageSideGap, roadSignImageTopGap,
						roadSignWidth - 2 * roadSignImageSideGap, roadSignHeight - (roadSignImageTopGap + roadSignImageBottomGap));

				canvas.drawImage(left, 0, 0);
				canvas.drawImage(right, roadSignWidth - rightIconWidth, 0);

				// Clipping between the caps stops the last mid tile from covering the right cap
				// when the width is not a multiple of the tile width.
				canvas.clipRect(leftIconWidth, 0, roadSignWidth - leftIconWidth - rightIconWidth, roadSignHeight);

				for (int i = leftIconWidth; i < roadSignWidth - rightIconWidth; i += midImageWidth) {
					canvas.drawImage(mid, i, 0);
				}

				if (shieldImage != null) {
					int ys = roadSignImageTopGap + shieldMargin;
					int xs = roadSignImageSideGap + shieldMargin;
					canvas.drawImage(shieldImage, xs, ys);
				}

				// draw next instructions
				canvas.setColor(instructionColor);
				instructionBuffer.rewind();
				// The first run starts at the configured top position for this sign size, and each
				// later run is one font height lower.
				int yi = instructionTopPositions[imageIndex];

				while (instructionBuffer.hasMore()) {
					instructionBuffer.drawNextRun(canvas, instructionFont, instructionX, yi, 1);
					yi += instructionFont.getHeight();
				}

				// The clip is restored, but the translation stays, so the icon and the distance
				// box below are still placed relative to the sign's origin.
				canvas.setClip(d, e, f, g);

				// --------------------------------------------------------------------
				// -- Paint Maneuver Icon ----------
				// --------------------------------------------------------------------
				final int iconHeight = defaultManeuverIcon.getHeight();
				final int iconWidth = defaultManeuverIcon.getWidth();
				// The icon's top is distToManOffsetFromBottom above the sign's bottom edge, so
				// part of it hangs below the sign.
				final int iconBorderCoord = roadSignHeight - distToManOffsetFromBottom;
				// The icon is centered horizontally on the sign.
				final int iconX = (roadSignWidth - iconWidth) / 2;
				final int iconY = iconBorderCoord;

				if (maneuverIcon != null) {
					canvas.setColor(maneuverIconStrokeColor);
					// The stroke colour fills the whole icon rectangle, and the background is
					// drawn inset by frameWidth, leaving a border of that width.
					canvas.fillRect(iconX, iconY, iconWidth, iconHeight);
					
					canvas.setColor(maneuverIconBgColor);
					canvas.fillRect(iconX + frameWidth, iconY + frameWidth, iconWidth - 2*frameWidth, iconHeight - 2*frameWidth);

					canvas.drawImage(maneuverIcon, iconX, iconY);
				}

				// --------------------------------------------------------------------
				// -- Paint Distance to maneuver ----------
				// --------------------------------------------------------------------
				final int distToManFullWidth = distToManWidth + (frameWidth << 1);
				final int distToManFullHeight = distToManFont.getHeight() + distToManPaddingTop + distToManPaddingBottom + (frameWidth << 1);
				// The distance box sits left of the icon, separated by distToManAndIconGap, with
				// its top level with the icon's top.
				final int distToManFullXPos = iconX - (distToManAndIconGap + distToManFullWidth);
				final int distToManFullYPos = iconBorderCoord;

				canvas.setColor(distToManStrokeColor);
				canvas.fillRect(distToManFullXPos, distToManFullYPos, distToManFullWidth, distToManFullHeight);
				canvas.setColor(distToManBgColor);
				canvas.fillRect(distToManFullXPos + frameWidth, distToManFullYPos + frameWidth,
						distToManFullWidth - 2*frameWidth, distToManFullHeight - 2*frameWidth);

				final int distToManYPos = distToManFullYPos + (frameWidth + distToManPaddingTop);
				// The clip limits the text to one font-height row inside the frame.
				canvas.setClip(distToManFullXPos + frameWidth, distToManYPos, distToManFullWidth - 2*frameWidth, distToManFont.getHeight());

				canvas.setColor(distToManColor);

				// Shifts the units down by the difference in baselines so both strings share one
				// baseline.
				int distToManUnitsYPos = distToManYPos + (distToManFont.getBaseline() - distToManUnitsFont.getBaseline());
				int distanceUnitsSpacing = (distToManUnitsText == null) ? 0 : distanceToManUnitsSpacing;

				// Centers number, spacing and units together, e.g. box 100, text 40, units 20,
				// spacing 4: x = box x + (100 - 64) / 2 = box x + 18.
				int distToManTextXPos = distToManFullXPos + (distToManFullWidth - (distToManTextWidth + distToManUnitsWidth + distanceUnitsSpacing)) / 2;
				BitmapFont distToManFontLocal = distToManFont;
				String distToManTextLocal = distToManText;
				int distToManTextWidthLocal = distToManTextWidth;
				BitmapFont distanceToManUnitsFontLocal = distToManUnitsFont;
				String distanceToManUnitsTextLocal = distToManUnitsText;
				int distanceToManUnitsWidthLocal = distToManUnitsWidth;
				
				// Right-to-left layouts draw the units first and the number to their right.
				if (rightToLeft) {
					if (distanceToManUnitsTextLocal != null) {
						canvas.setFont(distanceToManUnitsFontLocal);
						canvas.drawString(distanceToManUnitsTextLocal, distToManTextXPos, distToManUnitsYPos);
						distToManTextXPos += distanceToManUnitsWidthLocal;
						distToManTextXPos += distanceUnitsSpacing;
					}
					canvas.setFont(distToManFontLocal);
					canvas.drawString(distToManTextLocal, distToManTextXPos, distToManYPos);
					distToManTextXPos += distToManTextWidthLocal;
				} else {
					canvas.setFont(distToManFontLocal);
					canvas.drawString(distToManTextLocal, distToManTextXPos, distToManYPos);
					distToManTextXPos += distToManTextWidthLocal;

					if (distanceToManUnitsTextLocal != null) {
						distToManTextXPos += distanceUnitsSpacing;
						canvas.setFont(distanceToManUnitsFontLocal);
						canvas.drawString(distanceToManUnitsTextLocal, distToManTextXPos, distToManUnitsYPos);
						distToManTextXPos += distanceToManUnitsWidthLocal;
					}
				}

				// -----------------------------------------------------------------
				// -- Undo translation ----------
				// -----------------------------------------------------------------
				canvas.translate(-x, -y);
				canvas.setClip(d, e, f, g);

				// The popup goes over the sign and text only when popupDrawnAfterText is set.
				if (popupBackground != null && popupDrawnAfterText) {
					drawPopupBackground(canvas);
				}
				break;
			default:
				break;
		}

		// Puts back the clip the caller passed in, whatever the branches above changed.
		canvas.setClip(clipX, clipY, clipW, clipH);
	}

	private void updateCarImage(int prevAngle) {
		if (lastCarAngle != prevAngle) {
			carImagePath.setLength(0);
			carImagePath.append("/i/nav/car/");

			// Picks the first threshold that 90 - |angle| exceeds, or the last one if none do.
			// Example: angle 30 gives 60, which first exceeds 58 at index 1, producing
			// "/i/nav/car/68r.png" by day; angle 0 gives "90.png" with no side letter.
			int angle = 90 - Math.abs(prevAngle);
			int i = 0;
			for (int t = 0; t < carAngleThresholds.length; t++) {
				i = t;
				if (angle > carAngleThresholds[t]) {
					break;
				}
			}
			carImagePath.append(carAngleNames[i]);
			if (!isDay) {
				carImagePath.append('n');
			}

			if (i > 0) {
				carImagePath.append((prevAngle > 0) ? 'r' : 'l');
			}
			carImagePath.append(".png");

			lastCarAngle = prevAngle;

			// MIN_VALUE is the "no angle yet" marker; the path is built but no image loads for it.
			if (lastCarAngle != Integer.MIN_VALUE) {
				carImage = ImageLoader.loadImage(carImagePath.toString(), true);
			}
		}
	}

	private void drawPopupBackground(Canvas2 canvas) {
		// Tiles the popup image across the full width along the top edge.
		int seg = popupBackground.getWidth();
		for (int x = 0; x < getWidth(); x += seg) {
			canvas.drawImage(popupBackground, x, 0);
		}
	}

	public final void restoreContent() {
		// Undoes any widget-driven shift so the session offset contains only topPadding again.
		clearScrollOffset();
	}

	public final void setSize(int scrollOffset) {
		// Example: 50 with an overlap of 20 becomes 30; from 0 the session is shifted by 30.
		// Values below the overlap clamp to 0.
		scrollOffset -= carouselOverlap;
		if (scrollOffset < 0) {
			scrollOffset = 0;
		}
		if (this.scrollOffset != scrollOffset) {
			session.shiftOffset(scrollOffset - this.scrollOffset);
			this.scrollOffset = scrollOffset;
			repaint();
		}
	}

	public final void paintOverlay(Widget widget) {
		// Only anchor 0 widgets affect the offset; for them the scroll shift is removed.
		if (widget.resolveAnchor() == 0) {
			clearScrollOffset();
		}
	}

	public final void paintForeground(Widget widget) {
		if (widget.resolveAnchor() == 0) {
			// The new offset is the widget's bottom edge, and the session moves by the difference
			// from the previous offset.
			int scrollOffset = widget.getY() + widget.getHeight();
			if (this.scrollOffset != scrollOffset) {
				session.shiftOffset(scrollOffset - this.scrollOffset);
				this.scrollOffset = scrollOffset;
				repaint();
			}
		}
	}

	public final void paintBackground(Widget widget) {
	}

	protected final void paintBackground(Canvas2 canvas) {
	}

	public final void paintForeground(Canvas2 canvas) {
	}


	// distance to man color parameters
	private int distToManColor;
	private int distToManBgColor;
	private int distToManStrokeColor;
	private int streetNameBgColor;

	/**
	 * -1 until setDistToManText first measures the units.
	 */
	private int distToManUnitsWidth = -1;
	private static final int distanceToManUnitsSpacing;

	private MainApp app;
	private SessionController session;

	private int streetNameColor;
	private int maneuverIconStrokeColor;
	private int maneuverIconBgColor;

	private static final int STATE_GPS_IN_PROGRESS = -1;

	/**
	 * The last line style copied from the route; paint draws only for values 0 and 3.
	 */
	private byte state;

	private int streetNameWidth = -1;
	private BaseFont instructionFont;
	private BitmapFont distToManFont;
	private BitmapFont distToManUnitsFont;
	private int roadSignColor;
	private BaseFont streetNameFont;
	private int bgColor;

	private int instructionColor;
	private int distToManTextWidth = -1;
	/**
	 * Index 0 holds the single-run sign images, index 1 the two-run ones.
	 */
	private BaseImage[] roadSignLeftImages = new BaseImage[] {null, null};
	private BaseImage[] roadSignMidImages = new BaseImage[] {null, null};
	private BaseImage[] roadSignRightImages = new BaseImage[] {null, null};

	private BaseImage defaultManeuverIcon;
	private int instructionX = -1;

	// Width available for the instruction text on the road sign
	private int streetNameMaxWidth;

	private String distToManText = "";
	private String distToManUnitsText;
	private String streetNameText = "";

	/**
	 * Full-width gradient for the street name bar; null means paint rebuilds it.
	 */
	private BaseImage streetNameImage = null;
	private BaseImage shieldImage;
	private BaseImage maneuverIcon;

	private BaseImage skyImage;

	/**
	 * The angle the current car image was loaded for; MIN_VALUE means none.
	 */
	private int lastCarAngle = Integer.MIN_VALUE;

	private StringBuffer carImagePath = new StringBuffer();

	/**
	 * scrollOffset and topPadding are the amounts already applied to the session through
	 * shiftOffset; each update applies only the change.
	 */
	private int scrollOffset = 0;
	private int topPadding = 0;

	private BaseImage carImage;
	/**
	 * Parallel arrays: carAngleNames[i] is the file name used when 90 - |angle| exceeds
	 * carAngleThresholds[i] and no earlier threshold.
	 */
	private int[] carAngleNames = {90, 68, 48, 32, 13};
	private int[] carAngleThresholds = {79, 58, 40, 23, 0};

	private int leftIconWidth;
	private int rightIconWidth;

	private boolean rightToLeft = false;

	private BaseImage popupBackground;
	/**
	 * Decides whether paint draws the popup before the road sign or after it.
	 */
	private boolean popupDrawnAfterText = false;

	public boolean skyVisible = true;
	private boolean isDay = true;
	private AppScreen container;
	/**
	 * Sign height plus the hanging icon part, set once in the constructor and added to topPadding
	 * for the slot-0 margins.
	 */
	private int roadSignY;

	private TextRunCursor instructionBuffer = new TextRunCursor();

}
