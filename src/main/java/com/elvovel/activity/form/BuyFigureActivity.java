/*
 * Collects a vehicle buy-figure inquiry, with optional photos and one video, and sends it through
 * the shared API client. onCreate prefills the contact fields from an Inquiry extra or, where
 * values are missing, from those saved by the last successful send. Photo and video choices come
 * back through onActivityResult and are kept as local file paths. submitAction replaces the base
 * flow: after validation it uploads each photo and then the video in sequence, collects the
 * returned URLs and sends the inquiry with them. On success it saves the contact fields and passes
 * the result to onSubmitResult.
 */
package com.elvovel.activity.form;

import bolts.Task;
import bolts.Continuation;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elvovel.activity.App;
import com.elvovel.activity.VideoPlayerActivity;
import com.elvovel.model.Inquiry;
import com.elvovel.roaddealer.R;
import com.elvovel.util.AppUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.ipaulpro.afilechooser.utils.FileUtils;

import nl.changer.polypicker.Config;
import nl.changer.polypicker.ImagePickerActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class BuyFigureActivity extends BaseFormActivity {
	private static final String TAG = "BuyFigureActivity";
	/**
	 * Source of the initial field values, taken from the "buyFigure" serializable extra or newly
	 * created. It is read only in onCreate and never updated from the fields.
	 */
	private Inquiry buyFigure;

	private EditText nameField;
	private EditText phoneField;
	private EditText emailField;
	private EditText dealershipField;
	private EditText yearField;
	private EditText makeModelField;
	private EditText trimField;
	private EditText milesField;
	private EditText vinField;
	private EditText colorField;
	private EditText descriptionField;
	private EditText addressField;
	private EditText cityField;
	private EditText stateField;
	private EditText zipField;

	private Button photoButton;
	private Button videoButton;
	/**
	 * Holds the local paths of the most recent photo pick. Each new pick replaces the list rather
	 * than adding to it.
	 */
	private ArrayList<String> photoPaths = new ArrayList<String>();
	/**
	 * Set only after a video passes the 20 MB check. Once it is non-null, the video button plays
	 * the video instead of offering to add one.
	 */
	private String selectedVideoPath;
	private String videoCapturePath; // output file for the video capture intent

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_figure);
		if (savedInstanceState != null) {
			videoCapturePath = savedInstanceState.getString("videoCapturePath");
		}
		buyFigure = (Inquiry) getIntent().getSerializableExtra("buyFigure");
		if(buyFigure == null) {
			buyFigure = new Inquiry();
		}
		// Contact fields that the inquiry leaves null fall back to the values submitAction stores
		// in this activity's private preferences, with empty strings on first use. Vehicle fields
		// are not remembered.
		SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
		if(buyFigure.getFirstName() == null) buyFigure.setFirstName(p.getString("name", ""));
		if(buyFigure.getDealership() == null) buyFigure.setDealership(p.getString("dealership", ""));
		if(buyFigure.getPhone() == null) buyFigure.setPhone(p.getString("phone", ""));
		if(buyFigure.getEmail() == null) buyFigure.setEmail(p.getString("email", ""));
		if(buyFigure.getAddress() == null) buyFigure.setAddress(p.getString("address", ""));
		if(buyFigure.getCity() == null) buyFigure.setCity(p.getString("city", ""));
		if(buyFigure.getState() == null) buyFigure.setState(p.getString("state", ""));
		if(buyFigure.getZip() == null) buyFigure.setZip(p.getString("zip", ""));

		nameField = (EditText) findViewById(R.id.name);
		phoneField = (EditText) findViewById(R.id.phone);
		emailField = (EditText) findViewById(com.google.android.gms.R.id.email);
		dealershipField = (EditText) findViewById(R.id.dealership);
		yearField = (EditText) findViewById(R.id.year);
		makeModelField = (EditText) findViewById(R.id.make_model);
		trimField = (EditText) findViewById(R.id.trim);
		milesField = (EditText) findViewById(R.id.miles);
		vinField = (EditText) findViewById(R.id.vin);
		colorField = (EditText) findViewById(R.id.color);
		descriptionField = (EditText) findViewById(R.id.description);
		addressField = (EditText) findViewById(R.id.address);
		cityField = (EditText) findViewById(R.id.city);
		stateField = (EditText) findViewById(R.id.state);
		zipField = (EditText) findViewById(R.id.zip);
		formScroll = (ScrollView) findViewById(R.id.scroll_view);
		buttonsLayout = (LinearLayout) findViewById(R.id.buttons);
		photoButton = (Button) findViewById(R.id.photo_button);
		videoButton = (Button) findViewById(R.id.video_button);
		successLayout = (LinearLayout) findViewById(R.id.success_view);
		resultTitle = (TextView) findViewById(R.id.no_results_title);
		resultText1 = (TextView) findViewById(R.id.no_results_text1); 
		resultText2 = (TextView) findViewById(R.id.no_results_text2); 
		resultButton = (Button) findViewById(R.id.no_results_button);

		// The success layout stays hidden until onSubmitResult(true) swaps it in. Its no-results
		// views are relabelled for this form, and its button just closes the activity.
		successLayout.setVisibility(View.GONE);
		resultTitle.setText("GET A BUY FIGURE");
		resultText1.setText("Thank you, your email has been sent.");
		resultText2.setText("");
		resultButton.setText("Return To Previous Page");
		resultButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		nameField.setText(buyFigure.getFirstName());
		phoneField.setText(buyFigure.getPhone());
		emailField.setText(buyFigure.getEmail());
		dealershipField.setText(buyFigure.getDealership());
		yearField.setText(buyFigure.getYear());
		makeModelField.setText(buyFigure.getMake());
		trimField.setText(buyFigure.getTrim());
		milesField.setText(buyFigure.getMiles());
		vinField.setText(buyFigure.getVin());
		colorField.setText(buyFigure.getColor());
		descriptionField.setText(buyFigure.getDescription());
		addressField.setText(buyFigure.getAddress());
		cityField.setText(buyFigure.getCity());
		stateField.setText(buyFigure.getState());
		zipField.setText(buyFigure.getZip());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only successful results are handled, so a cancelled picker or recorder leaves the
		// current photos and video unchanged.
		if (resultCode == Activity.RESULT_OK) {
			// photos picked
			if (requestCode == 11) {
				// Request 11 comes from photosAction, and the picker returns its selection as Uri
				// values stored under EXTRA_IMAGE_URIS.
				Parcelable[] parcelableUris = data.getParcelableArrayExtra(ImagePickerActivity.EXTRA_IMAGE_URIS);
				if (parcelableUris != null) {
					// Java doesn't allow array casting, this is a little hack
					Uri[] uris = new Uri[parcelableUris.length];
					System.arraycopy(parcelableUris, 0, uris, 0, parcelableUris.length);
					if (uris != null) {
						photoPaths.clear();
						for (Uri uri : uris) {
							Log.i(TAG, "uri: " + uri);
							// Only each URI's path component is kept, and submitAction later
							// passes it to uploadBuyFigureImage.
							photoPaths.add(uri.getPath());
						}
					}
					// Three picked photos give the label "3 Photos", and an empty pick restores
					// "Add Photos".
					photoButton.setText(photoPaths.size() > 0 ? photoPaths.size() + " Photos" : "Add Photos");
				}
			// video recorded
			} else if (requestCode == 99) {
				// Request 99 comes from captureVideo, which set videoCapturePath before launching.
				// A recording over the size limit is not selected, and the button label stays as
				// it was.
				if (isVideoSizeOk(videoCapturePath)) {
					selectedVideoPath = videoCapturePath;
					videoButton.setText(selectedVideoPath != null ? "Play Video" : "Add Video");
				}
			}
			// video picked from gallery
			else if (requestCode == 98) {
				if(resultCode == Activity.RESULT_OK) {
					if(data != null) {
						Uri uri = data.getData();
						try {
							// Request 98 comes from pickVideo. FileUtils turns the returned URI
							// into a file path, and any failure there is printed and keeps the
							// previous selection.
							String path = FileUtils.getPath(this, uri);
							if (isVideoSizeOk(path)) {
								selectedVideoPath = path;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					videoButton.setText(selectedVideoPath != null ? "Play Video" : "Add Video");
				}
			}
			else {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	@Override
	public JSONObject getLeadData() {
		// Starts from the dealer repository's form info and adds the LeadObject taken from the
		// lead settings. If that JSON lookup fails, the error is printed and the data is returned
		// without LeadObject.
		JSONObject leadData = App.getServices().getDealerRepository().getFormInfo().toJson();
		try {
			leadData.put("LeadObject", App.getServices().getDealerRepository().getLeadSettings().toJson().getJSONObject("LeadObject"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return leadData;
	}

	@Override
	public Task<Boolean> createSubmitTask() {
		return null;
	}

	@Override
	public boolean validateForm() {
		// Checks run in on-screen order and stop at the first failure, which gets a single toast.
		// The VIN must be exactly 17 characters and the email must pass AppUtils.isValidEmail,
		// while address, city, state and zip are not checked.
		boolean clear = false;
		if(nameField.length() == 0) {
			showToast("Fill name field");
		} else if(!AppUtils.isValidEmail(emailField.getText().toString())) {
			showToast("Input valid email");
		} else if(phoneField.getText().toString().length() == 0) {
			showToast("Input valid phone");
		} else if(dealershipField.getText().toString().length() == 0) {
			showToast("Fill dealership field");
		} else if(yearField.getText().toString().length() == 0) {
			showToast("Fill year field");
		} else if(makeModelField.getText().toString().length() == 0) {
			showToast("Fill make/model field");
		} else if(trimField.getText().toString().length() == 0) {
			showToast("Fill trim field");
		} else if(milesField.getText().toString().length() == 0) {
			showToast("Fill miles field");
		} else if(vinField.getText().toString().length() != 17) {
			showToast("Input valid vin");
		} else if(colorField.getText().toString().length() == 0) {
			showToast("Fill color field");
		} else if(descriptionField.getText().toString().length() == 0) {
			showToast("Fill description field");
		} else {
			clear = true;
		}
		return clear;
	}

	@Override
	public void submitAction(View w) {
		if(validateForm()) {
			final List<String> photoUrls = new ArrayList<String>();
			final List<String> videoUrls = new ArrayList<String>();
			// The chain starts from an already-completed task whose null result is cast so the
			// chain is typed Task<String>. Each onSuccessTask link starts only after the previous
			// one succeeds, so uploads run one at a time in list order.
			Task<String> uploadSequence = Task.forResult((String) null);
			if(photoPaths != null) {
				for(int i = 0; i < photoPaths.size(); i++) {
					final String path = photoPaths.get(i);
					// The loop index is copied into a final so each continuation reports its own
					// position. With three photos the progress reads "Uploading 1/3...", then
					// "Uploading 2/3...", then "Uploading 3/3...".
					final int index = i;
					uploadSequence = uploadSequence
							.onSuccessTask(new Continuation<String, Task<String>>() {
								@Override
								public Task<String> then(Task<String> result) {
									showProgress("Uploading " + (index+1) + "/" + photoPaths.size() + "...");
									return App.getServices().getApiClient().uploadBuyFigureImage(BuyFigureActivity.this, path);
								}
							})
							.onSuccess(new Continuation<String, String>() {
								@Override
								public String then(Task<String> result) {
									// Each upload's returned string is appended, so photoUrls
									// follows photoPaths order. A fault in any upload skips every
									// later onSuccess step and goes straight to the final
									// continueWith.
									photoUrls.add(result.getResult());
									return null;
								}
							});
				}
			}
			// The single selected video is uploaded after all photos, in the same chain.
			if(selectedVideoPath != null) {
				uploadSequence = uploadSequence
						.onSuccessTask(new Continuation<String, Task<String>>() {
							@Override
							public Task<String> then(Task<String> result) {
								showProgress("Uploading video...");
								return App.getServices().getApiClient().uploadBuyFigureVideo(BuyFigureActivity.this, selectedVideoPath);
							}
						})
						.onSuccess(new Continuation<String, String>() {
							@Override
							public String then(Task<String> result) {
								videoUrls.add(result.getResult());
								return null;
							}
						});
			}
			// sendInquiry runs only when every upload succeeded. It reads the field texts at that
			// point, after the uploads rather than at validation time.
			uploadSequence
			.onSuccessTask(new Continuation<String, Task<Boolean>>() {
				@Override
				public Task<Boolean> then(Task<String> result) {
					showLoadingProgress();
					return App.getServices().getApiClient().sendInquiry(BuyFigureActivity.this,
							nameField.getText().toString(),
							phoneField.getText().toString(),
							emailField.getText().toString(),
							dealershipField.getText().toString(),
							yearField.getText().toString(),
							makeModelField.getText().toString(),
							trimField.getText().toString(),
							milesField.getText().toString(),
							vinField.getText().toString(),
							colorField.getText().toString(),
							descriptionField.getText().toString(),
							photoUrls,
							videoUrls,
							addressField.getText().toString(),
							cityField.getText().toString(),
							stateField.getText().toString(),
							zipField.getText().toString()
							);
				}
			})
			.continueWith(new Continuation<Boolean, Object>() {
				@Override
				public Object then(Task<Boolean> result) {
					// A fault from any upload or from the send is only displayed here. Unlike the
					// base submitAction, it does not also call onSubmitResult(false).
					if(result.isFaulted()) {
						showError(result.getError());
					} else {
						// Only a send that did not fault stores the eight contact fields that
						// onCreate uses to prefill the next form. commit writes them
						// synchronously.
						SharedPreferences.Editor p = getPreferences(Context.MODE_PRIVATE).edit();
						p.putString("name", nameField.getText().toString());
						p.putString("dealership", dealershipField.getText().toString());
						p.putString("phone", phoneField.getText().toString());
						p.putString("email", emailField.getText().toString());
						p.putString("address", addressField.getText().toString());
						p.putString("city", cityField.getText().toString());
						p.putString("state", stateField.getText().toString());
						p.putString("zip", zipField.getText().toString());
						p.commit();
						// The success layout appears only if sendInquiry's result is true. False
						// shows the failure toast, and null changes nothing.
						onSubmitResult(result.getResult());
						hideProgress();
					}
					return null;
				}
			});
		}
	}

	public void photosAction(View w) {
		// Request code 11 is what onActivityResult matches to read the picked URIs.
		Intent intent = new Intent(this, ImagePickerActivity.class);
		// picker setup: at most 5 photos, app's main color
		ImagePickerActivity.setConfig(new Config.Builder().setSelectionLimit(5)
				.setTabBackgroundColor(R.color.roaddealer_main)
				.build());
		startActivityForResult(intent, 11);
	}

	public void videoAction(View v) {
		// A selected video is played by passing its local path as the "url" extra. Otherwise a
		// popup offers recording through captureVideo or picking through pickVideo, and any other
		// menu item is reported as unhandled.
		if(selectedVideoPath != null) {
			Intent i = new Intent(this, VideoPlayerActivity.class);
			i.putExtra("url", selectedVideoPath);
			startActivity(i);
		} else {
			PopupMenu popup = new PopupMenu(this, v);
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.add_video, popup.getMenu());
			popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					if (item.getItemId() == R.id.action_take) {
						captureVideo();
					} else if (item.getItemId() == R.id.action_pick) {
						pickVideo();
					} else {
						return false;
					}
					return true;
				}
			});
			popup.show();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// A recording may outlive this activity; the recreated one reads the path back in onCreate.
		outState.putString("videoCapturePath", videoCapturePath);
		super.onSaveInstanceState(outState);
	}

	private void pickVideo() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("video/*");
		// The chosen item comes back to onActivityResult under request code 98.
		startActivityForResult(intent, 98);
	}

	private void captureVideo() {
		Intent captureVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		// check that some app can handle the video capture intent
		if (captureVideoIntent.resolveActivity(getPackageManager()) != null) {
			File videoFile = null;
			try {
				videoFile = createVideoFile();
				// The path is stored before the recorder is launched so that onActivityResult can
				// size-check the recorded file for request 99. If the file cannot be created, no
				// capture starts.
				videoCapturePath = videoFile.getAbsolutePath();
			} catch (IOException ie) {
				// Error occurred while creating the File
				return;
			}
			if (videoFile == null) {
				return;
			}
			// The file is registered in MediaStore's external video table under its absolute path.
			// The returned content URI is given to the recorder as EXTRA_OUTPUT, so the recording
			// is written to that file.
			ContentValues values = new ContentValues();
			values.put(MediaStore.Video.VideoColumns.TITLE, "YoutubeVideo from Ignite app");
			values.put(MediaStore.Video.VideoColumns.MIME_TYPE, "video/mp4");
			values.put(MediaStore.Video.VideoColumns.DATA, videoCapturePath);
			Uri videoUri = getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
			captureVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
			startActivityForResult(captureVideoIntent, 99);
		}
	}

	private static File createVideoFile() throws IOException {
		// Names are a fixed prefix, the yyyyMMdd_HHmmss timestamp and an underscore, followed by
		// createTempFile's random part and ".mp4". The random part keeps two captures in the same
		// second apart.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		String videoFileName = "VideoFromRoadDealerApp_" + timeStamp + "_";
		File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		// createTempFile throws on a directory that does not exist, so the public Movies directory
		// is created first if needed.
		storageDir.mkdirs();
		File video = File.createTempFile(
				videoFileName,  /* prefix */
				".mp4",         /* suffix */
				storageDir      /* directory */
				);
		return video;
	}

	/**
	 * File.length is 0 for a missing file, so a path that does not exist passes. 20971520 is 20 ×
	 * 1024 × 1024 bytes, and a file of exactly that size is still accepted.
	 */
	private boolean isVideoSizeOk(String videoPath) {
		File videoFile = new File(videoPath);
		// 20 MB limit
		if (videoFile != null && videoFile.length() > 20971520L) {
			showToast("Video size is too big");
			return false;
		}
		return true;
	}
}
