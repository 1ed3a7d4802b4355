/*
 * Builds a vehicle search query from checkboxes, min/max pickers and multi-choice lists, then
 * passes it to the vehicle list screen. Every handler edits one shared SearchQuery, searchFilter,
 * which onCreate takes from the launching intent when the intent carries one. Tapping a criterion
 * records its field on the query, clears that field's values, asks the API client for the allowed
 * options, and opens a min/max dialog (year, price) or a multi-choice dialog (body, make, model,
 * state). restoreFilter puts the old values back on error, on empty options or on cancel. The full
 * search and the keyword quick search both start the list screen with request code 5, and that
 * screen's result only syncs the specials checkbox.
 */
package com.elvovel.activity;

import bolts.Continuation;
import bolts.Task;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvovel.component.DistanceDialog;
import com.elvovel.component.KeyboardDetectorRelativeLayout;
import com.elvovel.roaddealer.R;
import com.elvovel.util.AppUtils;
import com.elvovel.util.SearchQuery;
import com.google.android.gms.analytics.HitBuilders;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class InventoryActivity extends BaseActivity {

    private Button cancelButton;
    private Button searchButton;
    private CheckBox newCheckBox;
    private CheckBox usedCheckBox;
    private TextView yearsText;
    private TextView pricesText;
    private TextView bodiesText;
    private TextView makesText;
    private TextView modelsText;
    private TextView statesText;
    private CheckBox specialsCheckBox;
    private EditText quickSearchField;
    private LinearLayout buttonsLayout;
    private ImageButton quickSearchButton;
    /**
     * The single query that every handler edits and that is sent to the list screen; onCreate
     * replaces it with the intent's filter when one is present.
     */
    private SearchQuery searchFilter;
    /**
     * The live list of the list field being edited, kept so restoreFilter can put it back; it only
     * reflects the field opened most recently.
     */
    private List<String> selectedOptions;
    /**
     * Year and price bounds as they were before showOptionDialog cleared them; restoreFilter reads
     * them back.
     */
    private String savedYearMin;
    private String savedYearMax;
    private String savedPriceMin;
    private String savedPriceMax;
    private KeyboardDetectorRelativeLayout rootLayout;

    /**
     * Maps a field key to its dialog title resource; a key with no match, such as "state", falls
     * back to the empty-string resource.
     */
    private String getDialogTitle(String field) {
        int title = R.string.empty_string;
        if (field.equals("year")) {
            title = R.string.choose_years;
        }
        if (field.equals("SField_Price")) {
            title = R.string.choose_prices;
        }
        if (field.equals("standardbody")) {
            title = R.string.choose_body_types;
        }
        if (field.equals("make")) {
            title = R.string.choose_makes;
        }
        if (field.equals("model")) {
            title = R.string.choose_models;
        }
        return getString(title);
    }

    /**
     * Runs when the list screen opened with request code 5 returns OK, and reads back only the
     * specials flag. The change listener is attached by now, so setChecked also updates
     * searchFilter.filter.specials when the state changes. A missing flag unchecks the box, which
     * clears specials.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 5 && resultCode == RESULT_OK) {
            SearchQuery filter = AppUtils.getIntentExtra(data, "filter", null);
            Boolean specials = false;
            if (filter != null) {
                if (filter.filter.specials != null) {
                    specials = filter.filter.specials.equals("1");
                }
                specialsCheckBox.setChecked(specials);
            }
        }

    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.inventory);
        // An empty default query, used unless the intent supplies a filter.
        searchFilter = new SearchQuery();
        rootLayout = (KeyboardDetectorRelativeLayout) findViewById(R.id.root_layout);
        newCheckBox = (CheckBox) findViewById(R.id.checkbox_new);
        usedCheckBox = (CheckBox) findViewById(R.id.checkbox_used);
        yearsText = (TextView) findViewById(R.id.text_years);
        pricesText = (TextView) findViewById(R.id.text_prices);
        bodiesText = (TextView) findViewById(R.id.text_bodies);
        makesText = (TextView) findViewById(R.id.text_makes);
        modelsText = (TextView) findViewById(R.id.text_models);
        statesText = (TextView) findViewById(R.id.text_states);
        specialsCheckBox = (CheckBox) findViewById(R.id.specials);
        quickSearchField = (EditText) findViewById(R.id.quick_search);
        quickSearchButton = (ImageButton) findViewById(R.id.quick_search_button);
        cancelButton = (Button) findViewById(R.id.button_cancel);
        searchButton = (Button) findViewById(R.id.button_search);
        buttonsLayout = (LinearLayout) findViewById(R.id.buttons);
        SearchQuery filter = AppUtils.getIntentExtra(getIntent(), "filter", null);
        Boolean specials = false;
        if (filter != null) {
            this.searchFilter = filter;
            if (this.searchFilter.filter.specials != null) {
                specials = (this.searchFilter.filter.specials.equals("1"));
            }
        }
        // This runs before the listener below is attached, so the initial state does not write to
        // searchFilter.
        specialsCheckBox.setChecked(specials);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        // Specials is stored as "1" when checked and as null when unchecked.
        specialsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    searchFilter.filter.specials = "1";
                } else {
                    searchFilter.filter.specials = null;
                }
            }
        });
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Clears the dialog field marker and any keyword that came in with the intent's
                // filter, so neither is sent with the full search.
                searchFilter.field = null;
                searchFilter.filter.keyword = null;
                // Logs the search to analytics, with the query's JSON as the label, before
                // launching the list screen.
                App.getServices().getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory("Vehicle")
                        .setAction("Search")
                        .setLabel(searchFilter.toJson().toString())
                        .build());
                Intent data = new Intent();
                data.putExtra("filter", searchFilter);
                launchActivityForResult(App.getServices().getVehicleListActivity(), data, 5);
            }
        });
        // Hides the bottom buttons while the soft keyboard is shown and shows them again when it
        // hides.
        rootLayout.setKeyboardListener(new KeyboardDetectorRelativeLayout.KeyboardListener() {
            @Override
            public void onKeyboardShown() {
                buttonsLayout.setVisibility(View.GONE);
            }

            @Override
            public void onKeyboardHidden() {
                buttonsLayout.setVisibility(View.VISIBLE);
            }
        });
        quickSearchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Quick search ignores every form criterion: it sends a fresh query that holds
                // only the trimmed, URL-encoded keyword. Blank input shows a toast instead.
                String keyword = quickSearchField.getText().toString().trim();
                if (!keyword.equals("")) {
                    SearchQuery quickSearch = new SearchQuery();
                    quickSearch.filter.keyword = URLEncoder.encode(keyword);
                    App.getServices().getTracker().send(new HitBuilders.EventBuilder()
                            .setCategory("Vehicle")
                            .setAction("Search")
                            .setLabel(quickSearch.toJson().toString())
                            .build());

                    Intent data = new Intent();
                    data.putExtra("filter", quickSearch);
                    data.setClass(InventoryActivity.this, App.getServices().getVehicleListActivity());
                    startActivityForResult(data, 5);
                } else {
                    Toast.makeText(InventoryActivity.this, R.string.input_keyword_, Toast.LENGTH_SHORT).show();
                }
            }
        });
        quickSearchField.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean res = false;
                // Enter fires the quick search only on the non-down event, so one key press (down,
                // then up) runs it once; the down event returns false and passes on.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() != KeyEvent.ACTION_DOWN) {
                    quickSearchButton.performClick();
                    res = true;
                }
                return res;
            }
        });
        // Condition: "1" for new only, "2" for used only, null for both or none
        newCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Any condition change wipes every other criterion and resets each label to its
                // "all" text. The condition is set afterwards, so the reset cannot undo it.
                clearFilter();
                // XOR is true when exactly one box is checked. Example: new just checked (true)
                // with used unchecked (false) gives true, so the condition is "1"; checking used
                // as well gives true ^ true = false, so the condition is null.
                if (usedCheckBox.isChecked() ^ isChecked) {
                    searchFilter.filter.condition = isChecked ? "1" : "2";
                } else {
                    searchFilter.filter.condition = null;
                }
            }
        });
        usedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                clearFilter();
                // Mirrors the new-checkbox logic with the values swapped: used alone gives "2",
                // new alone gives "1".
                if (newCheckBox.isChecked() ^ isChecked) {
                    searchFilter.filter.condition = isChecked ? "2" : "1";
                } else {
                    searchFilter.filter.condition = null;
                }
            }
        });
        yearsText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                // Stays disabled until the request or dialog ends, so a second tap cannot start a
                // second request.
                yearsText.setEnabled(false);
                searchFilter.field = "year";
                // The current bounds are saved for restoreFilter and passed on as the dialog's
                // preset min and max; either one may be null.
                savedYearMin = searchFilter.filter.minYear;
                savedYearMax = searchFilter.filter.maxYear;
                List<String> years = new LinkedList<String>();
                years.add(savedYearMin);
                years.add(savedYearMax);
                showOptionDialog("year", yearsText, years);

            }
        });
        pricesText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                pricesText.setEnabled(false);
                searchFilter.field = "SField_Price";
                savedPriceMin = searchFilter.filter.minPrice;
                savedPriceMax = searchFilter.filter.maxPrice;
                List<String> prices = new LinkedList<String>();
                prices.add(savedPriceMin);
                prices.add(savedPriceMax);
                showOptionDialog("SField_Price", pricesText, prices);
            }
        });
        bodiesText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                bodiesText.setEnabled(false);
                searchFilter.field = "standardbody";
                // The dialog gets a copy for its checkmarks, while selectedOptions keeps the live
                // list so a cancel or a failure can restore it; null means nothing was chosen.
                List<String> choosedBodies = searchFilter.filter.bodyStyles != null ? new ArrayList<String>(searchFilter.filter.bodyStyles) : null;
                selectedOptions = searchFilter.filter.bodyStyles;
                showOptionDialog("standardbody", bodiesText, choosedBodies);
            }
        });
        makesText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                makesText.setEnabled(false);
                searchFilter.field = "make";
                List<String> choosedMakes = searchFilter.filter.makes != null ? new ArrayList<String>(searchFilter.filter.makes) : null;
                selectedOptions = searchFilter.filter.makes;
                showOptionDialog("make", makesText, choosedMakes);
            }
        });
        modelsText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {

                modelsText.setEnabled(false);
                searchFilter.field = "model";
                List<String> choosedModels = searchFilter.filter.models != null ? new ArrayList<String>(searchFilter.filter.models) : null;
                selectedOptions = searchFilter.filter.models;
                showOptionDialog("model", modelsText, choosedModels);
            }
        });
        statesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {

                statesText.setEnabled(false);
                searchFilter.field = "state";
                List<String> choosedStates = searchFilter.filter.states != null ? new ArrayList<String>(searchFilter.filter.states) : null;
                selectedOptions = searchFilter.filter.states;
                showOptionDialog("state", statesText, choosedStates);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Shows the buttons again on return, in case the keyboard listener left them hidden.
        buttonsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Resets the query through resetFilter and returns each criterion label to its "all" text;
     * each new/used checkbox change runs it.
     */
    private void clearFilter() {
        searchFilter.resetFilter();
        yearsText.setText(R.string.all_years);
        pricesText.setText(R.string.all_prices);
        bodiesText.setText(R.string.all_body_styles);
        makesText.setText(R.string.all_makes);
        modelsText.setText(R.string.all_models);
        statesText.setText(R.string.all_states);
    }

    /**
     * Opens a min/max picker over the given values; the last constructor flag marks price mode. On
     * selection the label shows "min - max", and the matching field stores the bounds, with "No
     * Min" and "No Max" turned into null. Cancel restores the saved bounds, and any dismissal
     * re-enables the tapped view.
     */
    private void showRangeDialog(final String field, String[] values, final View view, String min, String max) {
        DistanceDialog dialog = new DistanceDialog(this, values, min, max, field.equals("SField_Price"));
        dialog.setTitle(getDialogTitle(field));
        dialog.setDistanceListener(new DistanceDialog.DistanceListener() {
            public void onDistanceSelected(String min, String max) {
                String minValue = min;
                String maxValue = max;
                ((TextView) view).setText(min + " - " + max);
                // Only the stored values are mapped here; the label set above keeps the raw "No
                // Min" or "No Max" text.
                if (min.equals("No Min")) {
                    minValue = null;
                }
                if (max.equals("No Max")) {
                    maxValue = null;
                }
                if (field.equals("SField_Price")) {
                    searchFilter.filter.minPrice = minValue;
                    searchFilter.filter.maxPrice = maxValue;
                }
                if (field.equals("year")) {
                    searchFilter.filter.minYear = minValue;
                    searchFilter.filter.maxYear = maxValue;
                }
            }

            public void onCancel() {
                restoreFilter(field);
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                view.setEnabled(true);
            }
        });
        dialog.show();
    }

    // Expands the lowest and highest prices into steps of 1000
    private String[] buildPriceOptions(String[] values) {
        // Reads only the first and last entries, treating the first as the lowest and the last as
        // the highest; a non-numeric entry throws NumberFormatException. Each is rounded down to a
        // multiple of 1000. Example: 2500 and 7300 give a start of 2000 and a count of (7000 +
        // 1000 - 2000) / 1000 + 1 = 7, so the options run from 2000 to 8000.
        Integer currentPrice = Integer.parseInt(values[0]) / 1000 * 1000;
        int optionsCount = ((Integer.parseInt(values[values.length - 1]) / 1000 * 1000) + 1000 - currentPrice) / 1000 + 1;
        String options[] = new String[optionsCount];
        for (int i = 0; i < options.length; i++) {
            options[i] = String.valueOf(currentPrice);
            currentPrice += 1000;
        }
        return options;
    }

    // Puts back the field's values that showOptionDialog cleared for its options request, when
    // the request fails or finds nothing and when its dialog is cancelled
    private void restoreFilter(String field) {
        if (field.equals("year")) {
            searchFilter.filter.minYear = savedYearMin;
            searchFilter.filter.maxYear = savedYearMax;
        }
        if (field.equals("SField_Price")) {
            searchFilter.filter.minPrice = savedPriceMin;
            searchFilter.filter.maxPrice = savedPriceMax;
        }
        // List fields get back the same list object held in selectedOptions, not a copy.
        if (field.equals("standardbody")) {
            searchFilter.filter.bodyStyles = selectedOptions;
        }
        if (field.equals("make")) {
            searchFilter.filter.makes = selectedOptions;
        }
        if (field.equals("model")) {
            searchFilter.filter.models = selectedOptions;
        }
        if (field.equals("state")) {
            searchFilter.filter.states = selectedOptions;
        }
    }

    /**
     * Handles one criterion edit: it clears the field, loads its options using the rest of the
     * query, then picks a dialog. isMultiOption goes to loadFilterOptions and is set for body,
     * make and state but not for model. choosedOptions holds the earlier min and max for year and
     * price, or the earlier selection (possibly null) for list fields.
     */
    private void showOptionDialog(final String field, final TextView view, final List<String> choosedOptions) {
        Boolean isMultiOption = false;
        if (field.equals("year")) {
            searchFilter.filter.maxYear = null;
            searchFilter.filter.minYear = null;
        }
        if (field.equals("SField_Price")) {
            searchFilter.filter.maxPrice = null;
            searchFilter.filter.minPrice = null;
        }
        if (field.equals("standardbody")) {
            searchFilter.filter.bodyStyles = null;
            isMultiOption = true;
        }
        if (field.equals("make")) {
            searchFilter.filter.makes = null;
            isMultiOption = true;
        }
        if (field.equals("model")) {
            searchFilter.filter.models = null;
        }
        if (field.equals("state")) {
            searchFilter.filter.states = null;
            isMultiOption = true;
        }

        showLoadingProgress();
        App.getServices().getApiClient().loadFilterOptions(this, searchFilter, isMultiOption).continueWith(new Continuation<String[], Object>() {

            @Override
            public Object then(Task<String[]> result) {
                // On error or on an empty option list, the field is restored and the view
                // re-enabled here, because no dialog will open to do it.
                if (result.isFaulted()) { // error
                    view.setEnabled(true);
                    restoreFilter(field);
                    showError(result.getError());
                } else {
                    final String[] options = result.getResult();
                    if (options == null || options.length == 0) {
                        view.setEnabled(true);
                        restoreFilter(field);
                        Toast.makeText(InventoryActivity.this, R.string.no_results_vehicle_listing_text1, Toast.LENGTH_SHORT).show();
                        hideProgress();
                    } else if (field.equals("SField_Price") || field.equals("year")) {
                        // Price options from the API are expanded into steps of 1000; years are
                        // shown as returned. Indexes 0 and 1 of choosedOptions are the saved min
                        // and max.
                        if (field.equals("SField_Price")) {
                            showRangeDialog(field, buildPriceOptions(options), view, choosedOptions.get(0), choosedOptions.get(1));
                        } else {
                            showRangeDialog(field, options, view, choosedOptions.get(0), choosedOptions.get(1));
                        }
                        hideProgress();
                    } else {
                        // checked[i] is set for each option whose text, with any bracketed digits
                        // removed and trimmed, equals an earlier choice; for example "Sedan [12]"
                        // matches "Sedan". The positive handler below reads this same array to
                        // build the new selection.
                        final boolean[] checked = new boolean[options.length];
                        if (choosedOptions != null) {
                            for (String choosedOptionsString : choosedOptions) {
                                for (int i = 0; i < options.length; i++) {
                                    String optionsString = options[i].replaceAll("\\[\\d*\\]", "").trim();
                                    if (choosedOptionsString.equals(optionsString)) {
                                        checked[i] = true;
                                    }
                                }
                            }
                        }

                        showMultiChoiceDialog(getDialogTitle(field), options, checked, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Builds the comma-joined label and the new list from the cleaned
                                // option texts. An empty selection stores an empty list, not null,
                                // and shows the field's "all" label.
                                List<String> selected = new ArrayList<String>();
                                StringBuffer text = new StringBuffer();
                                for (int i = 0; i < options.length; i++) {
                                    if (checked[i]) {
                                        if (text.length() != 0) {
                                            text.append(",");
                                        }
                                        text.append(options[i].replaceAll("\\[\\d*\\]", "").trim());
                                        selected.add(options[i].replaceAll("\\[\\d*\\]", "").trim());
                                    }
                                }
                                view.setText(text.toString());
                                if (field.equals("standardbody")) {
                                    searchFilter.filter.bodyStyles = selected;
                                    if (selected.size() == 0) {
                                        view.setText("All Bodies");
                                    }
                                }
                                if (field.equals("make")) {
                                    searchFilter.filter.makes = selected;
                                    if (selected.size() == 0) {
                                        view.setText(R.string.all_makes);
                                    }
                                }
                                if (field.equals("model")) {
                                    searchFilter.filter.models = selected;
                                    if (selected.size() == 0) {
                                        view.setText(R.string.all_models);
                                    }
                                }
                                if (field.equals("state")) {
                                    searchFilter.filter.states = selected;
                                    if (selected.size() == 0) {
                                        view.setText(R.string.all_states);
                                    }
                                }
                            }
                        }, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int pos) {
                                // The negative button puts back the list saved before the dialog
                                // opened.
                                restoreFilter(field);
                            }
                        }, view);
                        hideProgress();
                    }
                }

                // The continuation's return value is unused, so it returns null.
                return null;
            }
        });
    }


}
