/*
 * Adds dealer details and a map to the base vehicle details screen. onResume checks Google Play
 * services, gets the map from the fragment once, and places a marker at the dealer's coordinates.
 * populateVehicle fills the call, email, website and address views. It also adds the marker if the
 * map already exists, so the marker appears whichever of the two finishes first. findViews looks
 * up the extra views after the base class has found its own.
 */
package com.elvovel.activity;

import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.elvovel.model.Dealer;
import com.elvovel.model.DealerProfile;
import com.elvovel.model.Vehicle;
import com.elvovel.roaddealer.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

public class RDVehicleDetailsActivity extends VehicleDetailsActivity {

	private TextView contactTitleText;
	private TextView dealerContactText;
	private TextView dealerAddressText;
	private Button emailButton;
	private Button websiteButton;
	private Button callButton;
	/**
	 * Stays null until initMap gets it from the fragment and is then kept for later resumes.
	 */
	private GoogleMap map;

	protected void onResume() {
		super.onResume();
		// Results other than success and the three listed do nothing, so the map is simply not set
		// up.
		int checkAvail = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (checkAvail == ConnectionResult.SUCCESS) {
			initMap();
		} else if (checkAvail == ConnectionResult.SERVICE_MISSING || checkAvail == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
				|| checkAvail == ConnectionResult.SERVICE_DISABLED) {
			GooglePlayServicesUtil.getErrorDialog(checkAvail, this, 0).show();
		}
	}

	private void initMap() {
		// Runs only while the map is still null, so repeated resumes do not add the marker again.
		if (map == null) {
			map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
			if (map != null) {
				addDealerMarker();
			}
		}
	}

	private void addDealerMarker() {
		Vehicle vehicle = getVehicle();
		if (vehicle != null) {
			Dealer dealer = vehicle.getDealer();
			// A dealer without coordinates gets no marker and the camera does not move; otherwise
			// the map is centered on the dealer at zoom 10.
			if (dealer.parseLatLng() != null) {
				map.addMarker(new MarkerOptions().position(dealer.parseLatLng()).title(dealer.getName()).snippet(dealer.getAddress())
						.icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(dealer.parseLatLng(), 10));
			}
		}
	}

	@Override
	protected void findViews() {
		super.findViews();
		callButton = (Button) findViewById(R.id.button_call);
		contactTitleText = (TextView) findViewById(R.id.contact_info_title);
		dealerContactText = (TextView) findViewById(R.id.dealerContact);
		dealerAddressText = (TextView) findViewById(R.id.dealerContactAddress);
		emailButton = (Button) findViewById(R.id.dealerContactEmail);
		websiteButton = (Button) findViewById(R.id.dealerContactWebsite);
	}

	@Override
	protected void populateVehicle() {
		super.populateVehicle();
		final Vehicle vehicle = getVehicle();
		// The cast expects the dealer to be a DealerProfile; any other Dealer type throws
		// ClassCastException here.
		final DealerProfile dealerProfile = (DealerProfile) vehicle.getDealer();

		// set dealer call button prefix
		if (!dealerCallButton.getText().toString().startsWith("Call ")) {
			dealerCallButton.setText("Call " + dealerCallButton.getText());
		}
		valueVin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				clipboard.setText(valueVin.getText());
				Toast.makeText(RDVehicleDetailsActivity.this, "Copied to clipboard", Toast.LENGTH_SHORT).show();
			}
		});
		
		callButton.setText("Call " + vehicle.getDealer().getMainPhone());
		callButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showCallDialog(vehicle.getDealer().getMainPhone());
			}
		});

		contactTitleText.setText(vehicle.getDealer().getName());
		// Adds the marker when the map was ready before the vehicle; initMap covers the opposite
		// order.
		if (map != null) {
			addDealerMarker();
		}

		dealerContactText.setText(dealerProfile.getContactName());
		emailButton.setText(dealerProfile.getContactEmail());
		emailButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// EXTRA_EMAIL takes an array of addresses, and the chooser lets the user choose
				// the mail app.
				shareIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { dealerProfile.getContactEmail() });
				startActivity(Intent.createChooser(shareIntent, "Send Email"));
			}
		});
		websiteButton.setText(dealerProfile.getWebsite());
		websiteButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String url = dealerProfile.getWebsite();
				// Opens the dealer's site in the app's own BrowserActivity through the "url"
				// extra, not in an outside browser.
				launchActivity(BrowserActivity.class, new Intent().putExtra("url", url));
			}
		});

		// Shows the street address on the first line and the full address on the second.
		dealerAddressText.setText(vehicle.getDealer().getAddress() + "\n" + vehicle.getDealer().getFullAddress());
	}

}
