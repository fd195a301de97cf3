/*
 * A text box that offers an inline completion from a Completer and, when the user presses the
 * forward direction key, types the rest of it out through an animation. Multi-line fields keep a
 * TextRunCursor layout: setText re-wraps the text and moves scrollOffset, and the direction keys
 * move the caret between wrapped runs. Focus starts a blink timer whose onTimer drives animate,
 * and puts soft-key commands on the owning MainMenu; focusLost and onDetach take them off again.
 * Input modes come from static prompt keys and values, so setPromptData has to run before any
 * field is built, since init indexes the prompt values.
 */
package app.textfield;

import app.config.SkinRenderer;
import app.core.BaseFont;
import app.core.BaseImage;
import app.core.Canvas2;
import app.core.Command2;
import app.core.Component;
import app.core.Scheduler;
import app.core.TextBox;
import app.core.anim.Animation;
import app.core.geom.Size;
import app.core.resource.Resource;
import app.core.config.ResourceConfig;
import app.core.text.BidiReorderer;
import app.font.BitmapFont;
import app.core2.KeyFilter;
import app.core2.TimerThread;
import app.core2.TimerToken;
import app.map.util.ImageLoader;
import app.net.HttpLink;
import app.map.util.StringPool;
import app.map.util.TextFormatter;
import app.map.util.TextRunCursor;
import app.map.util.TextUtil;
import app.screen.AppScreen;
import app.screen.MainMenu;
import app.screen.OptionsMenu;

public class AutoCompleteTextField extends TextBox implements KeyFilter {

	private static int blinkSpeed;
	private static int highlightColor;
	private static int opacity;

	private int priority;

	private static int unlimitedLength = Integer.MAX_VALUE;
	/**
	 * setText only truncates when maxLength is above zero and below the text length, so the
	 * default, zero or a negative value all leave text uncut there.
	 */
	private int maxLength = unlimitedLength;
	/**
	 * Key of the single numeric input mode that setConstraints installs; handleAction compares the
	 * current mode key against it.
	 */
	public static String numericMode = "123";

	/**
	 * These three flags record which commands sit on the MainMenu, so attachCommands and setLabel
	 * add each at most once and detachListeners removes only what was added.
	 */
	private boolean listenerAdded;
	private OptionsMenu optionsMenu;
	private boolean painted;
	private boolean hintAdded;

	private static boolean autoCompleteEnabled = false;
	private static boolean defaultRtl = false;

	static {
		// Read once when the class loads, so every field shares the blink interval, hint highlight
		// colour and hint opacity.
		ResourceConfig themeConfig = ResourceConfig.getInstance();
		blinkSpeed = themeConfig.getInt("TMTextField.BLINK_SPEED");
		highlightColor = themeConfig.getColor("TMTextField.TEXT_FIELD_HIGHTLIGHT_COLOR");
		opacity = themeConfig.getInt("TMTextField.TEXT_FIELD_OPACITY");
	}

	private Completer suggester = null;
	/**
	 * suggestion holds the bidi-reordered form for painting, rawSuggestion the logical-order text
	 * that is typed out, and completionText the target string while the completion animation runs.
	 */
	public String suggestion;
	private String rawSuggestion;
	private String completionText;
	private Animation animationController;
	/**
	 * -1 means no animation frame has been applied yet; animate only calls setText when the tween
	 * value differs from this.
	 */
	private int animPosition = -1;
	/**
	 * Zero means no pending edit; focusGained and onSelect set the current time, and animate
	 * resets it to zero after 2000 ms.
	 */
	private long lastEditTime = 0L;
	private BaseImage modeIcon;
	public TextRunCursor rightLabel;
	public BitmapFont hintFont;
	/**
	 * The key that accepts a suggestion: keyLeft for right-to-left, keyRight otherwise;
	 * handleKeyCode recomputes it from getInputMode on every key.
	 */
	private int mode = SkinRenderer.getInstance().isRightToLeft() ? AppScreen.keyLeft : AppScreen.keyRight;
	public int hintColor;
	public boolean needsLayout;
	public TextRunCursor layoutCursor;
	/**
	 * Holds the result of TextFormatter.splitWithDefaults; setText and drawCursor compare it with
	 * scrollOffset and row counts, so it works as a count of wrapped lines.
	 */
	private int textWidth = 0;
	/**
	 * Index of the first wrapped line shown in a multi-line field.
	 */
	public int scrollOffset = 0;
	public boolean suggestEnabled = true;
	private boolean overflowAllowed = false;
	private boolean suggestionListenerAdded = false;
	private boolean inHintMode;
	private static String[] promptKeys;
	private static String[] promptValues;
	private String displayText = "";

