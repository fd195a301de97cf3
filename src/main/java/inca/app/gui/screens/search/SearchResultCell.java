/*
 * Renders each row of the search screen's content list, choosing between a separator label, a
 * result box built from a template for unnamed category-15 places, and a layout of name, count and
 * group labels. getItem lazily creates the shared components on first use, then refills and
 * re-highlights them for each row, so every non-separator row it returns is the same rowPanel
 * instance. Border image slots are rewritten on each call so the rows just above and below the
 * cursor show shadow edges, and onSelectionChange does the same for the list's own border.
 * Templates read from .bin resources are cached by key until clearCells drops them along with the
 * row panel.
 */
package inca.app.gui.screens.search;

import app.core.BaseFont;
import app.core.BaseImage;
import app.core.Component;
import app.core.ComponentContainer;
import app.core.ImageComponent;
import app.core.ListBase;
import app.core.Border;
import app.core.layout.FlowLayout;
import app.core.resource.Alignment;
import app.core.config.ResourceConfig;
import app.config.SkinRenderer;
import app.textfield.AnimatedItem;
import app.textfield.TextArea;
import app.textfield.TickerRenderer;
import app.ui.component.ContainerComponent;
import app.place.Place;
import app.map.util.HyphenCache;
import app.map.util.ImageLoader;
import inca.app.data.model.DisplayInfo;
import inca.app.model.TextSeparator;
import inca.app.model.ObjectItem;
import inca.app.gui.search.SearchList;
import inca.app.gui.search.SearchResultList;
import inca.app.gui.screens.details.ComponentBuilder;
import inca.app.resource.ResourceManager;
import app.net.HttpLink;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Registers itself on the list through setListener in the constructor; the fields are reused
 * across rows, so each call must reset whatever the previous row changed.
 */
public final class SearchResultCell extends TickerRenderer {

	private TextArea titleLabel;
	private AnimatedItem nameLabel,countLabel;
	private AnimatedItem groupLabel;
	private Alignment itemContent;
	private ComponentContainer itemPanel;
	private ImageComponent indicatorNext;
	private Alignment normalBorder,selectedBorder;
	private BaseImage topSelectedImage,bottomSelectedImage,topImage,bottomImage,nextIcon;
	private ListBase listContainer;
	private ComponentContainer rowPanel;
	private ImageComponent separator;
	private Alignment separatorContent;
	// 120: rows with group results, 121: plain rows
	private int mode;
	private SearchScreen owner;
	private SearchResultList listModel;
	// 0: single-line name label, 1: multi-line title area
	private int focusedPane;
	/**
	 * Maps a template resource key to its parsed ContainerComponent; an entry is only stored once
	 * the template has produced at least one component.
	 */
	private Hashtable resultCache=new Hashtable();
	private ComponentContainer resultBox;
	private ComponentBuilder resultRenderer=null;
	// border slot indices, swapped when the skin mirrors the images
	private int bottomSlot;
	private int topSlot;
	/**
	 * Read once when the class loads, so a later change to the setting does not reach this
	 * renderer.
	 */
	private static boolean showProviderIcon=ResourceManager.getInstance().getSettings().getBoolean("SHOW_PROVIDER_ICON_ON_CATEGOTY_LIST_ITEM");

	/**
	 * Night mode rotates the selected shadow images and moves the top and bottom slots from 7 and
	 * 5 to 6 and 4; the early return keeps the day values from overwriting them.
	 */
	public SearchResultCell(int mode,SearchScreen owner) {
		super(owner.contentList);
		this.mode=mode;
		this.owner=owner;
		listContainer=this.owner.contentList;
		focusedPane=0;
		listModel=(SearchResultList)listContainer.getModel();
		this.owner.contentList.setListener(this);
		topImage = ImageLoader.loadImage("/i/shk/shk_top.png", true);
		bottomImage = ImageLoader.loadImage("/i/shk/shk_bottom.png", true);
		topSelectedImage = ImageLoader.loadImage("/i/shk/shk_sel_sh_top.png", true);
		bottomSelectedImage = ImageLoader.loadImage("/i/shk/shk_sel_sh_bottom.png", true);
		resultRenderer=new ComponentBuilder();
		setEnabled(true);
		if(SkinRenderer.getInstance().isNightMode()){
			topSelectedImage= ImageLoader.rotate(topSelectedImage);
			bottomSelectedImage= ImageLoader.rotate(bottomSelectedImage);
			bottomSlot=4;
			topSlot=6;
			return;
		}
		bottomSlot=5;
		topSlot=7;
	}

