/*
 * Shows one image at a time from a list of URLs, with next and previous buttons and horizontal
 * swipes that wrap around at either end. The list comes from a Vehicle (first from
 * getLastNonConfigurationInstance, then from the "vehicle" intent extra) or, when there is none,
 * from the urlsKey string-array extra. Every navigation path changes the shared index field and
 * then calls showImage, which updates the position counter and loads the image with Ion. A tap
 * toggles the counter and buttons. The see-all button opens the vehicle's image grid and is hidden
 * when there is no vehicle.
 */
package com.elvovel.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.elvovel.model.Vehicle;
import com.elvovel.roaddealer.R;
import com.elvovel.util.AppUtils;
import com.elvovel.util.SwipeListener;
import com.elvovel.util.SwipeTouchListener;

import java.util.List;

public class GalleryActivityBig extends Activity implements SwipeListener {
	/**
	 * Intent extra keys read in onCreate; the currentKey extra is the zero-based position of the
	 * first image to show.
	 */
	public static String urlsKey = "urls";
	public static String currentKey = "current";

	/**
	 * Zero-based position in urls of the image on screen, kept within 0 to urls.size() - 1 by the
	 * wrap logic in every navigation handler.
	 */
	private int index;
	private ImageView imageView;
	private Button nextButton;
	private Button prevButton;
	private Button seeAllButton;
	private RelativeLayout galleryLayout;
	private RelativeLayout countLayout;
	private LinearLayout buttonsLayout;
	private TextView countText;
	private List<String> urls;
	private Vehicle vehicle;
	
	private ProgressBar loadingBar;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);			
		setContentView(R.layout.gallery);
		
		galleryLayout = (RelativeLayout) findViewById(R.id.gallery_layout);
		countLayout = (RelativeLayout) findViewById(R.id.count_layout);
		buttonsLayout = (LinearLayout) findViewById(R.id.buttons);
		nextButton = (Button) findViewById(R.id.button_next);
		prevButton = (Button) findViewById(R.id.button_prev);
		seeAllButton = (Button) findViewById(R.id.button_see_all);
		imageView = (ImageView) findViewById(R.id.image);
		loadingBar = (ProgressBar) findViewById(R.id.loading);
		countText = (TextView) findViewById(R.id.count);
		
		vehicle = (Vehicle) getLastNonConfigurationInstance();
		if (vehicle == null) {
			vehicle = AppUtils.getIntentExtra(getIntent(), "vehicle", null);
		}
		
		if (vehicle != null) {	
			index = AppUtils.getIntentExtra(getIntent(), currentKey, 0);
			if (savedInstanceState != null) {
				// Saved state overrides the intent extra, so a recreated activity returns to the
				// last image shown rather than the launch position; the key matches the one
				// onSaveInstanceState writes.
				index = savedInstanceState.getInt("current");
			}			
			urls = vehicle.getImages();
			showImage(index);
		}
		else {
			urls = getIntent().getStringArrayListExtra(urlsKey);
			index = AppUtils.getIntentExtra(getIntent(), currentKey, 0);
			if (savedInstanceState != null) {
				index = savedInstanceState.getInt("current");
			}
			showImage(index);
			seeAllButton.setVisibility(View.GONE);
		}		

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Steps forward and wraps past the last image to the first, e.g. with 5 urls index
				// 4 becomes 5 and then 0.
				++index;
				if (index > urls.size() - 1) {
					index = 0;
				}
				
				showImage(index);
			}
		});
		
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Steps back and wraps from the first image to the last, e.g. with 5 urls index 0
				// becomes -1 and then 4.
				--index;
				if (index < 0) {
					index = urls.size() - 1;
				}
				
				showImage(index);
			}
		});
		
		seeAllButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("vehicle", vehicle);
				// If a GalleryGridActivity is already in the back stack, the activities above it
				// are cleared rather than another grid being stacked on top.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.setClass(GalleryActivityBig.this, GalleryGridActivity.class);
				startActivity(intent);
			}
		});
		
		SwipeTouchListener touch = new SwipeTouchListener(this);
		galleryLayout.setOnTouchListener(touch);
		
		// Both overlays start visible, so the first tap in onTouch hides them.
		countLayout.setVisibility(View.VISIBLE);
		buttonsLayout.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("current", index);
		super.onSaveInstanceState(outState);
	}
	
	private void showImage(int index) {
		// The counter is one-based, e.g. index 0 of 7 images is formatted as position 1 with total
		// 7.
		countText.setText(String.format(getString(R.string._of_), index + 1, urls.size()));
		// The spinner is hidden in onCompleted, which Ion calls on both success and failure, so a
		// failed load leaves the no_photo placeholder without a spinner.
		loadingBar.setVisibility(View.VISIBLE);
		
		Ion
			.with(GalleryActivityBig.this)
			.load(urls.get(index))
			.withBitmap()
			.placeholder(R.drawable.no_photo)
			.intoImageView(imageView)
			.setCallback(new FutureCallback<ImageView>() {
				@Override
				public void onCompleted(Exception exception, ImageView result) {
					loadingBar.setVisibility(View.GONE);
				}
			});
	}

	@Override
	public void left2right(View v) {
		// A left-to-right swipe goes to the previous image, with the same wrap as the previous
		// button.
		--index;
		if (index < 0) {
			index = urls.size() - 1;
		}

		showImage(index);
	}

	@Override
	public void right2left(View v) {
		++index;
		if (index > urls.size() - 1) {
			index = 0;
		}

		showImage(index);
	}

	@Override
	public void onTouch(View v) {
		// Hides both overlays only when both are visible; in any other state both are shown.
		if (countLayout.getVisibility() == View.VISIBLE 
				&& buttonsLayout.getVisibility() == View.VISIBLE) {
			countLayout.setVisibility(View.INVISIBLE);
			buttonsLayout.setVisibility(View.INVISIBLE);
		}
		else {
			countLayout.setVisibility(View.VISIBLE);
			buttonsLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Vertical swipes are ignored.
	 */
	@Override
	public void bottom2top(View v) {}

	@Override
	public void top2bottom(View v) {}
}
