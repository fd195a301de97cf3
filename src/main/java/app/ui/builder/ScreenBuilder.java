/*
 * Builds a component tree from tag events: parseTag turns each opening tag name and its attribute
 * table into a container, a content component, a style entry or an action-parameter set, and
 * endTag closes containers. Open containers sit on a stack whose bottom is the root, and every
 * non-container tag is attached to the innermost open container, so content and style tags must
 * arrive inside a cont tag. initialize must run before parsing to reset the tree state and fill
 * the action-name table used by buttons. dispose empties and drops the stack, after which
 * initialize is needed again. readScreen passes a stream and this builder to ScreenParser and
 * returns whatever root exists afterwards.
 */
package app.ui.builder;

import app.ui.component.ActionComponent;
import app.ui.component.BaseComponent;
import app.ui.component.ButtonComponent;
import app.ui.component.ComponentStyle;
import app.ui.component.ContainerComponent;
import app.ui.component.TextComponent;
import app.ui.component.TickerComponent;
import app.ui.component.ValueComponent;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;

public class ScreenBuilder {

    /**
     * The first container opened since initialize; later containers become its descendants and it
     * is what readScreen returns.
     */
    private ContainerComponent root = null;
    /**
     * Innermost open container; every new component is added here, so it must be non-null before
     * any non-container or style tag is parsed.
     */
    private ContainerComponent currentContainer = null;
    /**
     * Most recent component added; a following newScreenActionInfo tag attaches its parameters to
     * it.
     */
    private BaseComponent lastComponent = null;

    /**
     * Open containers, root at the bottom; endTag never pops the root, so the stack holds at least
     * one entry once a container exists.
     */
    private Stack containerStack = new Stack();
    /**
     * Maps action names to Byte codes; filled by initialize and read when a button's action
     * attribute is parsed.
     */
    private Hashtable actionMap = new Hashtable();