	public boolean dictionaryDisabled = false;
	private boolean suppressSuggest = false;

	private String label = null;
	private Command2 cursorListener = new CycleAction(this, "");
	private Command2 hintListener = new InsertAction(this, "");

	private String[] completionValues;
	/* Where the text and the input-mode icon sit: 2 left, 5 right (swapped for right-to-left) */
	private int textAnchor;
	/**
	 * Both anchors are set together in setKeysAndValues and are always opposite each other.
	 */
	private int iconAnchor;

	private TimerToken blinkTask;
	private Command2 changeListener = new ClearAction(this, StringPool.getString(623));
	private AppScreen focusLayer;
	private Command2 savedListener;

	/** The theme style of the field (the toolkit reads a component's style name here). */
	protected final String componentName() {
		return "TMTextField";
	}

	public AutoCompleteTextField() {
		init();
	}

	public AutoCompleteTextField(String text) {
		init();
		setText(text);
	}

	/**
	 * Does nothing when the text is unchanged. Otherwise it toggles the suggestion command as the
	 * text goes between empty and non-empty, re-lays out the text, then stores it cut to maxLength
	 * and clears suppressSuggest.
	 */
	public final void setText(String text) {
		String oldText = getText();
		if (oldText == null || !oldText.equals(text)) {
			if (autoCompleteEnabled) {
				if (text.equals("")) {
					removeSuggestionListener();
				} else if (getText().equals("")) {
					addSuggestionListener();
				}
			}
			if (isSingleLine()) {
				// Single-line fields only keep a display copy in visual order; no wrapping is
				// needed.
				displayText = BidiReorderer.reorder(text);
			} else {
				int caretPosition = getCaretPosition();
				// Measured on the old layout, before layoutCursor takes the new text, so comparing
				// with linesAfter shows whether the caret's line changed. After deleteBackward the
				// probe looks one character ahead instead of one behind.
				int linesBefore = lineIndexOf(suppressSuggest ? caretPosition + 1 : caretPosition - 1);
				layoutCursor.setText(text);
				Resource textFont = getStyle();
				// With overflow allowed the text may wrap to up to 1000 lines instead of the
				// visible row count.
				int lineHeight = overflowAllowed ? 1000 : getRowCount();
				int availableWidth = getWidth() - textFont.getPadding(3) - textFont.getPadding(1);
				textWidth = TextFormatter.splitWithDefaults(layoutCursor, textFont.getFont(), lineHeight, availableWidth);
				int linesAfter = lineIndexOf(caretPosition);

				if (textWidth > scrollOffset + getRowCount() && linesAfter > linesBefore
						&& (linesBefore == scrollOffset || linesBefore + 1 == scrollOffset + getRowCount())) {
					scrollOffset++;
				} else if ((linesBefore > linesAfter && linesBefore == scrollOffset)
						|| textWidth < scrollOffset + getRowCount()) {
					// Scrolls back up when the caret's line moved up from the top visible line, or
					// when the text no longer fills the view; the offset never goes below zero.
					if (scrollOffset > 0) {
						scrollOffset--;
					}
				}
			}
			// Example: maxLength 5 and "abcdefg" store "abcde".
			if (maxLength > 0 && maxLength < text.length()) {
				super.setText(text.substring(0, maxLength));
			} else {
				super.setText(text);
			}
			suppressSuggest = false;
		}
	}

	public final void setHint(String hintText) {
		// Uses the field's own theme style name for the hint font and colour.
		loadHint(hintText, "TMTextField");
	}

