/*
 * Shows one buy figure inquiry in full. onCreate picks the inquiry id from a push payload or a
 * plain extra, wires the views, and asks the API client for that inquiry. When the task succeeds,
 * populateDetails stores it in buyFigure, fills every field, loads the first photo and binds the
 * call, email and text buttons to its contact data. photosAction and videoAction both read
 * buyFigure, so they depend on that load having finished.
 */
package com.elvovel.activity;

import bolts.Continuation;
import bolts.Task;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.elvovel.model.Attachment;
import com.elvovel.model.Inquiry;
import com.elvovel.roaddealer.R;
import com.elvovel.util.AppUtils;
import com.elvovel.util.ImageSizer;

public class BuyFigureDetailsActivity extends BaseActivity {

	private TextView nameView;
	private TextView phoneView;
	private TextView emailView;
	private TextView yearView;
	private TextView makeView;
	private TextView trimView;
	private TextView milesView;
	private TextView vinView;
	private TextView colorView;
	private TextView descriptionView;
	private TextView dealershipView;
	private TextView addressView;
	private TextView cityView;
	private TextView stateView;
	private TextView zipView;
	private Button callButton;
	private Button emailButton;
	private Button textButton;
	private View imageBlock;
	private ProgressBar loadingBar;
	private Button morePhotosButton;
	private View videoBlock;

	private ImageView imageView;