    /**
     * Dispatches on the tag name; an unrecognised name leaves newComp null, so nothing is added
     * and lastComponent is unchanged.
     */
    public void parseTag(String tagValue, Hashtable tagAttr) {
        ContainerComponent container = null;
        BaseComponent newComp = null;
        boolean isContainer = false;
        if (tagValue.equals("cont")) {
            container = (ContainerComponent) applyCommonAttributes(tagAttr, new ContainerComponent());

            // Layout names map to orientation codes: xbox gives 3, ybox gives 2, border gives 4;
            // any other value leaves orientation as ContainerComponent sets it.
            String contLayout = (String) tagAttr.get("layout");
            if (contLayout != null) {
                if (contLayout.equals("xbox")) {
                    container.orientation = 3;
                } else if (contLayout.equals("ybox")) {
                    container.orientation = 2;
                } else if (contLayout.equals("border")) {
                    container.orientation = 4;
                }
            } else {
                // A missing layout attribute defaults to the same code as ybox.
                container.orientation = 2;
            }
            newComp = container;
            isContainer = true;
        } else if (tagValue.equals("newScreenActionInfo")) {
            // Ignored unless the previous tag produced an ActionComponent; a container or other
            // component in between means the parameters are dropped.
            if ((lastComponent != null) && (lastComponent instanceof ActionComponent)) {
                ActionComponent currButton = (ActionComponent) lastComponent;
                Object key = null;
                Object val = null;
                // Each such tag replaces the params table, so a second newScreenActionInfo for the
                // same button discards the first set.
                currButton.params = new Hashtable();
                int size = tagAttr.size();
                Enumeration keys = tagAttr.keys();
                // Walks the enumeration exactly size times, copying every attribute of this tag as
                // a parameter.
                for (int i = 0; i < size; i++) {

                    key = keys.nextElement();
                    val = tagAttr.get(key);
                    currButton.params.put(key, val);
                }

            }
        } else if (tagValue.equals("style")) {
            String tempStr = null;
            ComponentStyle style = new ComponentStyle();
            // The styleIdStr value is the key the style is stored under in the container; without
            // it the parsed style is discarded below.
            style.fontFace = (String) tagAttr.get("styleIdStr");
            // Color attributes are parsed in base 16, so "FF0000" gives 16711680, while the margin
            // and padding attributes below are parsed as decimal; a malformed value throws
            // NumberFormatException.
            if ((tempStr = (String) tagAttr.get("bgColor")) != null) {
                style.height = Integer.parseInt(tempStr, 16);
            }
            if ((tempStr = (String) tagAttr.get("fgColor")) != null) {
                style.width = Integer.parseInt(tempStr, 16);
            }
            if ((tempStr = (String) tagAttr.get("bgSelectionColor")) != null) {
                style.marginLeft = Integer.parseInt(tempStr, 16);
            }
            if ((tempStr = (String) tagAttr.get("fgSelectionColor")) != null) {
                style.marginRight = Integer.parseInt(tempStr, 16);
            }
            if ((tempStr = (String) tagAttr.get("marginTop")) != null) {
                style.marginTop = Integer.parseInt(tempStr);
            }
            if ((tempStr = (String) tagAttr.get("marginBottom")) != null) {
                style.marginBottom = Integer.parseInt(tempStr);
            }
            if ((tempStr = (String) tagAttr.get("marginLeft")) != null) {
                style.paddingLeft = Integer.parseInt(tempStr);
            }
            if ((tempStr = (String) tagAttr.get("marginRight")) != null) {
                style.paddingRight = Integer.parseInt(tempStr);
            }
            if ((tempStr = (String) tagAttr.get("paddingTop")) != null) {
                style.paddingTop = Integer.parseInt(tempStr);
            }
            if ((tempStr = (String) tagAttr.get("paddingBottom")) != null) {
                style.paddingBottom = Integer.parseInt(tempStr);
            }
            if ((tempStr = (String) tagAttr.get("paddingLeft")) != null) {
                style.borderWidth = Integer.parseInt(tempStr);
            }
            if ((tempStr = (String) tagAttr.get("paddingRight")) != null) {
                style.zIndex = Integer.parseInt(tempStr);
            }
            if ((tempStr = (String) tagAttr.get("transparency")) != null) {
                Byte.parseByte(tempStr);
            }
            if ((tempStr = (String) tagAttr.get("width")) != null) {
                Integer.parseInt(tempStr);
            }
            if ((tempStr = (String) tagAttr.get("height")) != null) {
                Integer.parseInt(tempStr);
            }
            if ((tempStr = (String) tagAttr.get("font")) != null) {
                style.imageUrl = tempStr;
            }
            // Styles are registered on the innermost open container, creating its table on first
            // use; a repeated style id replaces the earlier entry.
            if ((style != null) && (style.fontFace != null) && (!style.fontFace.equals(""))) {
                if (currentContainer.styles == null) {
                    currentContainer.styles = new Hashtable();
                }
                currentContainer.styles.put(style.fontFace, style);
            }



        } else {
            if (tagValue.equals("image")) {
                ValueComponent imgNew = new ValueComponent();
                String imageType = (String) tagAttr.get("imgSrc");
                if (imageType != null) {
                    // Source names map through parseSourceType, e.g. "file" gives 2 and an unknown
                    // name gives 3.
                    imgNew.value = parseSourceType(imageType);
                }
                imageType = (String) tagAttr.get("imgPath");
                if (imageType != null) {
                    imgNew.valueText = imageType;
                }
                imgNew.type = 4;
                newComp = imgNew;
            } else if (tagValue.equals("label")) {
                TickerComponent textNew = new TickerComponent();
                String textAttr = (String) tagAttr.get("imgSrc");
                if (textAttr != null) {
                    textNew.speed = parseSourceType(textAttr);
                }
                textAttr = (String) tagAttr.get("imgPath");
                if (textAttr != null) {
                    textNew.label2 = textAttr;
                }
                // Attribute keys for labels and buttons come from constants on the component
                // classes rather than literals.
                textAttr = (String) tagAttr.get(TickerComponent.TEXT_KEY);
                if (textAttr != null) {
                    textNew.text = textAttr;
                }
                textAttr = (String) tagAttr.get(TickerComponent.TICKER_KEY);
                if (textAttr != null) {
                    textNew.scrolling = textAttr.equals("true");
                }
                textNew.type = 6;
                newComp = textNew;
            } else if (tagValue.equals("text")) {
                TextComponent textNew = new TextComponent();
                String textAttr = (String) tagAttr.get("txt");
                if (textAttr != null) {
                    textNew.text = textAttr;
                }
                textAttr = (String) tagAttr.get("delim");
                if (textAttr != null) {
                    textNew.hint2 = textAttr;
                }
                textAttr = (String) tagAttr.get("maxLines");
                if (textAttr != null) {
                    // Parsed as a byte, so a value outside -128..127, such as "200", throws
                    // NumberFormatException.
                    textNew.align = Byte.parseByte(textAttr);
                }
                textNew.type = 5;
                newComp = textNew;
            } else if (tagValue.equals("button")) {
                ActionComponent buttNew = new ActionComponent();
                String buttonType = (String) tagAttr.get("imgSrc");
                if (buttonType != null) {
                    buttNew.mode = parseSourceType(buttonType);
                }
                buttonType = (String) tagAttr.get("imgPath");
                if (buttonType != null) {
                    buttNew.text = buttonType;
                }
                buttonType = (String) tagAttr.get(ActionComponent.TEXT_KEY);
                if (buttonType != null) {
                    buttNew.title = buttonType;
                }
                buttonType = (String) tagAttr.get(ActionComponent.ACTION_KEY);
                if (buttonType != null) {
                    // Unknown action names, or any name if initialize has not filled the map, give
                    // action code 0.
                    Byte val = (Byte) actionMap.get(buttonType);
                    buttNew.actionType = (val == null ? 0 : val.byteValue());
                }
                buttonType = (String) tagAttr.get(ActionComponent.ACTION_PARAMS_KEY);
                if (buttonType != null) {
                    buttNew.url = buttonType;
                }
                buttonType = (String) tagAttr.get(ActionComponent.IS_MENU_ITEM_KEY);
                if (buttonType != null) {
                    buttNew.enabled = (buttonType.equals("true"));
                }
                buttonType = (String) tagAttr.get(ActionComponent.IS_CENTER_ITEM_KEY);
                if (buttonType != null) {
                    buttNew.visible = (buttonType.equals("true"));
                }
                buttNew.type = 3;
                newComp = buttNew;
            } else if (tagValue.equals("predef")) {
                BaseComponent predefNew = new BaseComponent();
                predefNew.type = 7;
                String predefType = (String) tagAttr.get("subType");
                // Only weather (1) and staticMap (2) set componentId; any other or missing subType
                // leaves it as BaseComponent sets it.
                if (predefType != null) {
                    if (predefType.equals("weather")) {
                        predefNew.componentId = 1;
                    } else if (predefType.equals("staticMap")) {
                        predefNew.componentId = 2;
                    }
                }
                newComp = predefNew;
                newComp.type = 7;
            } else if (tagValue.equals("textedit")) {
                ButtonComponent textNew = new ButtonComponent();
                String textAttr = (String) tagAttr.get("bindKey");
                if (textAttr != null) {
                    textNew.title = textAttr;
                }
                textAttr = (String) tagAttr.get("defaultText");
                if (textAttr != null) {
                    textNew.subtitle = textAttr;
                }
                textNew.type = 8;
                newComp = textNew;
            }
            // every non-container component gets the shared attributes here
            if (newComp != null) {
                // Shared attributes are applied after the type-specific ones; containers get them
                // before their layout is read.
                newComp = applyCommonAttributes(tagAttr, newComp);
            }
        }

        if (newComp != null) {
            if (isContainer) {
                containerStack.push(container);
                // The first container becomes the root instead of being added as a child, so a
                // second top-level container is added to whichever container is still open.
                if (root == null) {
                    root = container;
                } else {
                    currentContainer.addChild(newComp);
                }
                // The new container becomes the target for following tags until its matching
                // endTag.
                currentContainer = container;
                lastComponent = container;
            } else {
                // Requires an open container; a content tag before any cont tag throws
                // NullPointerException here.
                currentContainer.addChild(newComp);
                lastComponent = newComp;
            }
        }
    }

