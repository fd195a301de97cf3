/*
 * Turns a tree of band descriptions (a ContainerComponent whose children are BaseComponent items)
 * into toolkit components for a details screen. buildComponent starts a recursive buildContainer
 * pass. For each child, the conditions and the feature settings decide whether it is built at all,
 * and then its type code picks a creation helper. Throughout, a value of the form "@key" is looked
 * up in the caller's table. The BuilderListener receives menu commands, named images and fields,
 * screen-level containers and the first focus root. With canReuse, the built containers and image
 * components are stored in each description's tag, so a later pass reuses them instead of creating
 * new ones.
 */
package inca.app.gui.screens.details;

import app.screen.AppScreen;
import app.screen.MenuLayout;
import app.font.BitmapFont;
import app.textfield.AnimatedItem;
import app.textfield.AutoCompleteTextField;
import app.textfield.TextArea;
import app.core.BaseImage;
import app.core.Border;
import app.core.Command2;
import app.core.Component;
import app.core.ComponentContainer;
import app.core.Display2;
import app.core.ImageComponent;
import app.core.WrapperPanel;
import app.core.event.CommandListener2;
import app.core.geom.Size;
import app.core.layout.BorderLayout;
import app.core.layout.FlowLayout;
import app.core.layout.GridLayout;
import app.core.layout.LayoutManager;
import app.core.resource.Alignment;
import app.core.resource.Resource;
import app.core.config.ResourceConfig;
import inca.app.resource.CustomizationLoader;
import inca.app.resource.ResourceManager;
import app.ui.component.ActionComponent;
import app.ui.component.BaseComponent;
import app.ui.component.ButtonComponent;
import app.ui.component.ComponentStyle;
import app.ui.component.ContainerComponent;
import app.ui.component.TextComponent;
import app.ui.component.TickerComponent;
import app.ui.component.ValueComponent;
import app.place.Place;
import app.map.util.HyphenCache;
import app.map.util.ImageLoader;
import app.map.util.LineBreaker;
import app.net.HttpLink;

import java.util.Enumeration;
import java.util.Hashtable;

import widgets.WeatherComponent;

public final class ComponentBuilder {

    /**
     * Instance state shared by every build on this builder, so setRootComponent reaches the
     * listener at most once per ComponentBuilder, even across several buildComponent calls.
     */
    private boolean rootAdded = false;