	/**
	 * The hint font and colour are read from the theme only the first time; later calls with
	 * another style name only change the text.
	 */
	public final void loadHint(String hintString, String styleName) {
		if (rightLabel == null) {
			rightLabel = new TextRunCursor();
		}
		rightLabel.setText(hintString);
		needsLayout = true;
		inHintMode = false;
		if (hintFont == null) {
			ResourceConfig themeConfig = ResourceConfig.getInstance();
			hintFont = (BitmapFont) themeConfig.getFont(styleName + ".hint");
			hintColor = themeConfig.getColor(styleName + ".hint");
		}
	}

	/**
	 * Entering hint mode drops the hint label and restyles the field with a faded copy of its
	 * current font and the highlight colour, caret at the start. Leaving it passes the field and
	 * its style name to HttpLink.loadSelection.
	 */
	public final void setHintMode(boolean enabled) {
		if (enabled) {
			inHintMode = true;
			rightLabel = null;
			// A field not yet styled from the theme has the toolkit's default font: the medium one.
			String fontDescriptor = getStyle().getFont() instanceof BitmapFont
					? ((BitmapFont) getStyle().getFont()).getDescriptor() : "size=medium,style=plain";

			// The opacity theme value is appended to the font descriptor, so the hint text is
			// drawn with reduced opacity.
			BitmapFont ft = BitmapFont.createFont(fontDescriptor + ",opacity=" + opacity);
			getStyle().setFgColor(highlightColor);

			getStyle().setFont(ft);
			setCaretPosition(0);
		} else {
			inHintMode = false;
			HttpLink.loadSelection("TMTextField", this);
		}
	}

	/** Also reached by setRowCount (the toolkit's other name for it). */
	public final void setRows(int rows) {
		// Only fields with more than one row get a layout cursor; single-row fields keep it null,
		// which is why lineIndexOf checks isSingleLine first.
		if (rows > 1 && layoutCursor == null) {
			layoutCursor = new TextRunCursor();
		}
		super.setRows(rows);
	}

	static String getLabel(AutoCompleteTextField field) {
		return field.label;
	}

	/**
	 * Existing text longer than the new limit is cut at once through setText.
	 */
	public final void setMaxLength(int max) {
		maxLength = max;
		String contents = getText();
		if (max > 0 && null != contents && contents.length() > max) {
			setText(contents.substring(0, max));
		}
	}

	/**
	 * Also turns suggestEnabled back on.
	 */
	public final void updateSuggestionSource(Completer completer) {
		suggestEnabled = true;
		suggester = completer;
	}

	/**
	 * Runs before any text is set. setKeysAndValues reads the first prompt value, so promptValues
	 * must already be non-empty here.
	 */
	private void init() {
		rightLabel = null;
		needsLayout = true;
		setOpaque(false);
		setCaretPosition(getText().length());
		setKeysAndValues(promptKeys, promptValues);
		setMultiTapTimeout(500);
		priority = 0;
	}

	/**
	 * A blink timer is only scheduled when none is linked, so attaching a focused field twice does
	 * not start a second one.
	 */
	protected final void onAttach() {
		super.onAttach();
		if (isEditable() && hasFocus() && (blinkTask == null || !blinkTask.isLinked())) {
			blinkTask = TimerThread.schedule(123, this, blinkSpeed);
		}
		focusLayer = (AppScreen) getScheduler();
	}

	public final void setVisible(boolean visible) {
		super.setVisible(visible);
	}

	/**
	 * When either of the low two constraint bits is set, the field switches to the single numeric
	 * mode and a shorter multi-tap timeout of 100 ms.
	 */
	public final void setConstraints(int inputMode) {
		super.setConstraints(inputMode);
		if ((getConstraints() & 3) != 0) {
			setKeysAndValues(new String[] { numericMode }, new String[] { "/i/gui/txt_area_im/input_mode_123.png" });
			setMultiTapTimeout(100);
		}
	}

	protected final Command2 getHoverListener(Command2 src, Command2 command2, Command2 command3) {
		if ((getConstraints() & 3) == 0) {
			return null;
		}
		return null;
	}

	protected final void setListeners(Command2 arg0, Command2 arg1, Command2 arg2, Command2 mutableListener) {
	}

