/*
 * Lists the vehicles in the user's garage and lets the user delete the checked ones. The garage
 * vehicle ids held by the user manager are copied into a SearchQuery, the API client searches for
 * them, and the result fills a list with one checkbox per row. A delete copies the checked
 * vehicles, asks for confirmation, and calls the API. On success it removes the ids from the user
 * manager's collection and the rows from the adapter. The searchFilter field holds the ids last
 * loaded, and onResume compares them with the current garage to decide whether to reload.
 */
package com.elvovel.activity;

import bolts.Continuation;
import bolts.Task;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.elvovel.model.Vehicle;
import com.elvovel.roaddealer.R;
import com.elvovel.util.ImageSizer;
import com.elvovel.util.SearchQuery;
import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MyGarageActivity extends BaseActivity {

	private ListView vehicleListView;
	private VehicleListAdapter vehicleAdapter;
	private LinearLayout emptyLayout;
	private Button inventoryButton;
	private Button noResultsButton;
	private Button deleteButton;
	/**
	 * Holds the ids and paging range of the last garage search; updateEmptyState rewrites both
	 * before each load.
	 */
	private SearchQuery searchFilter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.my_garage);
		emptyLayout = (LinearLayout) findViewById(R.id.layout_garage_empty);
		vehicleListView = (ListView) findViewById(R.id.list_vehicle_listing);
		inventoryButton = (Button) findViewById(R.id.button_inventory);
		noResultsButton = (Button) findViewById(R.id.no_results_button);
		deleteButton = (Button) findViewById(R.id.button_delete);
		inventoryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				launchActivity(InventoryActivity.class);
			}
		});
		noResultsButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				launchActivity(InventoryActivity.class);
			}
		});
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The adapter stays null until the first search returns, so a tap before then does
				// nothing.
				if (vehicleAdapter != null) {
					final List<Vehicle> selectedVehicles = new ArrayList<Vehicle>();
					// A row's selection lives in each Vehicle's flag, which the checkbox listener
					// in getView writes, so it survives row recycling and scrolling.
					for (Vehicle vehicle : vehicleAdapter.vehicles) {
						if (vehicle.isFlagged()) {
							selectedVehicles.add(vehicle);
						}
					}
					// With nothing checked the user only gets a toast and no dialog is shown.
					if (selectedVehicles.size() == 0) {
						Toast.makeText(MyGarageActivity.this, R.string.choose_vehicle_s_to_delete, Toast.LENGTH_SHORT).show();
					} else {
						AlertDialog.Builder builder = new AlertDialog.Builder(MyGarageActivity.this)
								.setTitle(R.string.are_you_sure_).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The list was built when the delete button was tapped, so
								// checkboxes changed while the dialog is open do not alter what
								// gets deleted.
								deleteVehicles(selectedVehicles);
							}
						}).setNegativeButton(android.R.string.no, null);
						builder.create().show();
					}
				}
			}
		});
		// init search filter
		searchFilter = new SearchQuery();
		// The filter gets its own copy of the ids, so the removeAll in deleteVehicles leaves the
		// deleted ids in the filter until updateEmptyState copies them again.
		searchFilter.filter.vehicleUids = new ArrayList<String>(App.getServices().getUserManager().getGarageVehicleIds());
		searchFilter.limitFrom = 0;

		// onCreate chooses between the empty layout and the list and, when there are ids, starts
		// the first load.
		updateEmptyState();
	}

	private void updateEmptyState() {
		// A null collection and an empty one both count as an empty garage, so no search is sent.
		if (App.getServices().getUserManager().getGarageVehicleIds() == null || App.getServices().getUserManager().getGarageVehicleIds().isEmpty()) {
			emptyLayout.setVisibility(View.VISIBLE);
			vehicleListView.setVisibility(View.GONE);
			deleteButton.setVisibility(View.GONE);
		} else {
			emptyLayout.setVisibility(View.GONE);
			vehicleListView.setVisibility(View.VISIBLE);
			deleteButton.setVisibility(View.VISIBLE);
			// The page size equals the id count, so one request returns the whole garage; with 3
			// ids the range is 0 to 3.
			searchFilter.limitTo = App.getServices().getUserManager().getGarageVehicleIds().size();
			searchFilter.filter.vehicleUids = new ArrayList<String>(App.getServices().getUserManager().getGarageVehicleIds());
			loadVehicles();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Sends one analytics event each time the screen comes to the foreground.
		App.getServices().getTracker().send(new HitBuilders.EventBuilder().setCategory("Garage").setAction("View").build());

		// reload when the garage changed while the activity was in the background
		if (!searchFilter.filter.vehicleUids.equals(App.getServices().getUserManager().getGarageVehicleIds())) {
			// Shows the right layout for the new ids and, if any remain, searches for them again.
			updateEmptyState();
		}
	}

	/**
	 * Sends the uids of the given vehicles in one request and updates the local state only after
	 * the server call succeeds.
	 */
	public void deleteVehicles(final List<Vehicle> vehicles) {
		final List<String> uids = new ArrayList<String>();
		for (Vehicle vehicle : vehicles) {
			uids.add(vehicle.getVehicleUid());
		}
		showLoadingProgress();
		// continueWith runs the callback whether the task failed or succeeded, so both branches
		// are handled here.
		App.getServices().getApiClient().deleteFromGarage(this, uids).continueWith(new Continuation<Boolean, Object>() {

			@Override
			public Object then(Task<Boolean> result) {
				if (result.isFaulted()) {
					showError(result.getError());
				} else {
					// Removes the ids from the user manager's own collection, so other screens
					// that read the garage see the deletion.
					App.getServices().getUserManager().getGarageVehicleIds().removeAll(uids);
					for (Vehicle vehicle : vehicles) {
						vehicleAdapter.remove(vehicle);
						// Each deleted vehicle is logged as its own event, with its JSON as the
						// label.
						App.getServices().getTracker().send(new HitBuilders.EventBuilder().setCategory("Garage").setAction("Delete").setLabel(vehicle.toJson().toString()).build());
					}
					String text = getString(R.string.vehicle_s_successfully_deleted_from_garage);
					Toast.makeText(MyGarageActivity.this, text, Toast.LENGTH_SHORT).show();
					// When the last row is gone, this switches to the empty layout directly
					// instead of calling updateEmptyState, which would send another search.
					if (vehicleAdapter.getCount() < 1) {
						emptyLayout.setVisibility(View.VISIBLE);
						vehicleListView.setVisibility(View.GONE);
						deleteButton.setVisibility(View.GONE);
					}
					hideProgress();
				}
				return null;
			}
		});
	}

	/**
	 * Searches with the current searchFilter and replaces the list's adapter with one built from
	 * the "vehicles" entry of the result map.
	 */
	void loadVehicles() {
		showLoadingProgress();

		App.getServices().getApiClient().searchVehicles(this, searchFilter).continueWith(new Continuation<Map<String, Object>, Object>() {
			@Override
			public Object then(Task<Map<String, Object>> result) {
				if (result.isFaulted()) {
					showError(result.getError());
				} else {
					@SuppressWarnings("unchecked")
					List<Vehicle> userVehicles = (List<Vehicle>) result.getResult().get("vehicles");
					// A result without a "vehicles" list keeps whatever adapter was already shown.
					if (userVehicles != null) {
						vehicleAdapter = new VehicleListAdapter(MyGarageActivity.this, R.layout.vehicle_garage_item, userVehicles);
						vehicleListView.setAdapter(vehicleAdapter);
					}
					hideProgress();
				}
				return null;
			}
		});

	}

	/**
	 * ArrayAdapter keeps the list it is given as its data, so a remove() on the adapter also
	 * shrinks this vehicles field, and the delete scan and getView stay in step.
	 */
	private class VehicleListAdapter extends ArrayAdapter<Vehicle> {

		private List<Vehicle> vehicles;

		private VehicleListAdapter(Context context, int textViewResourceId, List<Vehicle> vehicles) {
			super(context, textViewResourceId, vehicles);
			this.vehicles = vehicles;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			VehicleViewHolder vh;
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.vehicle_garage_item, null);

				// init view holder
				vh = new VehicleViewHolder();
				vh.vehicleImage = (ImageView) convertView.findViewById(com.google.android.gms.R.id.image);
				vh.yearModelText = (TextView) convertView.findViewById(R.id.year_model);
				vh.priceText = (TextView) convertView.findViewById(R.id.price);
				vh.stockNumberText = (TextView) convertView.findViewById(R.id.stock_number);
				vh.colorEngineText = (TextView) convertView.findViewById(R.id.color_engine);
				vh.transmissionMilesText = (TextView) convertView.findViewById(R.id.transmission_miles);
				vh.selectedCheckBox = (CheckBox) convertView.findViewById(R.id.checkbox_vehicle);
				vh.loadingBar = (ProgressBar) convertView.findViewById(R.id.loading);
				vh.circleCountText = (TextView) convertView.findViewById(R.id.circle);
				convertView.setTag(vh);
			} else {
				// retrieve the view holder
				vh = (VehicleViewHolder) convertView.getTag();
			}

			final Vehicle vehicle = vehicles.get(position);
			if (vehicle != null) {
				// The spinner is shown for each bind and hidden in the Ion callback, which runs
				// whether the image loaded or failed.
				vh.loadingBar.setVisibility(View.VISIBLE);
				// The holder is copied into a final local so that the anonymous callback can use
				// it.
				final VehicleViewHolder capturedHolder = vh;

				// Asks for the main image resized to 106 by 80 and shows the no_photo drawable
				// until it arrives.
				Ion.with(MyGarageActivity.this).load(ImageSizer.resizeImageUrl(vehicle.getMainImageUrl(), 106, 80)).withBitmap()
						.placeholder(R.drawable.no_photo).intoImageView(vh.vehicleImage).setCallback(new FutureCallback<ImageView>() {

							@Override
							public void onCompleted(Exception e, ImageView image) {
								capturedHolder.loadingBar.setVisibility(View.GONE);
							}
						});

				vh.yearModelText.setText(vehicle.getDisplayName());
				vh.priceText.setText(vehicle.getPriceText());
				vh.stockNumberText.setText(String.format(getString(R.string.stock_), vehicle.getStockNumber()));
				vh.colorEngineText.setText(vehicle.getDescriptionSummary());
				vh.transmissionMilesText.setText(vehicle.getMileageText());
				if (vehicle.getGarageOwners() > 0) {
					vh.circleCountText.setVisibility(View.VISIBLE);
					// Counts of 10 and above are shown as they are, for example "12", and single
					// digits get a space on each side, so 5 becomes " 5 ".
					vh.circleCountText.setText(vehicle.getGarageOwners() > 9 ? "" + vehicle.getGarageOwners() : " " + vehicle.getGarageOwners()
							+ " ");
				} else {
					vh.circleCountText.setVisibility(View.GONE);
				}

			}
			// The listeners are set again on every bind because a recycled row would otherwise
			// still act on the vehicle it showed before.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("vuid", vehicle.getVehicleUid());
					launchActivity(App.getServices().getVehicleDetailsActivity(), intent);
				}
			});
			// The new listener is attached before setChecked, so the change fired by setChecked
			// writes the current vehicle's own flag back to it. It does not touch the vehicle this
			// recycled row showed before.
			vh.selectedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					vehicle.setFlagged(isChecked);
				}
			});
			vh.selectedCheckBox.setChecked(vehicle.isFlagged());
			return convertView;
		}

		protected class VehicleViewHolder {

			protected ImageView vehicleImage;
			protected TextView yearModelText;
			protected TextView priceText;
			protected TextView stockNumberText;
			protected TextView colorEngineText;
			protected TextView transmissionMilesText;
			protected CheckBox selectedCheckBox;
			protected ProgressBar loadingBar;
			protected TextView circleCountText;
		}

	}

}
