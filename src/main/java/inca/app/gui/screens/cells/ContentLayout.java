/*
 * Text field of ChangeCountryScreen that refilters the country list on each suggestion update. It
 * filters by the field's text, gives the picker a new model built from the visible countries and
 * attaches the screen's listeners to it. It then shows the search box when no country matches,
 * otherwise the picker, selects the first entry and calls the base update.
 */
package inca.app.gui.screens.cells;

import app.textfield.AutoCompleteTextField;
import app.core.list.RouteList;

final class ContentLayout extends AutoCompleteTextField {

    private final ChangeCountryScreen owner;

    ContentLayout(ChangeCountryScreen outer) {
        owner = outer;
    }

    protected final void updateSuggestions() {
        ChangeCountryScreen.filterCountries(owner, owner.countryList.getText());

        owner.countryPicker.setModel(new RouteList(ChangeCountryScreen.getVisibleCountries(owner)));

        // Both listeners are attached again on every update, right after the picker gets its new
        // model.
        owner.countryPicker.addSelectionListener(owner.self);
        owner.countryPicker.addSelectionListener(ChangeCountryScreen.getCountryListener(owner));

        // The search box replaces nothing here; it is put in the center only for a non-null,
        // zero-length result that is not already shown. A null result goes to the picker branch.
        if (ChangeCountryScreen.getVisibleCountries(owner) != null &&
                ChangeCountryScreen.getVisibleCountries(owner).length == 0 &&
                !ChangeCountryScreen.getSearchPanel(owner).containsComponent(owner.searchBox)) {
            ChangeCountryScreen.getSearchPanel(owner).addConstrained("Center", owner.searchBox);
            owner.revalidateNow();
        } else if (!ChangeCountryScreen.getSearchPanel(owner).containsComponent(owner.countryPicker)) {
            ChangeCountryScreen.getSearchPanel(owner).addConstrained("Center", owner.countryPicker);
        }
        // Only a non-empty picker gets row 0 selected.
        if (owner.countryPicker.getItemCount() > 0)
            owner.countryPicker.setSelectedIndex(0, true);
        super.updateSuggestions();
    }
}