    public void endTag(String tagValue) {
        if (tagValue.equals("cont")) {
            // Closing the last remaining container is ignored so the root stays current; e.g. with
            // stack [root, A, B], closing B leaves [root, A] and makes A current.
            if (containerStack.size() > 1) {
                containerStack.pop();
                // Pops the parent and pushes it back to read the new top without removing it.
                currentContainer = (ContainerComponent) containerStack.pop();
                containerStack.push(currentContainer);
            }
        }
    }

    /**
     * Resets the tree so a fresh parse starts with no root; the stack is recreated only if dispose
     * set it to null.
     */
    public void initialize() {
        try {
            this.root = null;
            this.currentContainer = null;
            this.lastComponent = null;
            if (this.containerStack == null) {
                this.containerStack = new Stack();
            }

            //init action map
            int aLength = ActionComponent.ACTION_NAMES.length;
            int vLength = ActionComponent.ACTION_CODES.length;
            // Names and codes are paired by index, so a length mismatch would give names wrong
            // codes; it is thrown as an error instead.
            if (aLength != vLength) {
                throw new Exception("Fatal error found in ComponentButtonNode. Action and ActionVals arrays mismatch!!!");
            }
            new Hashtable(vLength);
            // Existing entries are overwritten with the same keys, so calling initialize again
            // does not grow the map.
            for (int i = 0; i < vLength; i++) {
                actionMap.put(ActionComponent.ACTION_NAMES[i], new Byte(ActionComponent.ACTION_CODES[i]));
            }

        } catch (Throwable t) {
            // Rethrows any failure unchanged, including checked exceptions, without declaring
            // them.
            throw sneakyThrow(t);
        }

    }

