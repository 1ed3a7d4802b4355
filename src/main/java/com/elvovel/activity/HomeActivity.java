/*
 * Home screen with three click handlers, each taking a View. One opens the vehicle list (a class
 * supplied by App.getServices()) filtered to specials and flagged as opened from home, and the
 * others open inventory and the garage. On start it opens any push-notification attachment found
 * in the launching intent.
 */
package com.elvovel.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.elvovel.model.Attachment;
import com.elvovel.roaddealer.R;
import com.elvovel.util.AppUtils;
import com.elvovel.util.SearchQuery;

public class HomeActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Read in onStart rather than onCreate, so the attachment is handled again each time the
		// screen restarts with the same intent.
		Attachment attachment = AppUtils.getIntentExtra(getIntent(), "push_notification_bundle_key", null);
		if (attachment != null) {
			openPushNotification(attachment);
		}
	}
	
	public void specialsAction(View v) {
		SearchQuery search = new SearchQuery();
		search.filter.specials = "1";
		
		Intent intent = new Intent();
		intent.putExtra("filter", search);
		intent.putExtra("fromHome", true);
		launchActivity(App.getServices().getVehicleListActivity(), intent);
	}

	public void inventoryAction(View v) {
		launchActivity(InventoryActivity.class);
	}

	public void garageAction(View v) {
		launchActivity(MyGarageActivity.class);
	}
}