	/**
	 * After a deletion suppressSuggest stays set until the next changing setText, so no new
	 * completion is offered for the shortened text.
	 */
	protected void updateSuggestions() {
		super.updateSuggestions();
		if (!suppressSuggest) {
			refreshSuggestion();
		}
	}

	/**
	 * Works only for single-row fields with a Completer. The lowercased text needs at least 2
	 * characters; a candidate equal to it, ignoring case, is dropped. Example: "lo" completing to
	 * "London" sets both suggestion fields, while "lo" completing to "LO" clears them.
	 */
	private void refreshSuggestion() {
		if (suggester != null && getRowCount() <= 1) {
			String prefix = getText().toLowerCase();
			String newSuggestion = null;
			if (prefix.length() >= 2) {
				String candidate = suggester.complete(prefix);
				if (prefix.equalsIgnoreCase(candidate)) {
					candidate = null;
				}
				newSuggestion = candidate;
			}
			if (newSuggestion != null) {
				if (newSuggestion != suggestion) {
					suggestion = BidiReorderer.reorder(newSuggestion);
					rawSuggestion = newSuggestion;
				}
			} else if (suggestion != null) {
				suggestion = null;
				rawSuggestion = null;
			}
		}
	}

	public final int getCursorIndex() {
		return lineIndexOf(getCaretPosition());
	}

	private int lineIndexOf(int caretPos) {

		if (!isSingleLine() && layoutCursor.runCount != 0) {
			int lineIdx = 0;
			layoutCursor.rewind();
			while (lineIdx < layoutCursor.runCount) {
				layoutCursor.skipRun();
				if (caretPos < layoutCursor.charOffset) {
					return lineIdx;
				}
				lineIdx++;
			}
			// caretPos points to end of string
			return lineIdx - 1;
		}
		return 0;
	}

	/**
	 * In multi-line fields the direction keys move the caret here instead of in the base class;
	 * other keys, and every key in single-row fields, go to the base unless the field is full.
	 */
	public final void handleKeyCode(int key) {
		if (inHintMode
				&& (key != AppScreen.keyLeft && key != AppScreen.keyRight && key != AppScreen.keyUp && key != AppScreen.keyDown)) {
			return;
		}
		// Any key ends the pending-edit window opened by focus or mode selection.
		lastEditTime = 0;

		int mod = getInputMode();
		mode = mod == 3 ? AppScreen.keyLeft : AppScreen.keyRight;
		// Accepting a suggestion clears it before the tween starts, so paint stops showing it
		// while the text is typed out.
		if (suggestion != null && key == mode) {
			// accept the suggestion and animate typing the rest of it
			completionText = rawSuggestion;
			suggestion = null;
			rawSuggestion = null;
			// The tween runs from the current length to the suggestion length. Meanwhile
			// animate sets growing prefixes and canChangeText refuses edits.
			animationController = Animation.create(getText().length(),
					completionText.length(), ResourceConfig.getInstance().getInt("AutoCompleteTime.anim"));
			animationController.start();
			invalidateLayout(true);
		} else {
			// Single-row fields and non-direction keys take this branch.
			if (getRowCount() <= 1
					|| (key != AppScreen.keyDown && key != AppScreen.keyUp
							&& key != AppScreen.keyRight && key != AppScreen.keyLeft)) {
				// keyToChar returning non-zero marks a character key; it is refused once the text
				// reaches maxLength, while other keys still pass.
				if (maxLength > 0 && getText().length() >= maxLength
						&& keyToChar(0, key, false) != 0) {
					return;
				}
				super.handleKeyCode(key);
			} else {
				if (!hasText()) {
					super.handleKeyCode(key);
					return;
				}
				int ll = getCursorIndex();
				int oldCaretPos = getCaretPosition();

				if (key == AppScreen.keyDown
						&& ll < layoutCursor.runCount - 1) {
					setCaretPosition(findNextPosition(ll, false));
					if (ll + 1 - scrollOffset >= getRowCount()) {
						scrollOffset++;
					}
					invalidateLayout(true);
				} else if (key == AppScreen.keyUp
						&& ll > 0) {
					setCaretPosition(findNextPosition(ll, true));
					if (ll == scrollOffset) {
						scrollOffset--;
					}
					invalidateLayout(true);
				} else if ((key == AppScreen.keyRight && mod == 3)
						|| (key == AppScreen.keyLeft && mod == 1)) {
					// caret moves back one character
					if (ll == scrollOffset && oldCaretPos == layoutCursor.findRunStart(oldCaretPos)) {
						// The caret is at the start of the top visible line. From position 0 it
						// wraps to the end and shows the last page; otherwise the view scrolls up
						// one line with it.
						if (oldCaretPos == 0) {
							setCaretPosition(getText().length());
							// Example: 5 runs in 3 rows put the view at offset 2.
							int endShift = layoutCursor.runCount - getRowCount();
							if (endShift > 0) {
								scrollOffset = endShift;
							}
						} else {
							scrollOffset--;
							setCaretPosition(oldCaretPos - 1);
						}
					} else {
						setCaretPosition(oldCaretPos - 1);
					}
					invalidateLayout(true);
				} else if ((key == AppScreen.keyRight && mod == 1)
						|| (key == AppScreen.keyLeft && mod == 3)) {
					// Moving forward from the end of the text wraps the caret to 0.
					boolean atEnd = oldCaretPos == getText().length();
					// scroll down
					if (ll + 1 - scrollOffset == getRowCount() && layoutCursor.runCount > getRowCount() && atEnd) {
						// When the last page is already shown the view returns to the top,
						// matching the caret wrap to 0.
						scrollOffset = scrollOffset + getRowCount() == layoutCursor.runCount ? 0 : scrollOffset + 1;
					}
					int offset = atEnd ? 0 : oldCaretPos + 1;
					setCaretPosition(offset);
					invalidateLayout(true);
				} else {
					// Up or down on the first or last line reaches the base class only when focus
					// would move to another component and overflow is allowed.
					if (key != AppScreen.keyDown
							|| getFocusDown() != this) {
						if (key != AppScreen.keyUp
								|| getFocusUp() != this) {

							if (overflowAllowed) {
								super.handleKeyCode(key);
							}
						}
					}
					return;
				}
			}
		}
	}

