/*
 * Builds the SearchFilter that the dealer list screen runs. It starts from the intent's "filter"
 * extra or a new filter, and the new/used check boxes, the makes and distance pickers and the
 * keyword field each change it in place. Either search action passes it to DealersActivity.
 * Picking makes or distance first asks the API for the allowed values, with sortBy naming that
 * facet, then shows a dialog whose choice is written back into the filter and shown in a text
 * view. Toggling either check box first wipes the keyword, makes, distance and sortBy, both in the
 * filter and on screen.
 */
package com.elvovel.dealers;

import bolts.Continuation;
import bolts.Task;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.elvovel.activity.App;
import com.elvovel.activity.BaseActivity;
import com.elvovel.component.DistanceDialog;
import com.elvovel.roaddealer.R;
import com.elvovel.util.AppUtils;

import java.util.ArrayList;

public class DealerSearchActivity extends BaseActivity {

    /**
     * The single filter shared by every handler; it is changed in place and put whole into the
     * launch intent.
     */
    private SearchFilter filter;

    private EditText keywordField;
    private CheckBox newCheckBox;
    private CheckBox usedCheckBox;
    private TextView makesText;
    private TextView distanceText;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dealer_search);

        this.filter = AppUtils.getIntentExtra(getIntent(), "filter", new SearchFilter());

        makesText = (TextView)findViewById(R.id.text_makes);
        distanceText = (TextView)findViewById(R.id.text_distance);
        keywordField = (EditText)findViewById(R.id.searchField);
        newCheckBox = (CheckBox)findViewById(R.id.checkbox_new);
        usedCheckBox = (CheckBox)findViewById(R.id.checkbox_used);

        newCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // clearFilter leaves newUsed alone, so it is worked out fresh just below.
                clearFilter();

                // XOR is true when exactly one box is ticked. Example: ticking new while used is
                // clear gives "1"; unticking new while used stays ticked gives "2". Both or
                // neither leave newUsed null, which sends no condition at all.
                if (usedCheckBox.isChecked() ^ isChecked) {
                    filter.newUsed = isChecked ? "1" : "2";
                }
                else {
                    filter.newUsed = null;
                }
            }
        });

        usedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                clearFilter();

                if (newCheckBox.isChecked() ^ isChecked) {
                    // This is the mirror of the new-box rule: with exactly one box ticked, "2"
                    // means used and "1" means new.
                    filter.newUsed = isChecked ? "2" : "1";
                }
                else {
                    filter.newUsed = null;
                }
            }
        });

        makesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // false selects the makes facet, and true selects distance.
                chooseFilter(false);
            }
        });

        distanceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseFilter(true);
            }
        });
    }

    public void cancelAction(View v)
    {
        // Closes the screen without launching a search, and the filter is discarded.
        finish();
    }

    public void keywordSearchAction(View v)
    {
        String keyword = keywordField.getText().toString();
        // An empty keyword does nothing: no filter change and no launch.
        if ( ! TextUtils.isEmpty(keyword))
        {
            // Once keyword is set, SearchFilter.toJson sends only the keyword and drops every
            // other criterion.
            filter.keyword = keyword;

            Intent intent = new Intent();
            intent.putExtra("filter", filter);
            launchActivity(DealersActivity.class, intent);
        }
    }

    public void showResultsAction(View v)
    {
        // With the keyword null, toJson sends the structured criteria instead.
        filter.keyword = null;
        
        Intent intent = new Intent();
        intent.putExtra("filter", filter);
        launchActivity(DealersActivity.class, intent);
    }

    private void clearFilter()
    {
        // Only keyword, makes, sortBy and distance are reset. newUsed, orderBy, offset, limit and
        // the check boxes keep their state.
        filter.clear();

        keywordField.setText("");
        makesText.setText("");
        distanceText.setText("");
    }

    private void chooseFilter(final boolean distance) {

        // The keyword is cleared so the value lookup uses the structured where clause. sortBy
        // tells toJson to omit the limit pair and, for makes, to drop the current make choice.
        filter.keyword = null;
        if (distance) {
            filter.sortBy = "distance";
        }
        else {
            filter.sortBy = "make";
        }

        showLoadingProgress();

        App.getServices()
                .getApiClient()
                .getSearchValues(this, filter)
                .continueWith(new Continuation<String[], Object>()
                {
                    @Override
                    public Object then(Task<String[]> result)
                    {
                        if (result.isFaulted())
                        {
                            showError(result.getError());
                        }
                        else
                        {
                            final String[] items = result.getResult();

                            // items are the values the API returned for the requested facet,
                            // either distances or makes.
                            if (distance) {
                                // The dialog gets the current min and max so it can start from the
                                // earlier choice.
                                DistanceDialog distanceDialog = new DistanceDialog(
                                        DealerSearchActivity.this,
                                        items,
                                        filter.distanceMin,
                                        filter.distanceMax,
                                        false);
                                distanceDialog.setTitle("Choose Distance");
                                distanceDialog.setDistanceListener(new DistanceDialog.DistanceListener() {
                                    @Override
                                    public void onCancel() {

                                    }

                                    @Override
                                    public void onDistanceSelected(String minDistance, String maxDistance) {
                                        filter.distanceMin = minDistance;
                                        filter.distanceMax = maxDistance;

                                        // The labels "No Min" and "No Max" mean no bound and are
                                        // stored as null, so toJson leaves that key out. The text
                                        // view still shows the raw labels, for example "No Min -
                                        // 50".
                                        if (minDistance.equals("No Min")) {
                                            filter.distanceMin = null;
                                        }
                                        else {
                                            filter.distanceMin = minDistance;
                                        }
                                        if (maxDistance.equals("No Max")) {
                                            filter.distanceMax = null;
                                        }
                                        else {
                                            filter.distanceMax = maxDistance;
                                        }

                                        distanceText.setText(minDistance + " - " + maxDistance);
                                    }
                                });
                                distanceDialog.show();
                            }
                            else {
                                // The flags start true for makes already in the filter. Each
                                // chosen make marks its first equal item, and chosen makes missing
                                // from the new list are not marked.
                                boolean selected[] = new boolean[items.length];

                                if (filter.makes != null) {
                                    for (int i = 0; i < filter.makes.size(); i++) {
                                        for (int j = 0; j < items.length; j++) {
                                            if (filter.makes.get(i).equals(items[j])) {
                                                selected[j] = true;
                                                break;
                                            }
                                        }
                                    }
                                }

                                // The OK listener reads its choices from this same selected array,
                                // so the ticks must end up there.
                                showMultiChoiceDialog(
                                        "Choose Makes",
                                        items,
                                        selected,
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ArrayList<String> makesList = new ArrayList<String>();

                                                for (int i = 0; i < selected.length; i++) {
                                                    if (selected[i]) {
                                                        // Makes are collected in the order the API listed
                                                        // them, not the order they were ticked.
                                                        makesList.add(items[i]);
                                                    }
                                                }

                                                // For example, ["Ford", "Kia"] shows as "Ford, Kia".
                                                // Ticking nothing gives an empty list rather than
                                                // null, so toJson still sends an empty make array.
                                                makesText.setText(TextUtils.join(", ", makesList));

                                                filter.makes = makesList;
                                            }
                                        },
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        },
                                        makesText);

                            }

                            // Progress is hidden only on success, right after the dialog is shown;
                            // the fault path relies on showError.
                            hideProgress();
                        }
                        return null;
                    }
                });
    }
}
