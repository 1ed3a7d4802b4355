/*
 * Shows a paged list of vehicles matching the SearchQuery passed in as the "filter" extra, fetched
 * through the app's API client. onCreate wires the buttons and issues the first request.
 * loadVehicles is the only path that fetches: its callback builds a new ListingAdapter when
 * listingAdapter is null and appends to it otherwise. The show-more, sort and specials handlers
 * change the filter's paging fields, and sort and specials clear the adapter before reloading. The
 * filter is handed back as the result on back, and on refine when the screen was not opened from
 * home.
 */
package com.elvovel.activity;

import bolts.Continuation;
import bolts.Task;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.elvovel.model.Vehicle;
import com.elvovel.util.AppUtils;
import com.elvovel.util.ImageSizer;
import com.elvovel.util.SearchQuery;
import com.elvovel.roaddealer.R;

import java.util.List;
import java.util.Map;

public class VehicleListingActivity extends BaseActivity{
	
	private Button refineButton, sortButton, specialsButton, garageButton, showMoreButton, noResultsButton;
	private TextView paginator, noResultsTitle, noResultsText1, noResultsText2;
	private LinearLayout showMoreContainer, emptyLayout;
	
	private SearchQuery filter;
	private ListView listView;
	private ListingAdapter listingAdapter;
	private LayoutInflater inflater;
	/**
	 * Number of rows asked for per page; it also caps the number offered on the show-more button.
	 */
	private final int pageSize = 5;
	/**
	 * totalCount is the result count from the server, -1 until a response reports one; shownCount
	 * is the number of rows in the adapter, clamped to totalCount.
	 */
	private int totalCount = -1, shownCount;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.vehicle_listing);
		
		inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		listView = (ListView) findViewById(R.id.list_vehicle_listing);
		refineButton  = (Button) findViewById(R.id.button_refine);
		sortButton  = (Button) findViewById(R.id.button_sort);
		specialsButton  = (Button) findViewById(R.id.button_specials);
		garageButton  = (Button) findViewById(R.id.button_garage);
		paginator = (TextView) findViewById(R.id.paginator);
		showMoreContainer = (LinearLayout) inflater.inflate(R.layout.button_show_more, null);
		showMoreButton = (Button) showMoreContainer.findViewById(R.id.button_show_more);
		emptyLayout = (LinearLayout) findViewById(R.id.layout_listing_empty);
		noResultsTitle = (TextView) findViewById(R.id.no_results_title);
		noResultsText1 = (TextView) findViewById(R.id.no_results_text1);
		noResultsText2 = (TextView) findViewById(R.id.no_results_text2);
		noResultsButton = (Button) findViewById(R.id.no_results_button);
		
		// initial state, only show the listings
		paginator.setVisibility(View.VISIBLE);
		listView.setVisibility(View.VISIBLE);
		emptyLayout.setVisibility(View.GONE);
		
		
		filter = AppUtils.getIntentExtra(this.getIntent(), "filter", null);
		// The first request asks for one page starting at row 0.
		filter.limitFrom = 0;
		filter.limitTo = pageSize;
		
		
		showMoreButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// limitFrom moves to the number of rows already listed while limitTo stays at
				// pageSize, so limitTo is used here as a row count. The adapter is kept, so the
				// new rows are appended. Example: with 10 rows shown, the request is for 5 rows
				// starting at 10.
				filter.limitFrom = listingAdapter.getCount();
				filter.limitTo = pageSize;
				loadVehicles();
			}
		});
		
		refineButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// When opened from home, refine starts the inventory search with the current
				// filter; otherwise it hands the filter back as the result and closes.
				if (getIntent().getBooleanExtra("fromHome", false)) {
					launchActivity(InventoryActivity.class, new Intent().putExtra("filter", filter));
				} else {
					VehicleListingActivity.this.setResult(RESULT_OK, new Intent().putExtra("filter", filter));
					finish();
				}
			}
		});
		
		// Specials can be switched on here only if the incoming filter has no specials value.
		specialsButton.setEnabled(filter.filter.specials == null);
		
		sortButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final String[] sortOptions = getResources().getStringArray(R.array.sort_options);
				final String[] sortValues = getResources().getStringArray(R.array.sort_values);
				// Stays -1 when the current order matches no entry, so the dialog opens with
				// nothing checked; sort_values must line up index for index with sort_options.
				int selectedIndex = -1;
				
				if (filter.order != null) {
					for (int i = 0; i < sortValues.length; i++) {
						if (filter.order.equals(sortValues[i])) selectedIndex = i;
					}
				}
				
				AlertDialog sortDialog = new AlertDialog.Builder(VehicleListingActivity.this)
					.setTitle(R.string.sort_options)
					.setSingleChoiceItems(sortOptions, selectedIndex, new DialogInterface.OnClickListener() {
						// Nothing to do on tap: the dialog's list keeps the checked position, and
						// the OK handler reads it.
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					})
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							int checkIndex = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
							
							// Skipped when nothing is checked or fewer than two rows are listed.
							// Otherwise the list is rebuilt from row 0 with as many rows as are
							// already shown, in the new order: with 15 rows listed, the request is
							// for 15 rows from 0. Clearing listingAdapter makes loadVehicles
							// replace the list instead of appending.
							if (checkIndex != -1 && listingAdapter != null && listingAdapter.getCount() > 1) {
								filter.order = sortValues[checkIndex];
								filter.limitTo = listingAdapter.getCount();
								filter.limitFrom = 0;
								listingAdapter = null;
								
								loadVehicles();
							}
						}
					})
					.setNegativeButton(android.R.string.cancel, null)
					.create();
				
				sortDialog.setOnDismissListener(new OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
					}
				});
				sortDialog.show();
			}
		});
		
		garageButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				launchActivity(MyGarageActivity.class);
			}
		});
		
		
		// set the text accordingly if it's specials or not
		if (filter.filter.specials != null && filter.filter.specials.equals("1")) {
			noResultsTitle.setText(R.string.no_results_specials_listing_title);
			noResultsText1.setText(R.string.no_results_specials_listing_text1);
			noResultsText2.setText(R.string.no_results_specials_listing_text2);
			noResultsButton.setText(R.string.no_results_specials_listing_button);
		}
		else {
			noResultsTitle.setText(R.string.no_results_vehicle_listing_title);
			noResultsText1.setText(R.string.no_results_vehicle_listing_text1);
			noResultsText2.setText(R.string.no_results_vehicle_listing_text2);
			noResultsButton.setText(R.string.no_results_vehicle_listing_button);
		}
		
		noResultsButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				launchActivity(InventoryActivity.class);
			}
		});
		
		loadVehicles();
	}
	
	/**
	 * Restricts the search to specials and reloads from the first row; with listingAdapter
	 * cleared, the results replace the current list.
	 */
	public void specialsAction(View sender) {
		specialsButton.setEnabled(false);
		filter.filter.specials = "1";
		filter.limitFrom = 0;
		listingAdapter = null;
		
		loadVehicles();
	}
	
	@Override
	public void onBackPressed() {
		// Hands the filter back, with any sort or specials change, before closing.
		setResult(RESULT_OK, new Intent().putExtra("filter", filter));
		super.onBackPressed();
	}
	
	/**
	 * Reads an Integer "count" and a List of Vehicle under "vehicles" from the response map.
	 * Whether the rows are appended or replace the list depends only on whether listingAdapter is
	 * null when the response arrives.
	 */
	private void loadVehicles() {
		showLoadingProgress();
		
		App.getServices().getApiClient().searchVehicles(this, filter).continueWith(new Continuation<Map<String, Object>, Object>() {
			@Override
			public Object then(Task<Map<String, Object>> result) {
				if (result.isFaulted()) {
					showError(result.getError());
				} else {
					Map<String, Object> response = result.getResult();
					Integer responseCount = (Integer) response.get("count");
					
					// A response that reports -1 keeps the total from an earlier response.
					if (responseCount != -1) {
						totalCount = responseCount;
					}
					
					List<Vehicle> listings = (List<Vehicle>) response.get("vehicles");
					
					if (listings.size() > 0) {
						if (listingAdapter == null) {
							shownCount = 0;
							
							listingAdapter = new ListingAdapter(VehicleListingActivity.this, R.layout.vehicle_listing_item, listings);
							
							// The footer is added only when the total exceeds one page and no
							// footer is attached yet. It is added before setAdapter because older
							// Android releases reject footers added after an adapter is set.
							// Example: a total of 3 skips the footer; a total of 12 adds it.
							if (totalCount != -1 && totalCount > shownCount && totalCount > pageSize && listView.getFooterViewsCount() == 0) {
								listView.addFooterView(showMoreContainer);
							}
						
							listView.setAdapter(listingAdapter);
						} else {
							// ArrayAdapter.add appends to the list the adapter was built on, and
							// ListingAdapter.items reads rows from that same list.
							for (Vehicle item : listings) listingAdapter.add(item);
						}
						
						listingAdapter.notifyDataSetChanged();
						
						shownCount = listingAdapter.getCount();
						// Once every row is listed, the count is clamped to the total and the
						// footer is removed.
						if (shownCount >= totalCount) {
							shownCount = totalCount;
							if (listView.getFooterViewsCount() == 1) listView.removeFooterView(showMoreContainer);
						}
						
						// Offers the smaller of one page or what remains: a total of 12 with 5
						// shown gives 5, and with 10 shown gives 2.
						int nextItems = (totalCount - shownCount) > pageSize? pageSize : (totalCount - shownCount);
						showMoreButton.setText(String.format(getString(R.string.show_x_more), nextItems));
						paginator.setText(String.format(getString(R.string.results_1_x), shownCount, totalCount));
					} else if (listingAdapter == null) {
						// An empty first page shows the empty layout in place of the list; an
						// empty later page keeps the rows already shown.
						paginator.setVisibility(View.GONE);
						listView.setVisibility(View.GONE);
						emptyLayout.setVisibility(View.VISIBLE);
					}
					
					hideProgress();
				}
				
				return null;
			}
		});
	}
	
	/**
	 * Binds each Vehicle to a vehicle_listing_item row, loads its photo asynchronously and opens
	 * the details screen on tap.
	 */
	private class ListingAdapter extends ArrayAdapter<Vehicle> {
		private Context context;
		private List<Vehicle> items;
		
		private ListingAdapter(Context context, int resourceId,
				List<Vehicle> objects) {
			super(context, resourceId, objects);
			this.context = context;
			this.items = objects;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			final ViewHolder holder;

	        // A row is inflated only when there is none to recycle; its child views are cached in
	        // a ViewHolder tag, so recycled rows skip findViewById.
	        if (view == null) {
	            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            view = vi.inflate(R.layout.vehicle_listing_item, null);
	            
	            holder = new ViewHolder();
	            holder.image = (ImageView) view.findViewById(R.id.image);
	            holder.yearModel = (TextView) view.findViewById(R.id.year_model);
	            holder.price = (TextView) view.findViewById(R.id.price);
	            holder.stockNumber = (TextView) view.findViewById(R.id.stock_number);
	            holder.colorEngine = (TextView) view.findViewById(R.id.color_engine);
	            holder.transmissionMiles = (TextView) view.findViewById(R.id.transmission_miles);
	            holder.loadingBar = (ProgressBar) view.findViewById(R.id.loading);
	            holder.circleBadge = (TextView) view.findViewById(R.id.circle);
	            
	            view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
	        
	        final Vehicle entry = items.get(position);
	        if (entry != null) {
	        	String imageUrl = entry.getMainImageUrl();
	        	
	        	// The loading bar is shown on every bind and hidden by the Ion callback, which
	        	// runs whether the image loads or fails; the no_photo placeholder shows until
	        	// then.
	        	holder.loadingBar.setVisibility(View.VISIBLE);
	        	
	        	Ion.with(context).load(ImageSizer.resizeImageUrl(imageUrl, 106, 80)).withBitmap().placeholder(R.drawable.no_photo).intoImageView(holder.image)
	        		.setCallback(new FutureCallback<ImageView>() {
						@Override
						public void onCompleted(Exception error, ImageView view) {
							// hide the loading bar
							holder.loadingBar.setVisibility(View.GONE);
						}
					});
	            
	            holder.yearModel.setText(entry.getDisplayName());
	            holder.price.setText(entry.getPriceText());
	            holder.stockNumber.setText(String.format(getString(R.string.stock_), entry.getStockNumber()));
	            holder.colorEngine.setText(entry.getDescriptionSummary());
	            holder.transmissionMiles.setText(entry.getMileageText());
	            
	            if (entry.getGarageOwners() > 0) {
	            	holder.circleBadge.setVisibility(View.VISIBLE);
	            	// Single-digit counts are padded with a space on each side and larger ones are
	            	// not: 3 becomes " 3 ", while 12 stays "12".
	            	holder.circleBadge.setText(entry.getGarageOwners() > 9? "" + entry.getGarageOwners() : " " + entry.getGarageOwners() + " ");
	        	} else {
	        		holder.circleBadge.setVisibility(View.GONE);
	        	}
	        }
	        
	        // The listener is replaced on every bind, so a recycled row opens the vehicle it now
	        // shows, passed by uid under "vuid".
	        view.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
					intent.putExtra("vuid", entry.getVehicleUid());
					launchActivity(App.getServices().getVehicleDetailsActivity(), intent);
				}
			});
	        
	        return view;
		}
		
		protected class ViewHolder {
			protected ImageView image;
			protected TextView yearModel;
			protected TextView price; 
			protected TextView stockNumber;
			protected TextView colorEngine;
			protected TextView transmissionMiles;
			protected ProgressBar loadingBar;
			protected TextView circleBadge;
		}
	}
}