	/**
	 * In hint mode up and down are ignored, left and right only leave hint mode, and any other key
	 * also clears the hint text before being handled as input.
	 */
	public void handleAction(int key) {
		if (inHintMode) {
			if (key == AppScreen.keyUp
					|| key == AppScreen.keyDown) {
				return;
			}

			composing = false;

			setHintMode(false);

			if (key == AppScreen.keyLeft
					|| key == AppScreen.keyRight) {
				return;
			}
			setText("");
		}

		boolean oldCase = capsActive;
		if (getRowCount() > 1
				&& (key == AppScreen.keyRight || key == AppScreen.keyLeft)) {
			// left and right keys are handled by handleKeyCode in multi-line mode
		} else {
			super.handleAction(key);
		}
		// Suggestions are refreshed only when the field was not full or the key produced no
		// character, and only with caps active, numeric constraints or the numeric mode selected.
		if (getText().length() < maxLength
				|| keyToChar(0, key, false) == 0) {
			if (oldCase || (getConstraints() & 3) != 0 || getInputModeKey().equals(numericMode)) {
				updateSuggestions();
			}
		}
	}

	/**
	 * Picks the caret position on the line above or below whose pixel offset from the run start is
	 * nearest the caret's current offset. The loop is bounded by the target run's entry in runs,
	 * and the chosen offset is added to the value findRunEnd returns for that run.
	 */
	private int findNextPosition(int position, boolean backward) {
		int ch = getCaretPosition();
		int ll = layoutCursor.findRunStart(ch);
		int offset = 0;

		String text = getText();
		BaseFont f = getStyle().getFont();
		int visualOffset = f.substringWidth(text, ll, ch - ll);
		int width = 0;
		if (backward) {
			position--;
		} else {
			position++;
		}
		String txt = layoutCursor.getRunText(position);
		while ((offset + 1 < (layoutCursor.runs[position] & 0xfff)) && width < visualOffset) {
			// could do binary search here
			int prev = width;
			width = f.substringWidth(txt, 0, ++offset);
			// Example: target offset 10 px, widths 8 then 14; |10 - 8| is 2 and |10 - 14| is 4, so
			// the caret stays at the 8 px position.
			if (Math.abs(visualOffset - prev) < Math.abs(visualOffset - width)) {
				offset--;
				break;
			}
		}
		position = offset + layoutCursor.findRunEnd(position);
		return position;
	}


