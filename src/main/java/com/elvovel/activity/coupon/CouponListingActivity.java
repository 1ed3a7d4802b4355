/*
 * Lists all available coupons grouped by category name. onCreate binds the views, sets
 * coupon-specific text on the hidden no-results layout, and calls loadCoupons, which fetches the
 * coupons through the shared API client. A non-empty result is bucketed into a map keyed by
 * category and handed to showCouponGroups. That method appends to the container one header per
 * group, then one clickable item and one divider per coupon. An empty result only reveals the
 * no-results layout, and tapping an item opens CouponDetailsActivity for that coupon.
 */
package com.elvovel.activity.coupon;

import bolts.Task;
import bolts.Continuation;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvovel.activity.App;
import com.elvovel.activity.BaseActivity;
import com.elvovel.model.Coupon;
import com.elvovel.roaddealer.R;
import com.elvovel.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CouponListingActivity extends BaseActivity {
	private LayoutInflater layoutInflater;
	private LinearLayout couponsContainer;
	private LinearLayout emptyLayout;
	private TextView noResultsTitle;
	private TextView noResultsText1;
	private TextView noResultsText2;
	private Button noResultsButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon_listing);
		layoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		couponsContainer = (LinearLayout) findViewById(R.id.coupons_listing);
		emptyLayout = (LinearLayout) findViewById(R.id.coupons_empty);
		noResultsTitle = (TextView) findViewById(R.id.no_results_title);
		noResultsText1 = (TextView) findViewById(R.id.no_results_text1); 
		noResultsText2 = (TextView) findViewById(R.id.no_results_text2); 
		noResultsButton = (Button) findViewById(R.id.no_results_button);

		// The shared no-results layout starts hidden, with its title hidden and its button
		// removed. loadCoupons reveals it only when the fetch returns zero coupons.
		emptyLayout.setVisibility(View.GONE);
		noResultsTitle.setVisibility(View.INVISIBLE);
		noResultsText1.setText(R.string.sorry_there_are_no_coupons_available_at_this_time_);
		noResultsText2.setText(R.string.please_try_again_later_as_new_offers_are_added_daily_);
		noResultsButton.setVisibility(View.GONE);

		loadCoupons();
	}

	private void showCouponGroups(Map<String, List<Coupon>> couponsMap) {
		if(couponsMap.isEmpty()) return;
		// Groups come out in HashMap iteration order, which need not match the order of categories
		// in the fetched list. Coupons within a group keep their fetched order.
		for(String groupName : couponsMap.keySet()) {
			// add group header
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// setMargins takes pixels, so the 15 top margin that separates groups is not scaled by
			// screen density.
			layoutParams.setMargins(0, 15, 0, 0);
			TextView header = new TextView(this);
			header.setGravity(Gravity.CENTER_HORIZONTAL);
			header.setText(groupName);
			header.setTextColor(Color.WHITE);
			header.setBackgroundDrawable(getResources().getDrawable(R.drawable.coupon_listing_header));
			couponsContainer.addView(header, layoutParams);
			// add coupons list
			for(final Coupon coupon : couponsMap.get(groupName)) {
				// Each item shows the offer and the first third of the disclaimer plus "...". A
				// 90-character disclaimer shows characters 0 to 29 followed by "...", and one
				// under 3 characters shows only "...". The valid date comes from the end date's
				// part before the first space, formatted through AppUtils.toUsDate.
				View couponItem = layoutInflater.inflate(R.layout.coupon_listing_item, null);
				((TextView) couponItem.findViewById(R.id.text_coupon_offer)).setText(coupon.getOffer());
				((TextView) couponItem.findViewById(R.id.text_coupon_disclaimer)).setText(coupon.getDisclaimer().substring(0, coupon.getDisclaimer().length()/3) + "..." );
				((TextView) couponItem.findViewById(R.id.text_coupon_valid_date)).setText(String.format(getString(R.string.valid_thru_), AppUtils.toUsDate(coupon.getEndDate().split(" ")[0])));
				couponItem.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent couponsIntent = new Intent();
						// The "couponID" key must match the one CouponDetailsActivity reads when
						// no push attachment is present.
						couponsIntent.putExtra("couponID", coupon.getCouponId());
						launchActivity(CouponDetailsActivity.class, couponsIntent);
					}
				});
				couponsContainer.addView(couponItem);
				// add divider line
				View divider = new View(this);
				divider.setBackgroundResource(android.R.drawable.divider_horizontal_dim_dark);
				couponsContainer.addView(divider);
			}
		}
	}

	void loadCoupons() {
		showLoadingProgress();
		App.getServices().getApiClient().getCoupons(this).continueWith(new Continuation<List<Coupon>, Object>() {
			@Override
			public Object then(Task<List<Coupon>> result) {
				if(result.isFaulted()) {
					showError(result.getError());
				} else {
					List<Coupon> coupons = result.getResult();
					if(coupons.size() > 0) {
						// The first coupon of a category creates that category's list and later
						// ones append to it. A null category name therefore forms its own group
						// under the null key.
						Map<String, List<Coupon>> couponsMap = new HashMap<String, List<Coupon>>();
						for(Coupon coupon : coupons) {
							if(couponsMap.get(coupon.getCategoryName()) == null) {
								List<Coupon> categoryCoupons = new ArrayList<Coupon>();
								categoryCoupons.add(coupon);
								couponsMap.put(coupon.getCategoryName(), categoryCoupons);
							} else {
								couponsMap.get(coupon.getCategoryName()).add(coupon);
							}
						}
						showCouponGroups(couponsMap);
					} else {
						emptyLayout.setVisibility(View.VISIBLE);
					}
					hideProgress();
				}
				return null;
			}
		});
	}
}