    public final Component getDefaultItem(ListBase list)
    {
        return null;
    }

	public final Component getItem(ListBase list,Object value,int index,boolean isFocused) {
		// Indices outside the visible range yield null rather than a row.
		if(index<listModel.getVisibleCount() && index>=0){
			// The first call builds the shared row panel, both borders and the next indicator;
			// clearCells sets rowPanel back to null to force this again.
			if(rowPanel==null){
				BaseImage selectedBg;
				// The selected background follows the mode at build time and stays fixed even if
				// mode is recomputed later.
				if(mode==120){
					selectedBg = ImageLoader.loadImage("/i/shk/shk_group_sel_bg.png", true);
				}else{
					selectedBg = ImageLoader.loadImage("/i/shk/shk_sel_bg.png", true);
				}
				normalBorder = Alignment.create(topImage, bottomImage, null, null, null, null, null, null, null);
				selectedBorder = Alignment.create(null, null, null, null, null, null, null, null, selectedBg);
				rowPanel=new ComponentContainer(new FlowLayout());
				HttpLink.loadSelection("SearchListItemCell",rowPanel);
				indicatorNext=new AnimatedItem(" ");
				indicatorNext.setIndex(0);
				nextIcon = ImageLoader.loadImage("/i/shk/shk_sel_indc_next.png");
				if(SkinRenderer.getInstance().isNightMode()){
					nextIcon= ImageLoader.rotate(nextIcon);
				}
				indicatorNext.setPadding(nextIcon.getHeight());
				HttpLink.loadSelection("SearchListIndicNext",indicatorNext);
			}
			boolean customRendered=false;
			// Separator rows return their own label and skip super.getItem; both shadow slots are
			// cleared first, so only a cursor-neighbour image set by updateSelectionIndicator
			// remains.
			if(value instanceof TextSeparator){
				if(separator==null){
					if (this.separator==null)
	                {
	                    this.separator=new AnimatedItem(" ");
	                    this.separator.setIndent(4);
	                    HttpLink.loadSelection("SearchSeperator",separator);
	                    this.separatorContent = separator.getStyle().getBorder();
	                }
				}
				separatorContent.images[bottomSlot] = null;
				separatorContent.images[topSlot] = null;
				updateSelectionIndicator(separatorContent, index);
				separator.setText(((TextSeparator) value).getTitle());
				return separator;
			}
	        if(value instanceof ObjectItem){
	        	ObjectItem objectItem=(ObjectItem)value;
	        	// Only unnamed places of category 15 use a template: the xsrt attribute names it,
	        	// else a DFD attribute picks the full variant, else the plain one.
	        	if(objectItem.name.equals("") && objectItem.extra.category==15){
					Place place=objectItem.extra;
					String resourceKey=(String)place.attributes.get("xsrt");
					if(resourceKey==null){
						if(place.attributes.containsKey("DFD")){
							resourceKey="poit_srchResFull";
						}else{
							resourceKey="poit_srchRes";
						}
					}
					ContainerComponent resource=(ContainerComponent)resultCache.get(resourceKey);
					if(resource==null){
						// A freshly loaded template is cached below only if it renders something,
						// so an empty one is read again for the next such row.
						resource=loadResultTemplate(resourceKey+".bin");
					}
					Component rendered;
					ComponentContainer resultBox=resultRenderer.buildComponent(resource,place.attributes,null,true);
					if(resultBox.getComponentCount()==0){
						rendered=null;
					}else{
						if(!resultCache.containsKey(resourceKey)){
							resultCache.put(resourceKey,resource);
						}
						this.resultBox=resultBox;
						rendered=this.resultBox;
					}
					// The row panel is rebuilt with the result box in the centre and the indicator
					// on the east, and the highlight is pushed down into the images inside the
					// box.
					if(rendered!=null && this.resultBox!=null) {
						boolean selected=isFocused;
						rowPanel.removeAll();
						rowPanel.addConstrained("Center",this.resultBox);
						setEnabledRecursive(this.resultBox,selected);
						rowPanel.setHighlighted(selected);
	                    rowPanel.addConstrained("East", indicatorNext);
						if(selected){
							indicatorNext.setImage(nextIcon);
							rowPanel.getSelectedStyle().setBorder(selectedBorder);
						}else{
							indicatorNext.setImage(null);
							this.resultBox.getStyle().setSkin((Border) null);
							rowPanel.getSelectedStyle().setBorder(normalBorder);
						}
						customRendered=true;
					}
					// The border is stored in the static SearchScreen.resultBorder field so later
					// rows can clear the provider icon they did not set.
					if(rendered!=null && (SearchScreen.resultBorder=rendered.getStyle().getBorder())!=null){
						// Focused rows with the setting on get the provider icon in slot 6 in
						// night mode or slot 7 otherwise; in every other case both slots are
						// cleared.
						if(SearchScreen.resultBorder.images!=null && isFocused && showProviderIcon){
							if(SkinRenderer.getInstance().isNightMode()){
								SearchScreen.resultBorder.images[6]=listModel.getProviderIcon(value);
							}else{
								SearchScreen.resultBorder.images[7]=listModel.getProviderIcon(value);
							}
						}else{
							SearchScreen.resultBorder.images[7]=null;
							SearchScreen.resultBorder.images[6]=null;
						}
					}
				}
	        }
			else if(SearchScreen.resultBorder!=null){
				SearchScreen.resultBorder.images[7]=null;
				SearchScreen.resultBorder.images[6]=null;
	        }
			// Restores the plain shadow images before the cursor-neighbour images are applied,
			// since an earlier row may have replaced them.
			normalBorder.images[bottomSlot] = bottomImage;
			normalBorder.images[topSlot] = topImage;
			updateSelectionIndicator(normalBorder, index);
			if(!customRendered){
				// Built once; mode is recomputed here as 120 only when a search is active and the
				// last result has more than one group, so two groups give 120 and one gives 121.
				if(itemPanel==null){
					itemPanel=new ComponentContainer(new FlowLayout());
					titleLabel=new TextArea();
					titleLabel.setTickerEnabled(false);
					titleLabel.setMultiline(false);
					titleLabel.setAlignment(0);
					nameLabel=new AnimatedItem(" ");
					nameLabel.setTickerEnabled(false);
					countLabel=new AnimatedItem(" ");
					groupLabel=new AnimatedItem();
					mode=121;
					if(owner.activeSearch!=null && owner.lastSearch!=null && owner.lastSearch.getResult()!=null && owner.lastSearch.getResult().groups.size()>1){
						mode=120;
					}
					if(mode==120){
						int cellHeight=ResourceConfig.getInstance().getInt("SearchListItemCell.height");
						rowPanel.setPreferredHeight(cellHeight);
					}
					HttpLink.loadSelection("SearchListItem",itemPanel);
					HttpLink.loadSelection("SearchListItemMainText",nameLabel);
					HttpLink.loadSelection("SearchListItemMainText",titleLabel);
					HttpLink.loadSelection("SearchListItemGroupResults",groupLabel);
					HttpLink.loadSelection("SearchListItemCount",countLabel);
					itemContent=itemPanel.getUnselectedStyle().getBorder();
					setFocusedPane(focusedPane);
					// The count and group labels are only laid out in group mode.
					if(mode==120){
						itemPanel.addConstrained("Center",countLabel);
						itemPanel.addConstrained("South",groupLabel);
					}
					if(rowPanel!=null){
						rowPanel.addConstrained("West",itemPanel);
					}
				}
				nameLabel.setHighlighted(isFocused);
				titleLabel.setHighlighted(isFocused);
				countLabel.setHighlighted(isFocused);
				groupLabel.setHighlighted(isFocused);
				itemPanel.setHighlighted(isFocused);
				rowPanel.setHighlighted(isFocused);
				String text=value!=null?value.toString():"";
				DisplayInfo displayInfo=((SearchResultList)list.getModel()).getDisplayInfo(index);
				setEnabled(true);
				// Breaking out of fill skips the rest of the block, so the count and group labels
				// keep the text they were last given.
				fill: {
					// names that wrap onto several lines use the title area
					if(value instanceof ObjectItem && null!=((ObjectItem)value).name
							&& ((ObjectItem)value).name.length()>0){
						titleLabel.setRows(2);
						titleLabel.setMultiline(true);
						titleLabel.setText(text);
						// Example: a name that wraps to three lines gives lineCount 3, so the area
						// is sized to three rows and the title area is used; a focused wrapped row
						// also calls setEnabled(false) on this renderer.
						int lineCount=titleLabel.getLineCount();
						titleLabel.setRows(lineCount);
						if(lineCount>1){
							if(isFocused){
								setEnabled(false);
							}
							if(focusedPane!=1){
								setFocusedPane(1);
							}
							break fill;
						}
					}
					// Otherwise displayInfo.lines of zero or more selects the title area with that
					// many rows, while a null info or a negative count falls back to the
					// single-line name label.
					int rows=1;
					if(displayInfo!=null && displayInfo.lines>=0){
						rows=displayInfo.lines;
						if(focusedPane!=1){
							setFocusedPane(1);
						}
					}else if(focusedPane!=0){
						setFocusedPane(0);
					}
					if(focusedPane==1){
						titleLabel.setRows(rows);
						titleLabel.setText(text);
					}else if(focusedPane==0){
						nameLabel.setText(text);
					}
					// A count of zero or less leaves the count label empty.
					int resultCount=SearchResultList.getResultCount(value);
					if(resultCount>0){
						countLabel.setText(""+resultCount);
					}else{
						countLabel.setText("");
					}
					// Only the first group result is shown, and in group mode an empty text
					// becomes a single space.
					Vector groupResults=SearchResultList.getGroupResults(value);
					String groupText="";
					if(groupResults!=null){
						groupText=(String)groupResults.elementAt(0);
					}
					if(mode==120 && groupText.length()==0){
						groupText=" ";
					}
					groupLabel.setText(groupText);
				}
				// Group mode copies the name label's unselected font into the current style of
				// both the name and title labels.
				if(mode==120){
					BaseFont font=nameLabel.getUnselectedStyle().getFont();
					nameLabel.getStyle().setFont(font);
					titleLabel.getStyle().setFont(font);
				}
				// Same slot rule as the result border: 6 in night mode, 7 otherwise, cleared when
				// the row is not focused or the setting is off.
				if(isFocused && showProviderIcon){
					if(SkinRenderer.getInstance().isNightMode()){
						itemContent.images[6]=listModel.getProviderIcon(value);
					}else{
						itemContent.images[7]=listModel.getProviderIcon(value);
					}
				}else{
					itemContent.images[6]=null;
					itemContent.images[7]=null;
				}
				rowPanel.removeAll();
				rowPanel.addConstrained("Center",itemPanel);
				rowPanel.addConstrained("East",indicatorNext);
				// In group mode the next arrow is not shown, even on the focused row.
				if(isFocused){
					if(mode!=120){
						indicatorNext.setImage(nextIcon);
					}
					rowPanel.getStyle().setBorder(selectedBorder);
				}else{
					indicatorNext.setImage(null);
					rowPanel.getStyle().setBorder(normalBorder);
				}
			}
			super.getItem(list,value,index,isFocused);
			return rowPanel;
		}
		return null;
	}