	/**
	 * Each tween value sets that many characters of completionText and moves the caret to the end.
	 * When the tween finishes the controller is dropped and a new suggestion is looked up. A
	 * pending edit older than 2000 ms is also closed here.
	 */
	public final boolean animate() {
		boolean ret = super.animate();

		if (animationController != null) {
			boolean finished = animationController.isFinished();
			if (completionText != null) {
				int animPos = animationController.getValue();
				if (animPos != animPosition) {
					animPosition = animPos;
					String title = completionText.substring(0, animPos);
					setText(title);
					setCaretPosition(getText().length());
					ret = true;
				}
			}

			if (finished) {
				animationController = null;
				animPosition = -1;
				refreshSuggestion();
			}
		}
		if (hasPendingEdit() && (System.currentTimeMillis() - lastEditTime) > 2000) {
			// cancel the pending edit
			lastEditTime = 0;
			ret = true;
		}
		return ret;
	}

	/**
	 * Focus starts the blink timer, puts changeListener in the screen title and looks up a
	 * suggestion for the current text.
	 */
	protected final void focusGained() {
		super.focusGained();
		if (autoCompleteEnabled && !getText().equals("")) {
			addSuggestionListener();
		}
		blinkTask = TimerThread.schedule(123, this,
				blinkSpeed);

		Scheduler s = getScheduler();
		if (s != null) {
			((AppScreen) s).setTitleCommand(changeListener);
		}
		refreshSuggestion();
		// Focus opens a pending-edit window that animate closes after 2000 ms.
		lastEditTime = System.currentTimeMillis();
	}

	/**
	 * The clear soft key: deletes the character before the caret, as the clear key does.
	 */
	final void onClear() {
		deleteBackward();
	}

	/**
	 * Drops the offered completion, as when a menu covers the field.
	 */
	public final void hideSuggestions() {
		suggestion = null;
		rawSuggestion = null;
		repaint();
	}

	public final void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * Needs the scheduler to be a MainMenu; with none attached nothing is added and the flags stay
	 * false, so a later call can still add them.
	 */
	public final void attachCommands() {
		MainMenu mainScreen = (MainMenu) getScheduler();
		if (mainScreen != null) {
			if (!listenerAdded) {
				mainScreen.addCommand(cursorListener, priority);
				listenerAdded = true;
			}
			if (this.optionsMenu != null && !painted) {
				mainScreen.optionsMenu.insertSubMenu(this.optionsMenu, priority);
				painted = true;
			}
		}
	}

	/**
	 * The label is stored only when a screen exists and the label is not null, and only on the
	 * first such call.
	 */
	public final void setLabel(String label) {
		if (!hintAdded) {
			MainMenu sScrn = (MainMenu) getScheduler();
			if (sScrn != null && label != null) {
				this.label = label;
				sScrn.addCommand(hintListener, priority);
				hintAdded = true;
			}
		}
	}

	/**
	 * While the options menu is open the commands stay on the screen, so the menu does not lose
	 * the field's items.
	 */
	protected final void focusLost() {
		super.focusLost();
		if (autoCompleteEnabled && !getText().equals("")) {
			removeSuggestionListener();
		}
		TimerThread.cancel(blinkTask);

		if (getScheduler() != null) {
			((AppScreen) getScheduler()).setTitleCommand((Command2) null);
		}

		lastEditTime = 0;
		if (!OptionsMenu.menuOpen) {
			detachListeners();
		}
	}

	protected final void onDetach() {
		super.onDetach();
		detachListeners();
		TimerThread.cancel(blinkTask);
		blinkTask = null;
	}

