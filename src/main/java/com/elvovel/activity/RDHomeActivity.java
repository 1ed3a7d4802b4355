package com.elvovel.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.elvovel.dealers.DealersActivity;
import com.elvovel.model.Attachment;
import com.elvovel.roaddealer.R;
import com.elvovel.util.AppUtils;
import com.elvovel.util.SearchQuery;

/**
 * Home screen whose button handlers open buying, selling, dealer search and contact actions.
 */
public class RDHomeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Read in onStart so it is checked each time the screen becomes visible. When a push
		// attachment is present, it is opened and home closes so it is not left underneath.
		Attachment push = AppUtils.getIntentExtra(getIntent(), "push_notification_bundle_key", null);
		if (push != null) {
			openPushNotification(push);
			finish();
		}
	}

	/**
	 * Opens the screen for buying figures
	 * 
	 * @param v
	 *            Not used
	 */
	public void buyFigure(View v) {
		launchActivity(BuyFiguresActivity.class);
	}

	/**
	 * Opens the vehicle listing with an empty search filter
	 * 
	 * @param v
	 *            Not used
	 */
	public void buy(View v) {
		SearchQuery search = new SearchQuery();
		Intent intent = new Intent();
		intent.putExtra("filter", search);
		intent.putExtra("fromHome", true);
		launchActivity(VehicleListingActivity.class, intent);
	}

	/**
	 * Checks if IGNITE is installed on the device. If so launch the package. If not send to google play. 
	 * 
	 * @param v
	 *            Not Used
	 */
	public void sell(View v) {
		// launchPackage returning false means the app could not be started, so its store page is
		// opened instead.
		if (!launchPackage(this, "com.elvovel.ignite")) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.elvovel.ignite")));
		}
	}

	public void findDealer(View v) {
		launchActivity(DealersActivity.class);
	}

	@Override
	public void contactUsAction(View v) {
		showCallDialog("555-555-0100");
	}
}