	private String buyFigureId;
	/**
	 * Null until the fetch succeeds; photosAction checks it before building the gallery intent.
	 */
	private Inquiry buyFigure;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_figure_details);

		// A push notification carries the id in the Attachment's name. The "buyFigureID" extra,
		// which the list screen sends, is read only when there is no such payload, and both
		// lookups fall back to null.
		Attachment pushData = AppUtils.getIntentExtra(getIntent(), "push_notification_bundle_key", null);
		if (pushData != null) {
			buyFigureId = pushData.getName();
		} else {
			buyFigureId = AppUtils.getIntentExtra(getIntent(), "buyFigureID", null);
		}

		nameView = (TextView) findViewById(R.id.name);
		phoneView = (TextView) findViewById(R.id.phone);
		emailView = (TextView) findViewById(R.id.email);
		yearView = (TextView) findViewById(R.id.year);
		makeView = (TextView) findViewById(R.id.make);
		trimView = (TextView) findViewById(R.id.trim);
		milesView = (TextView) findViewById(R.id.miles);
		vinView = (TextView) findViewById(R.id.vin);
		// Tapping the VIN copies the text the view holds at that moment, so before loading it
		// copies the layout's text rather than a real VIN.
		vinView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Context context = BuyFigureDetailsActivity.this;
				ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(CLIPBOARD_SERVICE);
				clipboardManager.setText(vinView.getText());
				Toast.makeText(context, "Copied to clipboard", Toast.LENGTH_SHORT).show();
			}
		});
		colorView = (TextView) findViewById(R.id.color);
		descriptionView = (TextView) findViewById(R.id.description);
		dealershipView = (TextView) findViewById(R.id.dealership);
		addressView = (TextView) findViewById(R.id.address);
		cityView = (TextView) findViewById(R.id.city);
		stateView = (TextView) findViewById(R.id.state);
		zipView = (TextView) findViewById(R.id.zip);
		callButton = (Button) findViewById(R.id.call);
		emailButton = (Button) findViewById(R.id.email_button);
		textButton = (Button) findViewById(R.id.text);
		imageBlock = findViewById(R.id.image_block);

		imageView = (ImageView) findViewById(R.id.image);
		loadingBar = (ProgressBar) findViewById(R.id.loading);
		morePhotosButton = (Button) findViewById(R.id.button_more_photos);

		videoBlock = findViewById(R.id.video_block);

		// The progress indicator stays up until the fetch succeeds; on error, showError receives
		// the failure and hideProgress is not called here.
		showLoadingProgress();
		App.getServices().getApiClient().getBuyFigure(this, buyFigureId)
				.continueWith(new Continuation<Inquiry, Object>() {

					@Override
					public Object then(Task<Inquiry> asyncResult) {
						// isFaulted() marks a failed result whose error is read with getError(); otherwise getResult()
						// holds the loaded inquiry.
						if (asyncResult.isFaulted()) {
							showError(asyncResult.getError());
						} else {
							// The views are filled before hideProgress, so the screen is complete
							// when the indicator goes away.
							populateDetails(asyncResult.getResult());
							hideProgress();
						}

						return null;
					}
				});
	}

	public void photosAction(View view) {
		// Does nothing until an inquiry has loaded. The gallery opens at index 0 with all image
		// URLs, and FLAG_ACTIVITY_NO_HISTORY keeps it off the back stack once the user leaves it.
		if (buyFigure != null) {
			Intent intent = new Intent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			intent.putExtra(GalleryActivityBig.currentKey, 0);
			intent.putStringArrayListExtra(GalleryActivityBig.urlsKey, buyFigure.getImages());
			launchActivity(GalleryActivityBig.class, intent);
		}
	}

	public void videoAction(View view) {
		Intent intent = new Intent(this, VideoPlayerActivity.class);
		// The video URL is passed to the player under the "url" extra.
		intent.putExtra("url", buyFigure.getVideo());
		startActivity(intent);
	}

	private void populateDetails(final Inquiry inquiry) {
		// Stored first so the photo and video actions can reach the loaded inquiry.
		this.buyFigure = inquiry;

		// The image block appears only for a non-empty image list; a null list and an empty list
		// both hide it.
		if (inquiry.getImages() != null && inquiry.getImages().size() > 0) {
			imageBlock.setVisibility(View.VISIBLE);

			// Only the first image is shown. It is requested through ImageSizer at 160 by 120,
			// with no_photo as the placeholder while it loads.
			Ion
					.with(this)
					.load(ImageSizer.resizeImageUrl(inquiry.getImages().get(0),
							160, 120)).withBitmap().placeholder(R.drawable.no_photo)
					.intoImageView(imageView)
					.setCallback(new FutureCallback<ImageView>() {
						@Override
						public void onCompleted(Exception e, ImageView target) {
							// onCompleted runs on both success and failure, so the spinner is
							// hidden either way.
							loadingBar.setVisibility(View.GONE);
						}
					});

			// The label formats the total image count, so five images fill the _photos string with
			// 5.
			morePhotosButton.setText(String.format(
					getString(R.string._photos), inquiry.getImages().size()));
		} else {
			imageBlock.setVisibility(View.GONE);
		}

		// The video block depends only on the URL being non-null.
		if (inquiry.getVideo() != null) {
			videoBlock.setVisibility(View.VISIBLE);
		} else {
			videoBlock.setVisibility(View.GONE);
		}


		nameView.setText(inquiry.getFirstName());
		phoneView.setText(inquiry.getPhone());
		emailView.setText(inquiry.getEmail());
		yearView.setText(inquiry.getYear());
		makeView.setText(inquiry.getMake());
		trimView.setText(inquiry.getTrim());
		milesView.setText(inquiry.getMiles());
		vinView.setText(inquiry.getVin());
		colorView.setText(inquiry.getColor());
		descriptionView.setText(inquiry.getDescription());
		dealershipView.setText(inquiry.getDealership());
		addressView.setText(inquiry.getAddress());
		cityView.setText(inquiry.getCity());
		stateView.setText(inquiry.getState());
		zipView.setText(inquiry.getZip());
		// Each listener captures the final inquiry parameter, so a tap always uses the data of the
		// inquiry passed to this call.
		callButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				callPhone(inquiry.getPhone());
			}
		});
		emailButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(Intent.ACTION_SEND);
				// The rfc822 type asks for apps that handle mail messages. The recipient is the
				// inquiry's email, the subject prefixes the vehicle title, and the body is
				// getDetails().
				i.setType("message/rfc822");
				i.putExtra(Intent.EXTRA_EMAIL, new String[] {inquiry.getEmail()});
				i.putExtra(Intent.EXTRA_SUBJECT, "Buy Figure: " + inquiry.getVehicleTitle());
				i.putExtra(Intent.EXTRA_TEXT   , inquiry.getDetails());
				startActivity(Intent.createChooser(i, "Send mail..."));
			}
		});
		textButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The sms: URI addresses the inquiry's phone, and sms_body pre-fills the message
				// with the vehicle title.
				Intent sendIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + inquiry.getPhone()));
				sendIntent.putExtra("sms_body", "Please text me back about Buy Figure: " + inquiry.getVehicleTitle());
				startActivity(sendIntent);
			}
		});
	}

}