	/**
	 * Flags are reset only for commands actually removed, so with no screen attached they stay
	 * set.
	 */
	public final void detachListeners() {
		if (listenerAdded || painted || hintAdded) {
			MainMenu mainScreen = (MainMenu) getScheduler();

			if (mainScreen != null) {
				if (listenerAdded) {
					mainScreen.removeItem(cursorListener);
					listenerAdded = false;
				}

				if (painted) {
					mainScreen.removeOptionsItem(optionsMenu);
					painted = false;
				}
			}

			MainMenu sScrn = (MainMenu) getScheduler();

			if (sScrn != null && hintAdded) {
				sScrn.removeItem(hintListener);
				hintAdded = false;
			}
		}
	}

	public final void setPaintTarget(OptionsMenu container, int priority) {
		this.optionsMenu = container;
		this.priority = priority;
	}

	/**
	 * Each action is matched against promptKeys; an action with no match gets a null value.
	 * Example: actions {"abc"} with promptKeys {"123","abc"} take promptValues[1].
	 */
	public final void setSuggestionKeys(String[] actions) {
		// The values are set first: the base selects the first mode, and onSelect reads them.
		completionValues = new String[actions.length];
		for (int i = 0; i < actions.length; ++i) {
			String key = null;
			for (int j = 0; key == null && j < promptKeys.length; ++j) {
				if (actions[i].equals(promptKeys[j])) {
					key = promptValues[j];
				}
			}
			completionValues[i] = key;
		}
		super.setSuggestionKeys(actions);
	}

	/**
	 * The first value gives the starting mode icon, so suggestions must hold at least one entry.
	 */
	public final void setKeysAndValues(String[] prompts, String[] suggestions) {
		completionValues = suggestions;
		super.setSuggestionKeys(prompts);
		modeIcon = ImageLoader.loadImage(completionValues[0]);

		boolean rightToLeft = false;
		if (getInputMode() == 3) {
			rightToLeft = true;
		}
		textAnchor = rightToLeft ? 2 : 5;
		iconAnchor = rightToLeft ? 5 : 2;
	}

	/**
	 * Right-to-left becomes the default when leftToRight is false or TextUtil reports a
	 * right-to-left locale.
	 */
	public static void setPromptData(String[] keys, String[] values, boolean leftToRight) {
		promptKeys = keys;
		promptValues = values;
		defaultRtl = !leftToRight || TextUtil.isRightToLeft();
	}

	/**
	 * The mode icon follows the index of the selected key; a key not among the input modes leaves
	 * no icon.
	 */
	public final void onSelect(String selectedKey) {
		super.onSelect(selectedKey);
		lastEditTime = System.currentTimeMillis();
		String[] actions = getInputModeKeys();

		int i = 0;
		for (; i < actions.length; ++i) {
			if (selectedKey.equals(actions[i])) {
				modeIcon = ImageLoader.loadImage(completionValues[i], false);
				break;
			}
		}
		if (i == actions.length) {
			modeIcon = null;
		}
	}

	static int maxLengthOf(AutoCompleteTextField textField) {
		return textField.maxLength;
	}

	/**
	 * Returns no image while dictionaryDisabled is set, whatever mode is selected.
	 */
	public final BaseImage getCompletionSource() {
		if (dictionaryDisabled) {
			return null;
		}
		return modeIcon;
	}

	public final boolean hasPendingEdit() {
		return lastEditTime > 0;
	}

	/**
	 * While focused with text and no menu open, painting puts the suggestion command back whenever
	 * the screen's third item is something else.
	 */
	public final void paint(Canvas2 g) {
		if (autoCompleteEnabled) {
			if (focusLayer != null) {
				Command2 action = ((MainMenu) focusLayer).getThirdItem();
				if (action != changeListener
						&& !getText().equals("")
						&& hasFocus() && !OptionsMenu.menuOpen) {
					addSuggestionListener();
				}
			}
		}

		SkinRenderer.getInstance().paintAutoComplete(g, this);
		if (cursorVisible && hasFocus()) {
			SkinRenderer.getInstance().drawCursor(g, this);
		}
	}

	protected final void onLayout() {
	}

	protected final Size computeLayoutSize() {
		return SkinRenderer.getInstance().measureRenderer(this, false);
	}