	/**
	 * Marks a row that borders the cursor: with the cursor at 5, row 4 gets the top selected
	 * shadow in topSlot and row 6 gets the bottom one in bottomSlot; other rows keep whatever the
	 * caller put in those slots.
	 */
	private void updateSelectionIndicator(Alignment style, int index) {   
        int slot;
        BaseImage im;
		if(index + 1 == listModel.getCursorIndex()){
			slot = topSlot;
			im = topSelectedImage;
			style.images[slot] = im;
		}else if(index - 1 == listModel.getCursorIndex()){
			slot = bottomSlot;
			im = bottomSelectedImage;
			style.images[slot] = im;
		}
	}

	/**
	 * Updates the list's own border. The bottom slot gets the top selected image when modelCount
	 * is not above difIndex and the selected index equals one of them. The top slot gets the
	 * bottom selected image when modelCount is the last visible index and the list holds more than
	 * one item; with 10 visible rows, modelCount 9 and 4 items it is set. A null border is left
	 * alone.
	 */
	public final void onSelectionChange(int difIndex, int modelCount) {
		super.onSelectionChange(difIndex, modelCount);
        Alignment style = listContainer.getStyle().getBorder();
        if (null != style)
        {
            if (modelCount - difIndex <= 0 && (modelCount == listContainer.getSelectedIndex() || difIndex == listContainer.getSelectedIndex()))
            {
            	style.images[bottomSlot] = topSelectedImage;
            }
            else
            {
            	style.images[bottomSlot] = null;
            }
            if (modelCount == listModel.getVisibleCount() - 1 && listContainer.getItemCount() > 1)
            {
        		style.images[topSlot] = bottomSelectedImage;
            }
            else
            {
        		style.images[topSlot] = null;
            }
        }
	}

