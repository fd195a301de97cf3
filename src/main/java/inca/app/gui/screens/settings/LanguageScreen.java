package inca.app.gui.screens.settings;

import app.base.net.ResponseCallback;
import app.core.BaseFont;
import app.core.BaseImage;
import app.core.Canvas2;
import app.core.Command2;
import app.core.config.ResourceConfig;
import app.core.event.ActionEvent;
import app.core.list.RouteList;
import app.core.resource.Resource;
import app.map.util.StringPool;
import app.screen.Alert;
import app.screen.ScreenManager;
import app.textfield.SelectableList;
import app.textfield.WaitSprite;
import inca.app.MainApp;
import inca.app.gui.screens.BaseScreen;
import inca.app.handlers.LanguageManager;
import inca.app.resource.LanguageInfo;
import inca.app.resource.LanguageResource;
import inca.app.resource.ResourceManager;
import inca.app.settings.AppSettings;

/**
 * Screen 111: the list of languages (LanguageResource.languages). Choosing one runs
 * LanguageManager.setLanguage on its own thread while a wait alert is up; the result comes back
 * through handleInitResult and is shown on the UI thread by the refresh/alert tasks.
 */
public final class LanguageScreen extends BaseScreen implements ResponseCallback {

    /** Row of the language now in use; LanguageRenderer marks it with the flag image. */
    int currentLanguageIndex = -1;

    private final SelectableList languageList;

    /** The wait alert shown while the language is changed; ServiceDisconnectTask shows it again. */
    private Alert waitAlert;

    /** Set by Preferences (true); false when the language is chosen during the first start. */
    private boolean fromSettings;

    private int pendingIndex = -1;

    /** LanguageManager's last result, which the refresh tasks pass to refresh. */
    int lastResult = -1;

    public LanguageScreen(MainApp game) {
        super(game, 111);
        setHeader(createHeaderLabel(StringPool.getString(119)));
        languageList = new SelectableList(new RouteList());
        languageList.setDataSource(new LanguageRenderer(this));
        languageList.setListener(this);
        getBodyPanel().addComponent(languageList);
    }

    /**
     * Fills the list and shows the screen. From the settings the screen has a back command; at the
     * first start the user must choose.
     */
    public final void setFromStartup(boolean fromSettings) {
        this.fromSettings = fromSettings;
        if (fromSettings) {
            setCommand(new Command2(StringPool.getString(25), 1001));
        }
        refresh(0);
        onStart();
    }

    /**
     * Rebuilds the rows and marks the language now current (after a change, state 0, that is the
     * one just chosen).
     */
    final void refresh(int state) {
        LanguageResource resource = ResourceManager.getInstance().getLanguages();
        RouteList model = new RouteList();
        currentLanguageIndex = -1;
        if (resource != null && resource.languages != null) {
            Resource normal = ResourceConfig.getInstance().getComponentStyle("LanguageScreenComp");
            Resource selected = ResourceConfig.getInstance().getSelection("LanguageScreenComp");
            for (int i = 0; i < resource.languages.length; i++) {
                LanguageInfo info = resource.languages[i];
                model.add(new Object[] { createNameImage(info.displayName, normal), createNameImage(info.displayName, selected) });
                if (info == resource.currentLanguage || info.languageId.equals(AppSettings.languageCode)) {
                    currentLanguageIndex = i;
                }
            }
        }
        if (state == 0 && pendingIndex >= 0) {
            currentLanguageIndex = pendingIndex;
        }
        pendingIndex = -1;
        languageList.setModel(model);
        if (currentLanguageIndex >= 0) {
            languageList.setSelectedIndex(currentLanguageIndex);
        }
        repaint();
    }

    /**
     * The language's own name, drawn in the style's font and colour (names use their own script) on
     * the style's background colour (only an opaque image can be drawn on).
     */
    private static BaseImage createNameImage(String name, Resource style) {
        BaseFont font = style != null && style.getFont() != null ? style.getFont() : BaseFont.getDefault();
        int background = 0xff000000 | (style != null ? style.getBgColor() : 0xffffff);
        BaseImage image = BaseImage.create(Math.max(1, font.getStringWidth(name)), Math.max(1, font.getHeight()), background);
        Canvas2 g = image.getGraphics();
        g.setFont(font);
        g.setColor(style != null ? style.getFgColor() : 0);
        g.drawString(name, 0, 0);
        return image;
    }

    public final void onAction(ActionEvent event) {
        Command2 command = event.getCommand();
        if (command != null && command.getId() == 1001) {
            event.consume();
            ScreenManager.popScreen(true);
            return;
        }
        if (event.getSource() != languageList) {
            return;
        }
        event.consume();
        int index = languageList.getSelectedIndex();
        LanguageResource resource = ResourceManager.getInstance().getLanguages();
        if (index < 0 || resource == null || index >= resource.languages.length) {
            return;
        }
        if (index == currentLanguageIndex && fromSettings) {
            ScreenManager.popScreen(true);
            return;
        }
        pendingIndex = index;
        waitAlert = new Alert(new WaitSprite(0), null, null);
        waitAlert.attachToScreen();
        new LanguageManager(this.game, this).setLanguage(resource.languages[index].languageId, AppSettings.customTheme);
    }

    /**
     * LanguageManager's result, on its worker thread: 0 stored the language; 1 and 2 loaded it
     * without storing; 4 and 5 were cancelled; 3 failed.
     */
    public final void handleInitResult(int result) {
        Runnable task;
        lastResult = result;
        if (result == 0) {
            task = new ScreenRefreshTask(this);
        } else if (result == 1 || result == 2) {
            task = new ScreenRefreshAlertTask(this);
        } else if (result == 3) {
            task = new AlertTask(this);
        } else {
            task = new ServiceDisconnectTask(this, waitAlert);
        }
        MainApp.runOnUiAsync(task);
        if (!fromSettings && (result == 0 || result == 3)) {
            // At the first start the application goes on once a language is in place.
            this.game.onLanguageUpdateFinished(result);
        }
    }
}