	public final int getTextWidth() {
		return textWidth;
	}

	/**
	 * Example: scrollOffset 1, textWidth 5 and 3 rows give a scroll fraction of 1 / 2 = 0.5; the
	 * second value is the field height in font lines.
	 */
	protected final void drawCursor(Canvas2 g) {
		float lineLen = getStyle().getFont().getHeight();
		float percentLine = ((float) this.scrollOffset) / (textWidth - getRowCount());
		float yOffset = getHeight() / lineLen;

		SkinRenderer.getInstance().paintTextFieldScroll(g, this, percentLine,
				yOffset);
	}

	protected final boolean consumesKey(int keyCode) {
		return false;
	}

	/**
	 * Repaints only when animate reports a change and returns whether the field still has focus.
	 */
	public final boolean onTimer(int interval) {
		if (animate()) {
			repaint();
		}
		return hasFocus();
	}

	public final boolean isSingleLine() {
		return getRowCount() == 1;
	}

	/** The renderer's question: the field lays its text out by its own rule (isSingleLine). */
	public final boolean isSingleLineTextArea() {
		return isSingleLine();
	}

	/**
	 * In hint mode the key clears the hint instead of deleting. Otherwise the shown completion is
	 * dropped and suppressSuggest stops a new one until the next setText.
	 */
	protected final void deleteBackward() {
		if (inHintMode) {
			setHintMode(false);
			setText("");
			return;
		}
		super.deleteBackward();
		suppressSuggest = true;
		suggestion = null;
		rawSuggestion = null;
	}

	/**
	 * Saves the screen's third item and puts changeListener in its place. The saved item is also
	 * added to the options menu once, unless the menu already holds it.
	 */
	private void addSuggestionListener() {
		if (focusLayer != null && !OptionsMenu.menuOpen) {
			MainMenu screen = (MainMenu) focusLayer;
			savedListener = screen.getThirdItem();
			screen.setCommand(changeListener);
			if (!suggestionListenerAdded && !screen.optionsMenu.getItems().contains(savedListener)) {
				screen.addCommand(savedListener, 0);
				suggestionListenerAdded = true;
			}
		}
	}

	/**
	 * Puts the saved item back and removes it from the options menu only if addSuggestionListener
	 * added it.
	 */
	private void removeSuggestionListener() {
		if (focusLayer != null && !OptionsMenu.menuOpen) {
			((MainMenu) focusLayer).setCommand(savedListener);
			if (suggestionListenerAdded) {
				((MainMenu) focusLayer).removeItem(savedListener);
				suggestionListenerAdded = false;
			}
			savedListener = null;
		}
	}

	public static void setAutoCompleteEnabled(boolean autoCompleteEnabled) {
		AutoCompleteTextField.autoCompleteEnabled = autoCompleteEnabled;
	}

	/**
	 * Without a bidi reorderer the mode is always 1. Otherwise the first character whose direction
	 * is 3 or 1 decides; text with none, including empty text, falls back to 3 when defaultRtl is
	 * set and 1 otherwise.
	 */
	public final int getInputMode() {
		int inputMode;
		ResourceConfig themeConfig = ResourceConfig.getInstance();
		if (themeConfig.getBidiReorderer() != null) {
			String s = getText();
			if (s.length() > 0) {
				for (int i = 0; i < s.length(); ++i) {
					inputMode = BidiReorderer.getDirection(s.charAt(i));
					if (inputMode == 3 || inputMode == 1) {
						return inputMode;
					}
				}
			}
			inputMode = defaultRtl ? 3 : 1;
			return inputMode;
		}
		return 1;
	}

	public final String getDisplayText() {
		return displayText;
	}

	public final boolean hasText() {
		return getText().length() > 0;
	}

	/**
	 * Edits are refused while a completion tween runs, so only animate changes the text then.
	 */
	protected final boolean canChangeText() {
		if (animationController != null) {
			return false;
		}
		return super.canChangeText();
	}

	public final void allowOverflow(boolean allowOverflow) {
		// always enabled, the argument is ignored
		this.overflowAllowed = true;
	}

}
