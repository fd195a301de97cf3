/*
 * Renders the curtain menu's rows and keeps per-row components in step with the model. For each
 * row, panels and labels hold a CurtainItem and its AnimatedItem label at the same index;
 * changeItems creates, drops or rebinds them. The selected row, requested as background, uses one
 * shared container and label: a two-line TextArea in mode 1 or an AnimatedItem in mode 0. getItem
 * and CurtainMenu share zOrder to choose which row labels get the highlighted font.
 */
package app.curtain;

import app.screen.AppScreen;
import app.core.ListBase;
import app.core.Command2;
import app.core.Component;
import app.core.ImageComponent;
import app.core.event.DataChangedListener;
import app.core.list.CellRenderer;
import app.textfield.TextArea;
import app.textfield.AnimatedItem;
import app.font.BitmapFont;
import app.net.HttpLink;

import java.util.Vector;

public class CurtainPanel implements DataChangedListener, CellRenderer {

	Vector panels;
	Vector labels;
	CurtainMenu menu;
	int mode;

	Component label;
	CurtainItem container;
	/**
	 * Font of the most recently created row label; getItem switches its highlight for each row
	 * rendered.
	 */
	private BitmapFont animator;
	private AppScreen owner;

	public CurtainPanel(AppScreen owner, int mode) {
		this.mode = mode;
		this.panels = new Vector();
		this.labels = new Vector();
		this.owner = owner;
		if (this.mode == 1) {
			TextArea label = new TextArea(2);
			this.label = label;
			label.setFocusable(false);
			label.setAutoSize(true);
			HttpLink.loadSelection("CurtainLabel", label);
			label.setOpaque(true);
			label.setScrollVisible(false);
		} else if (this.mode == 0) {
			AnimatedItem label = new AnimatedItem();
			this.label = label;
			label.setAutoSize(true);
			HttpLink.loadSelection("CurtainLabel", label);
			label.setFocusable(false);
		}
		label.setOpaque(true);
		// This label shows the selected row (getItem with background): in the selected style.
		label.setHighlighted(true);
		container = new CurtainItem(owner, this);
		container.addComponent("Center", label);
		container.setOpaque(true);
	}

	public final Component getDefaultItem(ListBase list) {
		return menu.selector;
	}

	/**
	 * With background it returns the shared container bound to the row's command. Otherwise it
	 * returns the row's own item from panels, which must already exist at that index.
	 */
	public final Component getItem(ListBase list, Object obj, int pointer,
				boolean background) 
	{
		if (menu.zOrder > pointer) menu.zOrder = pointer;
		if (background) {
			bindItem(label, obj, pointer, true);
			container.setOpaque(true);
			return container;
		}
		CurtainItem item = (CurtainItem) panels.elementAt(pointer);
		int selected = menu.getSelectedIndex();
		// highlight the label font of rows up to the selection
		if (menu.zOrder >= pointer && selected >= pointer && menu.getVisibleCount() > 0
				|| pointer==0 && selected > 0) {
			menu.zOrder = pointer;
			animator.setHighlight(true);
		} else animator.setHighlight(false);
		item.setOpaque(false);
		return item;
	}

	/**
	 * Op 1 inserts a new label and item at pointer, skipping a null row. Op 0 removes both. Op 2
	 * rebinds the existing label's text.
	 */
	public final void changeItems(int op, int pointer) {
		Command2 item;
		CurtainItem panel;
		AnimatedItem label;

		switch (op) {
		case 1:
			if (null == (item = (Command2) menu.getModel().getItemAt(pointer)))
				return;
			label = new AnimatedItem(); 
			label.setAutoSize(true);
			HttpLink.loadSelection("CurtainLabel", label);
			// Kept so getItem can toggle the highlight on this font.
			animator = (BitmapFont) label.getStyle().getFont();
			label.setFocusable(true);
			bindItem(label, item, pointer, false);
			labels.insertElementAt(label, pointer);
			panel = new CurtainItem(owner, this);
			panels.insertElementAt(panel, pointer);
			panel.addComponent("Center", label);
			break;
		case 0:
			panels.removeElementAt(pointer);
			labels.removeElementAt(pointer);
			break;
		case 2:
			if (null == (item = (Command2) menu.getModel().getItemAt(pointer)))
				return;
			bindItem((Component) labels.elementAt(pointer), item, pointer, false);
		}
	}

	/**
	 * Null rows are skipped. The shared TextArea takes text only in mode 1 background; every other
	 * label is treated as an ImageComponent.
	 */
	protected void bindItem(Component item, Object obj, int index,
				boolean background) 
	{
		if (obj == null)
			return;
		Command2 cmd = (Command2) obj;
		if (mode == 1 && background) {
			TextArea label = (TextArea) item;
			label.setText(cmd.toString());
		} else {
			ImageComponent label = (ImageComponent) item;
			label.setText(cmd.toString());
		}
	}
}