	/**
	 * Highlights the container, its ImageComponent children and, recursively, its nested
	 * containers; children of other types are left as they are.
	 */
	private void setEnabledRecursive(ComponentContainer component,boolean enable){
		component.setHighlighted(enable);
		int count=component.getComponentCount();
		for(int i=0;i<count;i++){
			Component child=component.getComponent(i);
			if(child instanceof ImageComponent){
				child.setHighlighted(enable);
			}else if(child instanceof ComponentContainer){
				setEnabledRecursive((ComponentContainer)child,enable);
			}
        }
	}

	/**
	 * Follows a single path: it returns the first selectable ImageComponent at the current level,
	 * but on meeting a nested container before a match it moves into it and never returns to the
	 * remaining siblings, giving null if that branch has none.
	 */
	private ImageComponent findFocusableLeaf(ComponentContainer component){
		search: while(true){
			int count = component.getComponentCount();
			for(int i=0;i<count;i++){
				Component child=component.getComponent(i);
				if(child instanceof ImageComponent){
					ImageComponent ic=(ImageComponent)child;
					if(ic.isSelectable()){
						return ic;
					}
				}else if(child instanceof ComponentContainer){
					// descend into the first nested container
					component=(ComponentContainer)child;
					continue search;
				}
			}
			return null;
		}
	}

