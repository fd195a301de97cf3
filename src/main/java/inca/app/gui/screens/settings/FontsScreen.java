package inca.app.gui.screens.settings;

import app.core.Command2;
import app.core.ComponentContainer;
import app.core.event.ActionEvent;
import app.core.layout.GridLayout;
import app.font.BitmapFont;
import app.map.util.StringPool;
import app.screen.ScreenManager;
import app.textfield.AnimatedItem;
import inca.app.MainApp;
import inca.app.gui.screens.BaseScreen;

/**
 * Developer screen 151, opened by the "Fonts" command of the developer settings: one line of
 * sample text in each size and style the font descriptors know.
 */
public final class FontsScreen extends BaseScreen {

    private static final String[] SIZES = { "exsmall", "small", "medium", "large", "exlarge" };
    private static final String[] STYLES = { "plain", "bold" };

    public FontsScreen(MainApp game) {
        super(game, 151);
        setCommand(new Command2(StringPool.getString(25), 1001));
        setHeader(createHeaderLabel("Fonts"));
    }

    /**
     * Fills the body with the samples and shows the screen.
     */
    public final void start4() {
        ComponentContainer body = getBodyPanel();
        body.removeAll();
        body.setLayout(new GridLayout(2));
        for (int i = 0; i < SIZES.length; i++) {
            for (int j = 0; j < STYLES.length; j++) {
                String descriptor = "size=" + SIZES[i] + ",style=" + STYLES[j];
                AnimatedItem sample = new AnimatedItem(descriptor + " 0123 AaBb");
                sample.getStyle().setFont(BitmapFont.createFont(descriptor));
                body.addComponent(sample);
            }
        }
        onStart();
    }

    public final void onAction(ActionEvent event) {
        if (event.getCommand() != null && event.getCommand().getId() == 1001) {
            ScreenManager.popScreen(true);
            event.consume();
        }
    }
}
