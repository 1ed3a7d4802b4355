/*
 * Lists buy figures one page at a time. Each loadBuyFigures call fetches pageSize rows starting at
 * offset, and either creates the adapter on the first page or appends to it. The "show more"
 * footer sets offset to the number of rows already shown before loading again. The footer is
 * removed once the adapter holds as many rows as the server's total count. Tapping a row opens the
 * details screen with that inquiry's id, and addAction offers VIN scan or manual entry for a new
 * one.
 */
package com.elvovel.activity;

import bolts.Continuation;
import bolts.Task;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.elvovel.activity.form.BuyFigureActivity;
import com.elvovel.model.Inquiry;
import com.elvovel.roaddealer.R;

import java.util.List;
import java.util.Map;

public class BuyFiguresActivity extends BaseActivity {

    private ListView listView;

    /**
     * Inflated without a parent and attached to the list only when the first page arrives.
     */
    private LinearLayout footerLayout;
    private Button showMoreButton;

	private BuyFiguresActivity.BuyFigureAdapter adapter;

	/**
	 * Start index of the next page; it stays 0 for the first request.
	 */
	private int offset;
	private final int pageSize = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_figures);

        listView = (ListView) findViewById(R.id.listView);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		ViewGroup footer = (ViewGroup) inflater.inflate(R.layout.button_show_more, null);
		footerLayout = (LinearLayout) footer;
		showMoreButton = (Button) footer.findViewById(R.id.button_show_more);
		showMoreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The next page starts after the rows already listed; with 10 rows shown, offset
				// becomes 10.
				offset = adapter.getCount();
				loadBuyFigures();
			}
		});

		loadBuyFigures();
	}

	public void addAction(View view) {
		PopupMenu popup = new PopupMenu(this, view);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.add_buy_figure, popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				// The two menu items lead to the two ways of creating a buy figure: decoding a
				// scanned VIN or filling the form by hand.
				if (menuItem.getItemId() == R.id.vin_scan) {
					launchActivity(VinDecodeActivity.class);
				} else if (menuItem.getItemId() == R.id.manually){
					launchActivity(BuyFigureActivity.class);
					return true;
                }
				return false;
			}
		});

		popup.show();
	}

	/**
	 * Loads one page at the current offset and appends it to the list; it
	 * does not clear the existing rows.
	 */
	private void loadBuyFigures() {
		showLoadingProgress();

		App.getServices().getApiClient().getBuyFigures(this, offset, pageSize)
				.continueWith(new Continuation<Map<String, Object>, Object>() {

					@Override
					public Object then(Task<Map<String, Object>> asyncResult) {
						if (asyncResult.isFaulted()) {
							showError(asyncResult.getError());
						} else {
							final Map<String, Object> obj = asyncResult.getResult();
							// The response map carries the server's total under "count" and this
							// page's rows under "buyFigures".
							final Integer count = (Integer) obj.get("count");
							final List<Inquiry> buyFigures = (List<Inquiry>) obj
									.get("buyFigures");
							// A missing list shows a toast and leaves any rows already shown
							// untouched.
							if (buyFigures == null) {
								Toast.makeText(BuyFiguresActivity.this,
										"No buy figures", Toast.LENGTH_SHORT)
										.show();
								hideProgress();
							} else {
								if (adapter == null) {
                                    adapter = new BuyFiguresActivity.BuyFigureAdapter(BuyFiguresActivity.this, R.layout.buy_figure_listing_item, buyFigures);
									// The footer is added before setAdapter, because older
									// ListView versions accept footers only at that point.
									listView.addFooterView(footerLayout);
                                    listView.setAdapter(adapter);
								} else {
									for (Inquiry buyFigure : buyFigures) {
										adapter.add(buyFigure);
									}
								}

								adapter.notifyDataSetChanged();
								// Once all the rows the server reports are listed, the footer goes
								// away, so no further page can be requested.
								if (adapter.getCount() == count) {
									listView.removeFooterView(footerLayout);
								}

								// The label shows the remaining rows, capped at one page; with
								// count 23 and 20 rows loaded it shows min(10, 3) = 3.
								int loadMoreCount = Math.min(pageSize, count - adapter.getCount());
								showMoreButton.setText(String.format(getString(R.string.show_x_more), loadMoreCount));
								hideProgress();
							}
						}
						return null;
					}
				});
	}

	private class BuyFigureAdapter extends ArrayAdapter<Inquiry> {

		/**
		 * ArrayAdapter keeps this same list object, so rows appended with add() can be read here
		 * by position.
		 */
		private List<Inquiry> buyFigures;
		private int layoutResId;

		public BuyFigureAdapter(Context context, int resource,
				List<Inquiry> buyFigures) {
			super(context, resource, buyFigures);
			this.buyFigures = buyFigures;
			this.layoutResId = resource;
		}

		/**
		 * Caches a row's two text views in its tag, so recycled rows skip findViewById.
		 */
		private class ViewHolder {
			TextView titleView;
			TextView descriptionView;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			View v = convertView;
			// A null convertView means there is no row to recycle, so a new row is inflated and
			// its holder stored as the tag.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(layoutResId, null);
				holder = new ViewHolder();
				holder.titleView = (TextView) v.findViewById(R.id.title);
				holder.descriptionView = (TextView) v
						.findViewById(R.id.description);

				v.setTag(holder);
			} else {
				holder = (ViewHolder) v.getTag();
			}

			final Inquiry buyFigure = buyFigures.get(position);
			holder.titleView.setText(buyFigure.getVehicleTitle());
			holder.descriptionView.setText(buyFigure.getSummary());

			// The listener is reset on every bind because a recycled row may now show a different
			// inquiry.
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent intent = new Intent();
					intent.putExtra("buyFigureID", buyFigure.getInquiryId());
					launchActivity(BuyFigureDetailsActivity.class, intent);
				}
			});
			return v;
		}
	}
}