	/**
	 * A missing resource gives an empty container; a read failure is printed and returns whatever
	 * was read so far, and the stream is closed either way.
	 */
	private static ContainerComponent loadResultTemplate(String resourcePath){
		InputStream inputStream=HyphenCache.openStream(resourcePath);
		if (inputStream==null){
			return new ContainerComponent();
        }
		DataInputStream dataInputStream=new DataInputStream(inputStream);
		ContainerComponent containerComponent=new ContainerComponent();
		try{
			containerComponent.readFrom(dataInputStream);
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			try{
				dataInputStream.close();
			}catch(Exception e){
			}
		}
		return containerComponent;
	}

	/**
	 * Needs itemPanel, titleLabel and selectedBorder to exist already. Choosing the title area
	 * also puts the plain selected image into slot 8 of the selected border. If that changes the
	 * title area's width to a new positive value, the SearchList is reset.
	 */
	private void setFocusedPane(int focusedPane){
		this.focusedPane=focusedPane;
		int labelWidth=titleLabel.getAvailableWidth();
		if(focusedPane==1){
			itemPanel.addConstrained("West",titleLabel);
			selectedBorder.images[8] = ImageLoader.loadImage("/i/shk/shk_sel_bg.png", true);
		}else if(focusedPane==0){
			itemPanel.addConstrained("West",nameLabel);
		}
		itemPanel.revalidateNow();
		int newValue=titleLabel.getAvailableWidth();
		if(focusedPane==1 && newValue!=labelWidth && newValue>0){
			((SearchList)listContainer).reset();
		}
	}

	/**
	 * Dropping rowPanel makes the next getItem rebuild the borders and indicator, and clearing the
	 * cache makes templates be read again; itemPanel and its labels are kept.
	 */
	public final void clearCells(){
		if(rowPanel!=null){
			rowPanel.removeAll();
			rowPanel=null;
		}
		if(resultCache!=null){
			resultCache.clear();
		}
	}
    
	/**
	 * Returns the component holding focus in the current row: the first selectable image of the
	 * last result box when the selected value is an ObjectItem, else the group label in group
	 * mode, else the name or title label according to the pane, or null if none applies.
	 */
	public final Component getContent(){
        Component component = null;
        if (resultBox != null && listContainer.getSelectedValue() instanceof ObjectItem)
        {
            component = findFocusableLeaf(resultBox);
        }
        else if (mode == 120)
        {
            component = groupLabel;
        }
        else if (mode == 121 && focusedPane == 0)
        {
            component = nameLabel;
        }
        else if (mode == 121 && focusedPane == 1)
        {
            component = titleLabel;
        }
		return component;
	}
}