    public void dispose() {
        while (!containerStack.empty()) {
            containerStack.pop();
        }
        // After this, parseTag throws on the next container push until initialize creates a new
        // stack.
        this.containerStack = null;
    }

    /**
     * Sets the attributes every component shares and returns the same object it was given.
     */
    private static BaseComponent applyCommonAttributes(Hashtable attributes, BaseComponent comp) {
        String attr = null;

        comp.label = (String) attributes.get("id");
        comp.hint = (String) attributes.get("constraints");
        // center gives weight 101, right gives 102 and any other present value gives 100; with no
        // align attribute, weight is left unchanged.
        if ((attr = (String) attributes.get("align")) != null) {
            if (attr.equals("center")) {
                comp.weight = 101;
            } else if (attr.equals("right")) {
                comp.weight = 102;
            } else {
                comp.weight = 100;
            }
        }
        comp.style = (String) attributes.get("dependsOnValue");
        comp.name = (String) attributes.get("dependsOnCustomization");
        comp.tooltip = (String) attributes.get("styleId");

        // Only the exact string "true" sets focusable; absence or any other value clears it.
        if (((attr = (String) attributes.get("isHeader")) != null) && (attr.equals("true"))) {
            comp.focusable = true;
        } else {
            comp.focusable = false;
        }

        // Defaults to true: only an isFocusable value present and not equal to "true" clears
        // menuItem.
        if (((attr = (String) attributes.get("isFocusable")) != null) && (!attr.equals("true"))) {
            comp.menuItem = false;
        } else {
            comp.menuItem = true;
        }

        if (((attr = (String) attributes.get("focusfirst")) != null) && (attr.equals("true"))) {
            comp.centerItem = true;
        } else {
            comp.centerItem = false;
        }


        return comp;
    }

    /**
     * Maps a source name to a code: bin 1, file 2, location 4, advertise 5; callers check for null
     * before calling.
     */
    private static int parseSourceType(String sourceString) {
        if (sourceString.equals("bin")) {
            return 1;
        } else if (sourceString.equals("file")) {
            return 2;
        } else if (sourceString.equals("location")) {
            return 4;
        } else if (sourceString.equals("advertise")) {
            return 5;
        } else {
            // Any unrecognised name falls back to 3.
            return 3;
        }
    }

       public ContainerComponent readScreen(DataInputStream dis) {
        try {
            if (dis != null) {
                
                    // Skipped when the stream is null, so the root from any earlier parse, or null
                    // after initialize, is returned.
                    ScreenParser.parse(this,dis);
                
            }

        } catch (Exception e) {
            System.out.println(e.toString());
        }
        return root;
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates unwrapped;
        // the RuntimeException return type lets callers write throw at the call site.
        throw (T) thrown;
    }
}
