/*
 * Shows a vehicle's features grouped by category. onCreate reads the "vuid" extra and calls
 * loadFeatures, which asks the API client for a map from category name to option strings. On
 * success each map entry becomes a vertical group: a bold label, then one row per option holding a
 * checkmark image and the option text. The groups are appended to the vehicle_features layout in
 * the map's iteration order.
 */
package com.elvovel.activity;

import bolts.Task;
import bolts.Continuation;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvovel.roaddealer.R;
import com.elvovel.util.AppUtils;

import java.util.List;
import java.util.Map;

public class VehicleFeaturesActivity extends BaseActivity {
    /**
     * Read from the "vuid" extra; when it is absent, null is still passed to the fetch.
     */
    private String vehicleUid;
    /**
     * Receives one child group per category; nothing here ever removes children.
     */
    private LinearLayout featuresLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vehicle_features);
        featuresLayout=(LinearLayout)findViewById(R.id.vehicle_features);
        vehicleUid = AppUtils.getIntentExtra(getIntent(), "vuid", null);
        loadFeatures();
    }

    /**
     * Starts the features fetch; nothing is cleared first. Each call appends groups to
     * featuresLayout, so calling it twice would duplicate them.
     */
    private void loadFeatures() {
        showLoadingProgress();
        App.getServices().getApiClient().getVehicleFeatures(this, vehicleUid)
                .continueWith(
                        new Continuation<Map<String, java.util.List<String>>, Object>() {
                            @Override
                            public Object then(Task<Map<String, java.util.List<String>>> result) {
                                // On a fault only showError runs, so no groups are added.
                                if (result.isFaulted()) {
                                    showError(result.getError());
                                } else {
                                   Map<String, java.util.List<String>> options = result.getResult();
                                    // For a null map, showProgress is called with "No data";
                                    // hideProgress then runs after both the null and the non-null
                                    // branch.
                                    if(options!=null) {
                                        // One group per feature category: a bold title followed by checkmarked options
                                        for (Map.Entry<String, java.util.List<String>> entry : options.entrySet()) {
                                            LinearLayout optionGroup = new LinearLayout(VehicleFeaturesActivity.this);
                                            optionGroup.setOrientation(LinearLayout.VERTICAL);
                                            TextView groupLabel = new TextView(VehicleFeaturesActivity.this);
                                            groupLabel.setTypeface(Typeface.DEFAULT_BOLD);
                                            groupLabel.setText(entry.getKey());
                                            groupLabel.setTextColor(Color.BLACK);
                                            groupLabel.setGravity(Gravity.CENTER_VERTICAL);
                                            // setPadding takes pixels: 5 on the sides and 10 above
                                            // and below the title.
                                            groupLabel.setPadding(5, 10, 5, 10);
                                            optionGroup.addView(groupLabel);
                                            // An empty option list still yields a group that shows
                                            // only its label.
                                            for (String option : entry.getValue()) {
                                                ImageView checkMark = new ImageView(VehicleFeaturesActivity.this);
                                                checkMark.setBackgroundResource(R.drawable.options_checkmark);

                                                LinearLayout optionLayout = new LinearLayout(VehicleFeaturesActivity.this);
                                                optionLayout.setPadding(5, 3, 5, 3);
                                                TextView optionText = new TextView(VehicleFeaturesActivity.this);
                                                optionText.setText(option);
                                                optionText.setTextColor(Color.BLACK);
                                                optionText.setPadding(5, 3, 5, 3);
                                                optionText.setGravity(Gravity.CENTER_VERTICAL);

                                                // The checkmark sits in its own layout that is
                                                // matched to the row height and centers vertically,
                                                // so the mark stays level with option text of any
                                                // height.
                                                LinearLayout checkLayout = new LinearLayout(VehicleFeaturesActivity.this);
                                                checkLayout.addView(checkMark, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                                checkLayout.setGravity(Gravity.CENTER_VERTICAL);
                                                optionLayout.addView(checkLayout, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                                                optionLayout.addView(optionText);
                                                optionGroup.addView(optionLayout);
                                            }

                                            // Each group is attached only after all its option
                                            // rows are built.
                                            featuresLayout.addView(optionGroup);
                                        }
                                    } else {
                                        showProgress("No data");
                                    }
                                    hideProgress();
                                }
                                return null;
                            }
                        }
                );

    }
}
