/*
 * Command whose text is one of two strings chosen by the expanded flag; toggle flips the flag and
 * returns the new value.
 */
package inca.app.gui.screens.cells;

import app.core.Command2;
import app.core.BaseImage;

public final class ToggleLabel extends Command2 {
    private String activeText;
    private String inactiveText;
    public boolean expanded;
    public boolean hidden;

    public ToggleLabel(String activeText, String inactiveText, boolean active, int actionId) {
        this(null, activeText, inactiveText, active, actionId);
    }

    public ToggleLabel(BaseImage image, String activeText, String inactiveText, boolean active, int actionId) {
        // The command is built with activeText even when it starts inactive.
        super(activeText, image, actionId);
        expanded = active;
        this.activeText = activeText;
        this.inactiveText = inactiveText;
        hidden = false;
    }

    public String getText() {
        // hidden wins over expanded and gives null text.
        if (hidden) return null;
        return expanded ? activeText : inactiveText;
    }

    public boolean toggle() {
        expanded = !expanded;
        return expanded;
    }
}
