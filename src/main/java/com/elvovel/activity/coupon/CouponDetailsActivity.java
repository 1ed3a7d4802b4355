/*
 * Shows one coupon's details. onCreate works out a coupon id from the launching intent, binds the
 * four text views, then fetches the coupon through the shared API client. On success the coupon is
 * sent as an analytics view event, its dealer is stored on the activity's own intent, and
 * showCoupon fills in and reveals the views. A failed fetch goes to showError instead.
 */
package com.elvovel.activity.coupon;

import bolts.Task;
import bolts.Continuation;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elvovel.activity.App;
import com.elvovel.activity.BaseActivity;
import com.elvovel.model.Attachment;
import com.elvovel.model.Coupon;
import com.elvovel.roaddealer.R;
import com.elvovel.util.AppUtils;
import com.google.android.gms.analytics.HitBuilders;

public class CouponDetailsActivity extends BaseActivity {
	private String couponId;

	private TextView couponButton;
	private TextView offerText;
	private TextView disclaimerText;
	private TextView validDateText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon_details);
		// A push-notification attachment takes priority and its name is used as the coupon id.
		// Without one, the "couponID" extra that CouponListingActivity puts on its intent is read.
		Attachment attachment = AppUtils.getIntentExtra(getIntent(), "push_notification_bundle_key", null);
		if(attachment != null) {
			couponId = attachment.getName();
		} else {
			couponId = AppUtils.getIntentExtra(getIntent(), "couponID", null);			
		}
		// Views must be bound before loadCoupon, because its success path calls showCoupon, which
		// writes to these fields.
		initViews();
		loadCoupon();
	}

	void initViews() {
		couponButton = (TextView) findViewById(R.id.coupon_button);
		offerText = (TextView) findViewById(R.id.text_coupon_offer);
		disclaimerText = (TextView) findViewById(R.id.text_coupon_disclaimer);
		validDateText = (TextView) findViewById(R.id.text_coupon_valid_date);
	}

	void showCoupon(Coupon coupon) {
		couponButton.setVisibility(View.VISIBLE);
		couponButton.setText(coupon.getCategoryName().toUpperCase());

		offerText.setText(coupon.getOffer());
		offerText.setVisibility(View.VISIBLE);
		disclaimerText.setText(coupon.getDisclaimer());
		disclaimerText.setVisibility(View.VISIBLE);
		// Only the part of the end date before the first space goes to AppUtils.toUsDate, which
		// drops any time portion. The result fills the valid_thru_ format string.
		validDateText.setText(String.format(getString(R.string.valid_thru_), AppUtils.toUsDate(coupon.getEndDate().split(" ")[0])));
		validDateText.setVisibility(View.VISIBLE);
	}

	void loadCoupon() {
		showLoadingProgress();
		App.getServices().getApiClient().getCoupon(this, couponId).continueWith(new Continuation<Coupon, Object>() {
			@Override
			public Object then(Task<Coupon> result) {
				if(result.isFaulted()) {
					showError(result.getError());
				} else {
					Coupon coupon = result.getResult();
					App.getServices().getTracker().send(new HitBuilders.EventBuilder()
							.setCategory("Coupon")
							.setAction("View")
							.setLabel(coupon.toJson().toString())
							.build());
					getIntent().putExtra("dealer", AppUtils.findItemById(coupon.getDealerId()));
					showCoupon(coupon);
					hideProgress();
				}
				return null;
			}
		});
	}
}
