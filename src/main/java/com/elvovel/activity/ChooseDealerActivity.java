/*
 * Builds one full-width button per dealer from the dealer repository. Tapping a button launches
 * the activity class given in the "class" extra and passes the chosen dealer under "dealer". When
 * the repository or that class is missing, the listing stays empty.
 */
package com.elvovel.activity;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.elvovel.model.Dealer;
import com.elvovel.model.DealerRepository;
import com.elvovel.roaddealer.R;
import com.elvovel.util.AppUtils;

import java.util.List;

public class ChooseDealerActivity extends BaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_dealer);
		LinearLayout dealersListing = (LinearLayout) findViewById(R.id.dealers_listing);

		DealerRepository dealerRepository = App.getServices().getDealerRepository();

		final Class targetClass = AppUtils.getIntentExtra(getIntent(),
				"class", null);

		if (dealerRepository != null && targetClass != null) {

			List<Dealer> dealers = dealerRepository.getDealers();

			for (final Dealer dealer : dealers) {
				Button button = new Button(this);

				LinearLayout.LayoutParams lpd = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				// Margins are in pixels: 10 on each side and 1 below, which leaves a thin gap
				// between buttons.
				lpd.setMargins(10, 0, 10, 1);
				button.setLayoutParams(lpd);

				button.setTextColor(Color.BLACK);
				button.setTypeface(null, Typeface.BOLD);
				button.setBackgroundDrawable(getResources().getDrawable(
						R.color.white));
				// The tag holds the dealer id, while the click handler uses the captured dealer
				// object.
				button.setTag(dealer.getDealerId());
				button.setText(dealer.getName());
				button.setGravity(Gravity.LEFT);
				
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent();
						i.putExtra("dealer", dealer);
						launchActivity(targetClass, i);
					}
				});
				
		  		dealersListing.addView(button);
			}

		}


	}
}
