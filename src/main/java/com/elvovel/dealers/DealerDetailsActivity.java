/*
 * Shows one dealer's profile. It reads the dealer id from the launching intent, asks the API
 * client for that dealer, and when the task completes it tracks the view and fills the header,
 * logo, address, call button, welcome text, map panel and one call button per department. The map
 * is looked up separately in onResume, and only when Google Play services report success.
 * placeMarker draws only if the map exists by the time the profile arrives; otherwise no marker is
 * placed. The two inventory actions pass a SearchQuery limited to this dealer id to the vehicle
 * listing screen.
 */
package com.elvovel.dealers;

import bolts.Continuation;
import bolts.Task;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.elvovel.activity.App;
import com.elvovel.activity.BaseActivity;
import com.elvovel.activity.VehicleListingActivity;
import com.elvovel.model.Dealer;
import com.elvovel.model.Department;
import com.elvovel.model.DealerProfile;
import com.elvovel.roaddealer.R;
import com.elvovel.util.AppUtils;
import com.elvovel.util.ImageSizer;
import com.elvovel.util.SearchQuery;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class DealerDetailsActivity extends BaseActivity {

    /**
     * Boxed, so it is null when the intent carries no "dealerID" extra; the same value goes to
     * getDealer and into both inventory filters.
     */
    private Integer dealerId;
    private TextView titleText;
    private ImageView image;
    private ProgressBar loadingBar;
    private TextView addressText;
    private Button callButton;
    private TextView descriptionTitle;
    private TextView descriptionBody;
    private TextView mapDealerTitle;
    private TextView mapDealerAddress;
    private Button directionsButton;
    /**
     * Null until initMap gets it from the map fragment; once it is set, later resumes skip the
     * lookup.
     */
    private GoogleMap map;
    private LinearLayout departmentsLayout;

    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dealer_details);

        // The id is the "dealerID" extra that DealersActivity puts on the intent when a row is
        // tapped.
        this.dealerId = AppUtils.getIntentExtra(getIntent(), "dealerID", null);

        titleText = (TextView)findViewById(R.id.dealer_title);
        // This view is found through the Play services library's R class rather than the app's own
        // R.
        image = (ImageView)findViewById(com.google.android.gms.R.id.image);
        loadingBar = (ProgressBar)findViewById(R.id.loading);
        addressText = (TextView)findViewById(R.id.address);
        callButton = (Button)findViewById(R.id.call);
        descriptionTitle = (TextView)findViewById(R.id.description_title);
        descriptionBody = (TextView)findViewById(R.id.description_body);
        mapDealerTitle = (TextView)findViewById(R.id.map_dealer_title);
        mapDealerAddress = (TextView)findViewById(R.id.map_dealer_address);
        directionsButton = (Button)findViewById(R.id.directionsButton);
        departmentsLayout = (LinearLayout)findViewById(R.id.departmentsLayout);

        // The progress indicator is hidden only on the success path of the continuation below; the
        // fault path calls showError instead.
        showLoadingProgress();
        
        // continueWith runs its continuation whether the task succeeded or failed, so isFaulted
        // decides which branch the result takes.
        App.getServices()
            .getApiClient()
            .getDealer(this, dealerId)
            .continueWith(new Continuation<DealerProfile, Object>()
            {
                @Override
                public Object then(Task<DealerProfile> result) 
                {
                    if (result.isFaulted())
                    {
                        showError(result.getError());
                    }
                    else
                    {
                        DealerProfile dealer = result.getResult();

                        // The analytics label is the whole profile serialized to JSON, not just
                        // its id.
                        App.getServices().getTracker().send(new HitBuilders.EventBuilder()
                                .setCategory("Dealer")
                                .setAction("View")
                                .setLabel(dealer.toJson().toString())
                                .build());

                        showDealer(dealer);
                        // Progress is hidden only after showDealer has filled every view.
                        hideProgress();
                    }

                    return null;
                }
            });
    }
    
    @Override
    public void onResume() 
    {
        super.onResume();
        
        // The check repeats on every resume; initMap's null check keeps repeated calls cheap once
        // the map exists.
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        
        if (resultCode == ConnectionResult.SUCCESS)
        {
            initMap();
        }
        else if (
            resultCode == ConnectionResult.SERVICE_MISSING || 
            resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED || 
            resultCode == ConnectionResult.SERVICE_DISABLED
        )
        {
            // Only these three codes get the Play services error dialog, shown with request code
            // 0; any other failure code shows nothing.
            GooglePlayServicesUtil.getErrorDialog(resultCode, this, 0).show();
        }
    }

    public void viewNewInventoryAction(View v)
    {
        SearchQuery query = new SearchQuery();
        // The condition carries "1" (new), the same "1"/"2" newUsed codes that
        // DealerSearchActivity writes; the listing screen searches that dealer's new cars.
        query.filter.condition = "1";
        query.filter.dealerId = dealerId;
        Intent intent = new Intent();
        // The query travels under the "filter" key, the key the listing screen is given it by.
        intent.putExtra("filter", query);
        launchActivity(VehicleListingActivity.class, intent);
    }

    public void viewUsedInventoryAction(View v)
    {
        SearchQuery query = new SearchQuery();
        // Same as the new-inventory action, but with "2" (used) as the condition.
        query.filter.condition = "2";
        query.filter.dealerId = dealerId;
        Intent intent = new Intent();
        intent.putExtra("filter", query);
        launchActivity(VehicleListingActivity.class, intent);
    }

    private void initMap()
    {
        if (this.map == null)
        {
            // getMap can return null, for example before the map is ready; map then stays null and
            // the next onResume tries again.
            this.map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
            if (this.map != null)
            {

            }
        }
    }

    private void placeMarker(Dealer dealer)
    {
        if (this.map != null && dealer != null)
        {
            // parseLatLng may give null, for example when the dealer has no usable coordinates;
            // the map is then left untouched.
            LatLng position = dealer.parseLatLng();
            if (position != null)
            {
                // Clearing first keeps a single marker on the map even if this runs more than
                // once.
                this.map.clear();
                this.map.addMarker(new MarkerOptions()
                                .position(position)
                                .title(dealer.getName())
                                .snippet(dealer.getAddress())
                                .icon(BitmapDescriptorFactory
                                        .defaultMarker(BitmapDescriptorFactory.HUE_RED))
                );
                // moveCamera jumps straight to the dealer without animation and keeps the current
                // zoom.
                this.map.moveCamera(CameraUpdateFactory.newLatLng(position));
            }
        }
    }

    private void showDealer(final DealerProfile profile)
    {
        titleText.setText(profile.getName());

        // The logo URL is rewritten for a 160x120 image, and no_photo shows until it loads. The
        // callback hides loadingBar whether or not the load failed, because the exception is
        // ignored.
        Ion.with(this)
                .load(ImageSizer.resizeImageUrl(profile.getLogo(), 160, 120))
                .withBitmap()
                .placeholder(R.drawable.no_photo)
                .intoImageView(image)
                .setCallback(new FutureCallback<ImageView>() {
                    @Override
                    public void onCompleted(Exception exception, ImageView imageView) {
                        loadingBar.setVisibility(View.GONE);
                    }
                });

        // The address spans two lines: the street address, then the full address line.
        String fullAddress = profile.getAddress()
                + "\n"
                + profile.getFullAddress();

        addressText.setText(fullAddress);

        callButton.setText(profile.getMainPhone());
        callButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // profile is final, so the listener always dials the main phone of the profile
                // this method was given.
                showCallDialog(profile.getMainPhone());
            }
        });

        // This builds, for example, "Welcome to <name> of <city>, <state>!" from the profile's
        // fields.
        descriptionTitle.setText(
                "Welcome to "
                    + profile.getName()
                    + " of "
                    + profile.getCity()
                    + ", "
                    + profile.getState()
                    + "!");
        descriptionBody.setText(profile.getServicesDescription());

        // The profile is passed where a Dealer is expected, so the marker takes its name, address
        // and coordinates from it.
        placeMarker(profile);

        // The map panel copies the texts set above so it matches the header exactly.
        mapDealerTitle.setText(titleText.getText());
        mapDealerAddress.setText(addressText.getText());

        directionsButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                openDirections(profile);
            }
        });

        // A null department list adds no buttons, and so does an empty one.
        if (profile.getDepartments() != null)
        {
            for (int i = 0; i < profile.getDepartments().size(); i++)
            {
                final Department department = profile.getDepartments().get(i);

                Button button = (Button)getLayoutInflater().inflate(R.layout.department_button, null);
                // Each button shows the department name and its phone number separated by a space,
                // and tapping it offers to call that number.
                button.setText(department.getName() + " " + department.getMainPhone());
                button.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        showCallDialog(department.getMainPhone());
                    }
                });

                // Buttons are appended in list order to the departments layout.
                departmentsLayout.addView(button);
            }
        }
    }

}
