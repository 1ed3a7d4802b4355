/*
 * Shows the dealers on a Google map, with a list of their names and direction links below it.
 * onResume checks Google Play services on every resume. When they are available, drawMapIfReady
 * fetches the map once, then adds markers, fits the camera to the located dealers and builds the
 * list. Because the map is kept in a field, later resumes skip all drawing, so markers and list
 * entries are added only once.
 */
package com.elvovel.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvovel.model.Dealer;
import com.elvovel.roaddealer.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class DirectionsActivity extends BaseActivity {

	private GoogleMap map;
	/**
	 * Loaded once in onCreate and read by every drawing step.
	 */
	private List<Dealer> dealers;

	private LinearLayout dealersLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map2);
		dealersLayout = (LinearLayout) findViewById(R.id.dealers);
		dealers = App.getServices().getDealerRepository().getDealers();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// On SUCCESS the map is drawn. The three listed error codes show the platform's error
		// dialog with request code 0, and any other result does nothing.
		int googlePlayServicesAvailable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (googlePlayServicesAvailable == ConnectionResult.SUCCESS) {
			drawMapIfReady();
		} else if (googlePlayServicesAvailable == ConnectionResult.SERVICE_MISSING ||
				googlePlayServicesAvailable == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED ||
				googlePlayServicesAvailable == ConnectionResult.SERVICE_DISABLED) {
			GooglePlayServicesUtil.getErrorDialog(googlePlayServicesAvailable, this, 0).show();
		}
	}

	private void drawMapIfReady() {
		// Runs only while the map is unset. If getMap returns null, the field stays null and the
		// next resume tries again.
		if (map == null) {
			// Try to obtain the map from the SupportMapFragment.
			map = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(
					R.id.map)).getMap();
			if (map != null) {
				showDealers();
			}
		}
	}

	private void showDealers() {
		// With no dealers, nothing is drawn, and each step below skips dealers without
		// coordinates.
		if (dealers.size() > 0) {
			addMarkers();
			zoomToDealers();
			addDealerViews();
		}
	}

	private void addMarkers() {
		for (Dealer dealer : dealers) {
			// Dealers whose getLatLng is null get no marker; the others are placed at
			// parseLatLng() with their name and address.
			if (dealer.getLatLng() != null) {
				map.addMarker(new MarkerOptions()
						.position(dealer.parseLatLng())
						.title(dealer.getName())
						.snippet(dealer.getAddress())
						.icon(BitmapDescriptorFactory
								.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
			}
		}
	}

	private void addDealerViews() {
		for (final Dealer dealer : dealers) {
			// Each located dealer adds two rows: a name-and-address text, then a blue Get
			// Directions link that calls openDirections for that dealer.
			if (dealer.getLatLng() != null) {
				TextView textView = new TextView(this);
				textView.setPadding(5, 5, 5, 5);
				textView.setPadding(5, 5, 5, 0);
				textView.setText(dealer.getName() + "\n" + dealer.getAddress());
				textView.setTextColor(Color.BLACK);
				textView.setBackgroundColor(Color.WHITE);
				dealersLayout.addView(textView);

				LinearLayout.LayoutParams lpd = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// The 1-pixel bottom margin applies only to the link row, separating one dealer's
				// pair of rows from the next.
				lpd.setMargins(0, 0, 0, 1);

				TextView directionsView = new TextView(this);
				directionsView.setPadding(5, 0, 5, 5);
				directionsView.setText("Get Directions");
				directionsView.setBackgroundColor(Color.WHITE);
				directionsView.setTextColor(Color.BLUE);
				directionsView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						openDirections(dealer);
					}
				});

				dealersLayout.addView(directionsView, lpd);
			}
		}
	}

	private void zoomToPoints(List<LatLng> points) {
		// An empty list leaves the camera alone, which happens when no dealer has coordinates.
		if (!points.isEmpty()) {
			LatLngBounds.Builder builder = LatLngBounds.builder();
			for (LatLng point : points)
				builder.include(point);

			LatLngBounds bounds = builder.build();

			// Passing explicit dimensions lets the camera move before the map view is measured.
			// The area is the full screen width by half its height, with 100 px padding; on a
			// 1080x1920 screen that is 1080 by 960.
			map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds,
					getResources().getDisplayMetrics().widthPixels,
					getResources().getDisplayMetrics().heightPixels / 2, 100));
		}
	}

	private void zoomToDealers() {
		// Collects the same located dealers that received markers, so the bounds cover every
		// marker.
		List<LatLng> points = new ArrayList<LatLng>();
		for (Dealer dealer : dealers) {
			if (dealer.getLatLng() != null) {
				points.add(dealer.parseLatLng());
			}
		}
		zoomToPoints(points);
	}
}