    private static boolean matchesParam(String param, Hashtable table) {
        String value;
        int idx;
        // A condition with nothing before "=" can never match.
        if ((idx = param.indexOf("=")) == 0) {
            return false;
        }
        // A condition that ends with "=" has no value to compare against and never matches.
        if (idx == (param.length() - 1)) {
            return false;
        }
        // If the key is missing from the table, the result is a non-match rather than a comparison
        // against null.
        if ((value = (String) table.get(param.substring(0, idx))) == null) {
            return false;
        }
        String tmpVal;
        if ((tmpVal = param.substring(idx + 1)).startsWith("@")) {
            // An "@other" reference whose key is absent from the table also counts as a non-match.
            if ((tmpVal = (String) table.get(tmpVal.substring(1))) == null) {
                return false;
            }
        }
        if (tmpVal.equals(value)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true if the item has to be skipped according to its conditions.
     */
    private boolean evaluateConditions(String string, Hashtable table) {
        // With no conditions or no table to test them against, nothing is skipped.
        if ((table == null) || (string == null)) {
            return false;
        }
        // Conditions are separated by "," and combined as AND by default. When any "|" is present,
        // the whole string is instead split on "|" and combined as OR.
        boolean isAnd = true,
                result = false;
        String delim = ",";
        if (string.indexOf("|") >= 0) {
            isAnd = false;
            delim = "|";
        }
        LineBreaker breaker = new LineBreaker(string, delim);
        String tmp;
        while (breaker.hasNextBreak()) {
            // result is reset for each token, so only the token just read decides the early return
            // below and the final return value.
            result = false;
            tmp = breaker.next();
            char sign = 0;
            // For the "@key=value" form, the answer is returned at once, whatever the AND/OR mode:
            // the item is skipped when the comparison fails.
            if (tmp.indexOf("@") == 0) {
                if (tmp.indexOf("=") > 0) {
                    return !matchesParam(tmp.substring(1), table);
                }
                sign = '@';
            } else if (tmp.indexOf("!") == 0) {
                sign = '!';
                if (tmp.indexOf("=") > 0) {
                    // For the "!...=value" form, the first two characters are dropped before
                    // matching, and the item is skipped when the comparison succeeds. This also
                    // returns at once.
                    return matchesParam(tmp.substring(2), table);
                }
                tmp = tmp.substring(1);
            }
            // A bare "@key" asks for a non-empty value, so the item is skipped (result true) when
            // the key is missing or maps to "".
            if (sign == '@') {
                if (((tmp = (String) table.get(tmp.substring(1))) == null) || tmp.equals("")) {
                    result = true;
                }
            } else if (sign == '!') {
                if (tmp.indexOf("@") == 0) {
                    tmp = (String) table.get(tmp.substring(1));
                    if (!((tmp == null) || tmp.equals(""))) {
                        result = true;
                    }
                }
            }
            // In AND mode, the first token that demands a skip decides the outcome. In OR mode,
            // the first token that does not demand one keeps the item. Example: with a="x" and b
            // missing, "@a,@b" is skipped because of the second token, while "@a|@b" is kept
            // because of the first.
            if ((isAnd && result) || (!isAnd && !result)) {
                return result;
            }
        }
        return result;
    }

    /**
     * Public entry point for building a whole band as the root. Styles are collected from this
     * band and passed down to nested bands.
     */
    public final ComponentContainer buildComponent(ContainerComponent band, Hashtable table, BuilderListener listener, boolean canReuse) {
        return buildContainer(band, table, listener, true, null, canReuse);
    }

    /**
     * Builds the component tree of the band, reusing the components already stored in its tags.
     */
    private ComponentContainer buildContainer(ContainerComponent band, Hashtable table, BuilderListener listener, boolean isRoot, Hashtable styles, boolean canReuse) {
        // A null band yields null, and a parent drops a null child container.
        if (band == null) {
            return null;
        }
        Component tmpComp = null;
        // A band that already carries a built container from an earlier reusing pass is rebuilt
        // without re-adding children or resetting focus (see the reuseFocus check below).
        boolean isFlowLayout = false,
                reuseFocus = band.tag != null;
        Hashtable styleTable = null;
        if (isRoot) {
            int count;
            // Only the root band turns its style map into Resource objects. Each style becomes a
            // copy of a base resource from ResourceConfig, with the style's explicit values
            // written over it.
            if ((band.styles != null) && ((count = band.styles.size()) > 0)) {
                styleTable = new Hashtable(count);
                Resource tmpRes, toCache;
                Enumeration keys = band.styles.keys();
                ComponentStyle tmpStyle;
                for (int x = 0; x < count; x++) {
                    tmpRes = null;
                    Object id = keys.nextElement();
                    tmpStyle = (ComponentStyle) band.styles.get(id);
                    tmpRes = ResourceConfig.getInstance().getResource("");
                    toCache = new Resource(tmpRes);
                    // Integer.MIN_VALUE marks an unset style field; unset fields keep the resource
                    // defaults. A style holds no fixed width or height (the toolkit's Resource has
                    // none), so the template's sizes are left to the layout.
                    toCache.setMargins(tmpStyle.marginTop == Integer.MIN_VALUE ? toCache.getDefaultMargin(0) : tmpStyle.marginTop,
                            tmpStyle.marginBottom == Integer.MIN_VALUE ? toCache.getDefaultMargin(2) : tmpStyle.marginBottom,
                            tmpStyle.paddingLeft == Integer.MIN_VALUE ? toCache.getDefaultMargin(1) : tmpStyle.paddingLeft,
                            tmpStyle.paddingRight == Integer.MIN_VALUE ? toCache.getDefaultMargin(3) : tmpStyle.paddingRight);
                    toCache.setPaddings(tmpStyle.paddingTop == Integer.MIN_VALUE ? toCache.getDefaultPadding(0) : tmpStyle.paddingTop,
                            tmpStyle.paddingBottom == Integer.MIN_VALUE ? toCache.getDefaultPadding(2) : tmpStyle.paddingBottom,
                            tmpStyle.borderWidth == Integer.MIN_VALUE ? toCache.getDefaultPadding(1) : tmpStyle.borderWidth,
                            tmpStyle.zIndex == Integer.MIN_VALUE ? toCache.getDefaultPadding(3) : tmpStyle.zIndex);
                    Alignment tmpBorder = toCache.getBorder();
                    if (tmpBorder != null) {
                        toCache.setBorder(tmpBorder);
                    }
                    // The style's image URL is used as a bitmap font source. It replaces the font
                    // only when BitmapFont.createFont returns one.
                    if (tmpStyle.imageUrl != null) {
                        BitmapFont tmpFont;
                        if ((tmpFont = BitmapFont.createFont(tmpStyle.imageUrl)) != null) {
                            toCache.setFont(tmpFont);
                        }
                    }
                    styleTable.put(id, toCache);
                }
            }
        } else {
            // Nested bands share the root's style table instead of building their own.
            styleTable = styles;
        }
        LayoutManager tmpLayout = null;
        // Orientation codes map to layouts: 1 border, 2 two-column grid, 3 one-column grid, 4
        // flow. Any other code produces no container, and the parent then skips this band.
        switch (band.orientation) {
            case 1:
                tmpLayout = new BorderLayout();
                break;
            case 2:
                tmpLayout = new GridLayout(2);
                break;
            case 3:
                tmpLayout = new GridLayout(1);
                break;
            case 4:
                tmpLayout = new FlowLayout();
                break;
        }
        isFlowLayout = tmpLayout instanceof FlowLayout;
        if (tmpLayout == null) {
            return null;
        }
        ComponentContainer cont;
        // When canReuse is set, the new container is kept in the band's tag, so the next pass
        // returns this same instance.
        if (band.tag == null) {
            cont = new ComponentContainer(tmpLayout);
            if (canReuse) {
                band.tag = cont;
            }
        } else {
            cont = (ComponentContainer) band.tag;
        }
        String name;
        // The band's tooltip names a style: it is applied to the container through
        // HttpLink.loadSelection and checked against ResourceConfig.
        if ((name = band.tooltip) != null) {
            Resource res = ResourceConfig.getInstance().getResource(name);
            HttpLink.loadSelection(name, cont);
            if ((res != null) && (styleTable != null)) {
                // the looked-up style is not applied
                styleTable.get(name);
            }
        }
        name = null;
        int chCount = band.children.size();
        for (int x = 0; x < chCount; x++) {
            boolean addedToScreen = false;
            BaseComponent item = (BaseComponent) band.children.elementAt(x);
            // An item is built only if its conditions (held in the style field) do not ask for a
            // skip, and if both its style and its name pass the feature settings.
            if (!evaluateConditions(item.style, table)) {
                if (!isAllowedFeature(item.style)) {
                    continue;
                }
                if (!isAllowedFeature(item.name)) {
                    continue;
                }
                switch (item.type) {
                    case 1: {
                        ContainerComponent sub = (ContainerComponent) item;
                        tmpComp = buildContainer(sub, table, listener, false, styleTable, canReuse);
                        if (tmpComp == null) {
                            continue;
                        }
                        // In the root band, a focusable sub-band is handed to the listener as its
                        // own screen part with the base container style. It is not added to this
                        // container, and is itself made non-focusable.
                        if (isRoot && sub.focusable) {
                            tmpComp.setFocusable(false);
                            HttpLink.loadSelection("ComponentBuilderBaseContainer", tmpComp);
                            if (listener != null) {
                                listener.addToScreen(tmpComp);
                            }
                            addedToScreen = true;
                        }
                        // A sub-band with no children adds nothing here. A root-level one has
                        // already been passed to addToScreen by this point.
                        if (((ComponentContainer) tmpComp).getComponentCount() == 0) {
                            continue;
                        }
                        ((ComponentContainer) tmpComp).setScrollableX(false);
                        break;
                    }
                    case 7: {
                        tmpComp = createSpecialComponent(item, listener);
                        break;
                    }
                    case 3: {
                        ActionComponent controlItem = (ActionComponent) item;
                        // A disabled action becomes a visible wrapper component inside the layout.
                        // An enabled one becomes only a menu command and never enters the
                        // container, because of the continue below.
                        if (!controlItem.enabled) {
                            tmpComp = createWrapper(controlItem, table, listener);
                        } else {
                            Command2 tmpCommand;
                            String txt;
                            // The title "---" stands for the shared spacer command rather than a
                            // real action.
                            if ((txt = controlItem.title).equals("---")) {
                                tmpCommand = AppScreen.spaceCommand;
                            } else {
                                // An "@key" title falls back to the raw title text when the key is
                                // missing.
                                if ((table != null) && (controlItem.title.indexOf("@") == 0) && ((txt = (String) table.get(controlItem.title.substring(1))) == null)) {
                                    txt = controlItem.title;
                                }
                                Place p = null;
                                if (listener != null) {
                                    p = listener.getContext();
                                }
                                tmpCommand = createControl(txt, null, controlItem, table, p);
                            }
                            if (listener != null) {
                                listener.addMenuItem(tmpCommand, controlItem.visible);
                            }
                            continue;
                        }
                        break;
                    }
                    case 4: {
                        ValueComponent valComp = (ValueComponent) item;
                        Place p = null;
                        if (listener != null) {
                            p = listener.getContext();
                        }
                        tmpComp = createImageComponent(valComp, table, p, canReuse);
                        if (tmpComp != null) {
                            // Value 3 images are registered under the name taken from valueText,
                            // resolved through the table when it starts with "@". Value 5 images
                            // are registered without a name. Neither registration happens when the
                            // listener is null.
                            if (valComp.value == 3) {
                                String img = valComp.valueText;
                                if ((valComp.valueText != null) && (listener != null)) {
                                    if ((table != null) && (valComp.valueText.indexOf("@") == 0) && ((img = (String) table.get(valComp.valueText.substring(1))) == null)) {
                                        img = valComp.valueText;
                                    }
                                    listener.addNamedImage((ImageComponent) tmpComp, img);
                                }
                            } else if (valComp.value == 5) {
                                if (listener != null) {
                                    listener.addImage((ImageComponent) tmpComp);
                                }
                            }
                        } else {
                            // An image that could not be created is left out of the container.
                            continue;
                        }
                        break;
                    }
                    case 6: {
                        tmpComp = createFontComponent((TickerComponent) item, table, canReuse);
                        break;
                    }
                    case 5: {
                        TextComponent txtItem = (TextComponent) item;
                        String txt = txtItem.text;
                        if (table != null) {
                            // hint2 is the delimiter used to split the text before "@key" tokens
                            // are replaced.
                            txt = expandPlaceholders(txtItem.text, txtItem.hint2, table);
                        }
                        txt = addSpaceAfterCommas(txt);
                        TextArea textArea = new TextArea();
                        textArea.setWrap(true);
                        // The item's align value is used as the text area's maximum width.
                        textArea.setMaxWidth(txtItem.align);
                        // A text written without a style name (the tag form) keeps the text area's.
                        if (txtItem.tooltip != null) {
                            HttpLink.loadSelection(txtItem.tooltip, textArea);
                        }
                        textArea.setText(txt);
                        tmpComp = textArea;
                        break;
                    }
                    case 8: {
                        ButtonComponent combItem = (ButtonComponent) item;
                        String txt = (table != null) ? expandPlaceholders(combItem.subtitle, "", table) : combItem.subtitle;
                        AutoCompleteTextField tmpEditField = new AutoCompleteTextField();
                        tmpEditField.setText(txt);
                        tmpEditField.setEditable(true);
                        // The field is registered under the item's title, so building a type 8
                        // item requires a non-null listener.
                        listener.addNamedComponent(tmpEditField, combItem.title);
                        tmpComp = tmpEditField;
                        break;
                    }
                    default:
                        tmpComp = null;
                        break;
                }

                if (tmpComp != null) {
                    // An item's tooltip, when present, names the style applied to the component
                    // built for it.
                    if (item.tooltip != null) {
                        HttpLink.loadSelection(item.tooltip, tmpComp);
                    } else if (item.type != 5 && item.componentId != 1) {
                        // Without a style name the component keeps the style it was made with.
                        name = item.tooltip;
                    }
                    if (name != null && (ResourceConfig.getInstance().getResource(name)) != null) {
                        if (styleTable != null) {
                            // the looked-up style is not applied
                            styleTable.get(name);
                        }
                    }
                    // A focusable item gets the same base container style that root-level
                    // sub-bands receive.
                    if (item.focusable) {
                        HttpLink.loadSelection("ComponentBuilderBaseContainer", tmpComp);
                    }
                    if (!reuseFocus) {
                        // In a flow-layout band, the item's hint picks a position ("center",
                        // "south", "north", "west", "east"). A missing or unknown hint falls back
                        // to "Center".
                        if (isFlowLayout && !addedToScreen) {
                            String constraints = "Center";
                            if (item.hint == null) {
                                constraints = "Center";
                            } else if (item.hint.equals("center")) {
                                constraints = "Center";
                            } else if (item.hint.equals("south")) {
                                constraints = "South";
                            } else if (item.hint.equals("north")) {
                                constraints = "North";
                            } else if (item.hint.equals("west")) {
                                constraints = "West";
                            } else if (item.hint.equals("east")) {
                                constraints = "East";
                            }
                            cont.addConstrained(constraints, tmpComp);
                        } else if (!addedToScreen) {
                            cont.addComponent(tmpComp);
                        }
                        // Outside a centered band, the first action wrapper or edit field built by
                        // this builder becomes the listener's focus root, so the listener must not
                        // be null here.
                        if (!band.centerItem && (item.type == 3 || item.type == 8)) {
                            tmpComp.setFocusable(true);
                            if (rootAdded == false) {
                                listener.setRootComponent(tmpComp);
                                rootAdded = true;
                            }
                        }
                        // Text areas are never focusable. For every other item, menuItem alone
                        // decides the final focusability, and this overrides the
                        // setFocusable(true) just above.
                        if (item.type == 5) {
                            if (tmpComp instanceof TextArea) {
                                ((TextArea) tmpComp).setFocusable(false);
                            }
                        } else {
                            if (item.menuItem) {
                                tmpComp.setFocusable(true);
                            } else {
                                tmpComp.setFocusable(false);
                            }
                        }
                    }
                }
            }
        }
        return cont;
    }

    /**
     * Picks the image by value code: 4 takes the place's icon, 2 loads valueText through
     * HyphenCache, and 3 uses an empty placeholder. Any other code, or a missing valueText, leaves
     * the image null.
     */
    private static ImageComponent createImageComponent(ValueComponent source, Hashtable table, Place place, boolean canReuse) {
        BaseImage img = null;
        if (source.value == 4) {
            if (place != null) {
                img = place.getIcon((byte) 1);
            }
        } else if ((source.value == 2) || (source.value == 3)) {
            if (source.valueText != null) {
                String id = source.valueText;
                // An "@key" reference falls back to the raw valueText when the key is not in the
                // table.
                if ((table != null) && (source.valueText.indexOf("@") == 0) && ((id = (String) table.get(source.valueText.substring(1))) == null)) {
                    id = source.valueText;
                }
                if (source.value == 2) {
                    try {
                        img = HyphenCache.getTree(id, false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A value 2 image that failed to load or was not found makes the method return
                    // null, and the caller then leaves the item out.
                    if (img == null) {
                        return null;
                    }
                } else if (source.value == 3) {
                    img = ImageLoader.emptyImage;
                }
            }
        }
        ImageComponent imgComp;
        // The image only reaches a newly created AnimatedItem: a component reused from the tag
        // keeps whatever image it already shows.
        if (source.tag == null) {
            imgComp = new AnimatedItem(img);
            imgComp.setText("");
            if (canReuse) {
                source.tag = imgComp;
            }
        } else {
            imgComp = (ImageComponent) source.tag;
        }
        // Weight 101 selects alignment mode 4, 102 selects 3, and any other weight selects 1. The
        // same mapping appears in createWrapper and createFontComponent.
        int mode = 1;
        switch (source.weight) {
            case 101:
                mode = 4;
                break;
            case 102:
                mode = 3;
                break;
        }
        imgComp.setAlignment(mode);
        return imgComp;
    }

    /**
     * Creates the command for the given action component.
     */
    private static Command2 createControl(String title, BaseImage image, ActionComponent source, Hashtable table, Place place) {
        // The ActionComponent's actionType selects the command. Codes with a case below ask
        // ScreenFactory for a screen command or build a ScreenEvent.
        byte control = source.actionType;
        Command2 cmd = null;
        ScreenFactory factory = ScreenFactory.getInstance();
        if (title == null) {
            title = "";
        }
        String param = source.url;
        String init;
        // url is replaced through the table only when it is an "@key" whose value exists.
        // Otherwise the raw url is passed on.
        if ((table != null) && (param != null) && (param.indexOf("@") == 0) && ((init = (String) table.get(param.substring(1))) != null)) {
            param = init;
        }
        if (control != 0) {
            switch (control) {
                case 2:
                    cmd = factory.createScreen(13446, title, image, place, param);
                    break;
                case 3:
                    cmd = factory.createScreen(13354, title, image, place, null);
                    break;
                case 4:
                    cmd = factory.createScreen(13353, title, image, place, null);
                    break;
                case 5:
                    cmd = factory.createScreen(13358, title, image, place, null);
                    break;
                case 8: {
                    ScreenEvent event = new ScreenEvent(factory.getApp(), title, image, control, false);
                    if (source != null) {
                        // Action 8 carries the component's params as the event payload. Action 10
                        // carries the resolved url instead.
                        event.payload = source.params;
                    }
                    cmd = event;
                    break;
                }
                case 9:
                    cmd = factory.createScreen(13445, title, image, place, param);
                    break;
                case 10: {
                    ScreenEvent event = new ScreenEvent(factory.getApp(), title, image, control, false);
                    event.payload = param;
                    cmd = event;
                    break;
                }
                case 11:
                    cmd = factory.createScreen(13355, title, image, place, null);
                    break;
                case 12:
                    cmd = factory.createScreen(13357, title, image, place, null);
                    break;
                case 13:
                    cmd = factory.createScreen(13351);
                    break;
                case 14:
                    cmd = factory.createScreen(13350);
                    break;
                case 15:
                    cmd = factory.createScreen(13356);
                    break;
                case 16:
                    cmd = factory.createScreen(13352);
                    break;
                case 19:
                    cmd = new ScreenEvent(factory.getApp(), title, image, control, false);
                    break;
                case 20:
                    cmd = factory.createScreen(13349);
                    break;
                case 22:
                    cmd = factory.createScreen(13359, title, image, place, null);
                    break;
                case 23:
                    cmd = new ScreenEvent(factory.getApp(), title, image, control, place, param, false);
                    break;
            }
        }
        // Codes 0 and codes without a case, or a factory result of null, fall back to a plain
        // ScreenEvent with the action code. The method therefore never returns null.
        if (cmd == null) {
            cmd = new ScreenEvent(factory.getApp(), title, image, control, false);
        }
        return cmd;
    }

    private WrapperPanel createWrapper(ActionComponent source, Hashtable table, BuilderListener listener) {
        String title = source.title;
        if ((table != null) && (title != null) && (source.title.indexOf("@") == 0)) {
            String init;
            if ((init = (String) table.get(source.title.substring(1))) != null) {
                title = init;
            }
        }
        BaseImage img = null;
        // Only mode 2 wrappers get an icon, loaded by the name in text, resolved through the
        // table. A failed load leaves the wrapper without an image.
        if ((source.mode == 2) && (source.text != null)) {
            String id = source.text;
            if ((table != null) && (source.text.indexOf("@") == 0)) {
                String init;
                if ((init = (String) table.get(source.text.substring(1))) != null) {
                    id = init;
                }
            }
            try {
                img = HyphenCache.getTree(id, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Place p = null;
        if (listener != null) {
            p = listener.getContext();
        }
        Command2 tmpCommand = createControl(title, img, source, table, p);
        CommandListener2 style = null;
        if (listener != null) {
            style = listener.getCommandListener();
        }
        WrapperPanel comp = new WrapperPanel(tmpCommand);
        // The listener's command handler is attached only to ScreenEvent commands that are not
        // auto-acknowledged, and only when the listener supplies one.
        if ((tmpCommand instanceof ScreenEvent) && !((ScreenEvent) tmpCommand).autoAck && (style != null)) {
            comp.setListener(style);
        }
        int mode = 1;
        switch (source.weight) {
            case 101:
                mode = 4;
                break;
            case 102:
                mode = 3;
                break;
        }
        comp.setMode(mode);
        return comp;
    }

    /**
     * Replaces the tokens starting with '@' by their values from the table.
     */
    private static String expandPlaceholders(String string, String del, Hashtable table) {
        // string must not be null. Text without any "@" is returned unchanged, so the LineBreaker
        // pass is skipped.
        if (string.indexOf("@") == -1) {
            return string;
        }
        LineBreaker breaker = new LineBreaker(string, del, true);
        StringBuffer buffer = new StringBuffer(string.length());
        String tmp;
        while (breaker.hasNextBreak()) {
            tmp = breaker.next();
            if (tmp.indexOf("@") == 0) {
                // A token whose key is missing from the table is dropped rather than kept as
                // literal "@key" text. Example: with name="Ana", the token "@name" becomes "Ana"
                // and "@x" contributes nothing.
                if ((tmp = (String) table.get(tmp.substring(1))) != null) {
                    buffer.append(tmp);
                }
            } else {
                buffer.append(tmp);
            }
        }
        return buffer.toString();
    }

    /**
     * Inserts a space after each comma that is not already followed by space, CR, LF or form feed.
     * Example: "a,b" becomes "a, b", while "a, b" stays the same.
     */
    private static String addSpaceAfterCommas(String input) {
        boolean isSpaceCh;
        if (input.length() == 0) {
            return input;
        }
        char[] source = input.toCharArray();
        // Twice the input length covers the worst case, in which every character is a comma that
        // gains a space.
        char[] dest = new char[source.length << 1];
        int startIndex = 0,
                endIndex = 0;
        // The last character is left out of the loop so that source[startIndex + 1] stays in
        // range. It is copied afterwards, which means a trailing comma never gains a space.
        while (startIndex < (source.length - 1)) {
            dest[endIndex] = source[startIndex];
            if (source[startIndex] == ',') {
                isSpaceCh = false;
                switch (source[startIndex + 1]) {
                    case '\r':
                    case '\n':
                    case '\f':
                    case ' ':
                        isSpaceCh = true;
                        break;
                }
                if (!isSpaceCh) {
                    // The comma is written and endIndex advanced, then the space goes in the next
                    // slot. The shared endIndex++ below then moves past the space. Tracing "a,b":
                    // the output positions are a at 0, comma at 1, space at 2 and b at 3.
                    dest[endIndex++] = source[startIndex];
                    dest[endIndex] = ' ';
                }
            }
            startIndex++;
            endIndex++;
        }
        dest[endIndex] = source[startIndex];
        return new String(dest, 0, endIndex + 1);
    }

    /**
     * Builds the special component selected by the component id: a row of weather components or a centered panel.
     */
    private static Component createSpecialComponent(BaseComponent source, BuilderListener listener) {
        // Without a listener, nothing is built, and the item is left out of the container.
        if (listener == null) {
            return null;
        }
        Component comp = null;
        switch (source.componentId) {
            case 1: {
                ComponentContainer cont = new ComponentContainer(new MenuLayout());
                Component tmpComp;
                // A large screen is one at least 320 pixels wide.
                boolean wide = Display2.getInstance().getWidth() >= 320;
                // The WeatherComponents overlap by size pixels. Narrow screens use 15 with offset
                // 3 - 15/2 = -4, and wide ones use 12 with offset 0. Example: for a component 60
                // pixels wide, the narrow x positions are -4, 41, 86 and 131, and the wide ones
                // are 0, 48, 96 and 144.
                int size = wide ? 12 : 15;
                int offset = wide ? 0 : (3 - (int) (size / 2));
                for (int x = 0; x < 4; x++) {
                    tmpComp = new WeatherComponent(true);
                    tmpComp.setVisible(false);
                    tmpComp.setFocusable(false);
                    cont.addComponent(tmpComp);
                    // Each component is passed to the listener's wrapComponent, whose returned
                    // component is not used. The width for positioning is read after this call.
                    listener.wrapComponent(tmpComp);
                    tmpComp.setX(offset + (x * (tmpComp.getWidth() - size)));
                }
                cont.setFocusable(false);
                comp = cont;
                break;
            }
            case 2: {
                // Component id 2 is a focusable 150x150 panel centered in a flow container,
                // skinned with the listener's map view border.
                ComponentContainer cont = new ComponentContainer(new FlowLayout());
                WrapperPanel panel = new WrapperPanel();
                panel.setText("");
                Border border = listener.getMapView();
                panel.getStyle().setSkin(border);
                panel.getStyle().setAlignment(Alignment.of(3));
                panel.setSize(new Size(150, 150));
                panel.setFocusable(true);
                panel.setMode(3);
                cont.addConstrained("Center", panel);
                comp = cont;
                break;
            }
        }
        return comp;
    }

    private static ImageComponent createFontComponent(TickerComponent valComp, Hashtable table, boolean canReuse) {
        String text = valComp.text;
        // When a table is given, text must be non-null. An "@key" value missing from the table
        // keeps the raw text.
        if ((table != null) && (valComp.text.indexOf("@") == 0)) {
            String tmpStr;
            if ((tmpStr = (String) table.get(valComp.text.substring(1))) != null) {
                text = tmpStr;
            }
        }
        BaseImage img = null;
        ImageComponent imgComp;
        // Only speed 2 tickers show an image, loaded by the label2 name without table lookup.
        if (valComp.speed == 2) {
            try {
                img = HyphenCache.getTree(valComp.label2, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (valComp.tag == null) {
            imgComp = new AnimatedItem(img);
            imgComp.setText("");
            if (canReuse) {
                valComp.tag = imgComp;
            }
        } else {
            imgComp = (ImageComponent) valComp.tag;
        }
        // Unlike createImageComponent, text and image are set on every call, so a component reused
        // from the tag is refreshed with the current values.
        imgComp.setText(text);
        imgComp.setImage(img);
        int mode = 1;
        switch (valComp.weight) {
            case 101:
                mode = 4;
                break;
            case 102:
                mode = 3;
                break;
        }
        imgComp.setAlignment(mode);
        return imgComp;
    }

    /**
     * Decides whether an item may be built according to the settings from ResourceManager. A null
     * or empty name, or a name the settings do not define, is allowed. Otherwise the setting's
     * boolean value decides.
     */
    private static boolean isAllowedFeature(String item) {
        if ((item == null) || (item.length() == 0)) {
            return true;
        }
        CustomizationLoader param = ResourceManager.getInstance().getSettings();
        if (param.getString(item) == null) {
            return true;
        }
        return param.getBoolean(item);
    }
}
