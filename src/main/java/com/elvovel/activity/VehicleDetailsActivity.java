/*
 * Shows one vehicle's details. The id comes from a push-notification attachment or the "vuid"
 * extra, and onCreate asks the API client for that vehicle. On success the result goes into the
 * vehicle field, the dealer is copied onto the launching intent, a view event is tracked, and
 * populateVehicle fills the views. findViews must run first, because populateVehicle writes into
 * the view fields it caches. populateVehicle also wires the buttons: save and delete swap each
 * other's visibility and update the user manager's garage id collection, and the rest open related
 * screens with the vehicle or its dealer as an extra.
 */
package com.elvovel.activity;

import bolts.Task;
import bolts.Continuation;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.elvovel.activity.form.ContactUsActivity;
import com.elvovel.activity.form.EmailToFriendActivity;
import com.elvovel.activity.form.GetEPriceActivity;
import com.elvovel.model.Attachment;
import com.elvovel.model.Vehicle;
import com.elvovel.roaddealer.R;
import com.elvovel.util.AppUtils;
import com.elvovel.util.ImageSizer;
import com.google.android.gms.analytics.HitBuilders;

import org.json.JSONException;
import org.json.JSONObject;

public class VehicleDetailsActivity extends BaseActivity {

  /**
   * These two views are protected rather than private, so subclasses can reach them; findViews
   * assigns both.
   */
  protected TextView valueVin;
  protected Button dealerCallButton;
  private Button paymentsButton;
  private Button saveButton, deleteButton;
  private TextView yearTitle;
  private ImageView vehicleImage;
  private ProgressBar loadingProgress;
  private TextView priceText, stockNumberText, milesText;
  private Button morePhotosButton;
  private TextView monthlyPaymentDown0, monthlyPaymentDown1000, monthlyPaymentDown2000;
  private TextView valueBody, valueExterior, valueInterior, valueEngine, valueTrans, valueMpg;
  private Button seeAllOptionsButton, calculatePaymentsButton;
  private TextView dealerNameText;
  private Button dealerHoursButton, dealerDirectionButton;
  private Button shareEmailButton, shareTwitterButton;
  /**
   * Set once in onCreate, used for the fetch, and passed on as "vuid" to the features screen.
   */
  private String vehicleUid;
  /**
   * Null until the getVehicle task succeeds, so getVehicle() returns null before then; the click
   * handlers that populateVehicle installs read it when clicked.
   */
  private Vehicle vehicle;
  private LinearLayout garageOwnersLayout;
  private TextView garageOwnersText;

  public Vehicle getVehicle() {
    return vehicle;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.vehicle_details);

    // The vehicle id comes either from a push notification payload or from the launching intent
    Attachment attachment = AppUtils.getIntentExtra(getIntent(), "push_notification_bundle_key", null);
    // The attachment's name is taken as the id; when neither source yields one, vehicleUid stays
    // null and is still passed to getVehicle.
    if (attachment != null) {
      vehicleUid = attachment.getName();
    } else {
      vehicleUid = AppUtils.getIntentExtra(getIntent(), "vuid", null);
    }

    findViews();
    // hideProgress is called only in the success branch below; a faulted task goes to showError
    // and populates nothing, leaving vehicle null.
    showLoadingProgress();
    App.getServices().getApiClient().getVehicle(this, vehicleUid)
      .continueWith(
        new Continuation<Vehicle, Object>() {
          @Override
          public Object then(Task<Vehicle> result) {
            if (result.isFaulted()) {
              showError(result.getError());
            } else {
              vehicle = result.getResult();
              // Stores the dealer on this activity's own intent under "dealer", so later reads of
              // getIntent() find it.
              getIntent().putExtra("dealer", vehicle.getDealer());
              // The analytics label is the vehicle's whole JSON rendered as a string.
              App.getServices().getTracker()
                  .send(new HitBuilders.EventBuilder()
                      .setCategory("Vehicle")
                      .setAction("View").setLabel(vehicle.toJson().toString()).build());
              // The views are filled before the progress is hidden.
              populateVehicle();
              hideProgress();
            }
            return null;
          }
        }
      );
  }

  /**
   * Hands the current vehicle field to the e-price form as the "vehicle" extra.
   */
  public void epriceAction(View v) {
    Intent intent = new Intent();
    intent.putExtra("vehicle", vehicle);
    launchActivity(GetEPriceActivity.class, intent);
  }

  @Override
  public void contactUsAction(View v) {
    Intent intent = new Intent();
    intent.putExtra("vehicle", vehicle);
    launchActivity(ContactUsActivity.class, intent);
  }

  /**
   * Only looks up and caches view references; no view content is cleared here.
   */
  protected void findViews() {
    paymentsButton = (Button) findViewById(R.id.button_payments);
    saveButton = (Button) findViewById(R.id.button_save);
    deleteButton= (Button) findViewById(R.id.button_delete);
    yearTitle = (TextView) findViewById(R.id.year_title);
    vehicleImage = (ImageView) findViewById(com.google.android.gms.R.id.image);
    loadingProgress = (ProgressBar) findViewById(R.id.loading);
    priceText = (TextView) findViewById(R.id.price);
    stockNumberText = (TextView) findViewById(R.id.stock_number);
    milesText = (TextView) findViewById(R.id.text_miles);
    morePhotosButton = (Button) findViewById(R.id.button_more_photos);
    monthlyPaymentDown0 = (TextView) findViewById(R.id.down0);
    monthlyPaymentDown1000 = (TextView) findViewById(R.id.down1000);
    monthlyPaymentDown2000 = (TextView) findViewById(R.id.down2000);
    valueBody = (TextView) findViewById(R.id.value_body);
    valueExterior = (TextView) findViewById(R.id.value_exterior);
    valueInterior = (TextView) findViewById(R.id.value_interior);
    valueEngine = (TextView) findViewById(R.id.value_engine);
    valueTrans = (TextView) findViewById(R.id.value_trans);
    valueVin = (TextView) findViewById(R.id.value_vin);
    valueMpg = (TextView) findViewById(R.id.value_mpg);
    seeAllOptionsButton = (Button) findViewById(R.id.button_see_all_options);
    calculatePaymentsButton = (Button) findViewById(R.id.button_calculate_payments);
    dealerNameText = (TextView) findViewById(R.id.text_dealer_name);
    dealerCallButton = (Button) findViewById(R.id.button_dealer_call);
    dealerHoursButton = (Button) findViewById(R.id.button_dealer_hours);
    dealerDirectionButton = (Button) findViewById(R.id.button_dealer_direction);
    shareEmailButton = (Button) findViewById(R.id.button_share_email);
    shareTwitterButton = (Button) findViewById(R.id.button_share_twitter);
    garageOwnersLayout = (LinearLayout) findViewById(R.id.garage_owners);
    garageOwnersText = (TextView) findViewById(R.id.garage_owners_text);

  }

  /**
   * Requires vehicle to be non-null and findViews to have run. For a count of 0 or less the
   * garage-owners layout keeps its layout-defined visibility. A count of 1 picks the singular
   * string, and 3 formats the plural string with 3.
   */
  protected void populateVehicle() {

    if (vehicle.getGarageOwners()>0) {
      garageOwnersLayout.setVisibility(View.VISIBLE);
      String garageText;
      if (vehicle.getGarageOwners() == 1) {
        garageText = getString(R.string._person_have_this_vehicle_saved);
      } else {
        garageText = String.format(getString(R.string._people_have_this_vehicle_saved),vehicle.getGarageOwners());
      }
      garageOwnersText.setText(garageText);
    }

    yearTitle.setText(vehicle.getYear() + " "
      + vehicle.getMake() + " "
      + vehicle.getModel() + " "
      + vehicle.getTrim()
    );

    // The small progress bar is shown while Ion loads a 160x120 version of the main image, with
    // no_photo as placeholder. The callback hides the bar whether or not the load raised an
    // exception.
    loadingProgress.setVisibility(View.VISIBLE);
    Ion.with(this)
      .load(ImageSizer.resizeImageUrl(vehicle.getMainImageUrl(), 160.0F, 120.0F))
      .withBitmap()
      .placeholder(R.drawable.no_photo)
      .intoImageView(vehicleImage)
      .setCallback(new FutureCallback<ImageView>() {
        @Override
        public void onCompleted(Exception e, ImageView view) {
          loadingProgress.setVisibility(View.GONE);
        }
      });
    priceText.setText(vehicle.getPriceText());
    stockNumberText.setText(String.format(getString(R.string.stock_), vehicle.getStockNumber()));
    milesText.setText(vehicle.getMileageText());

    // Each payment goes through valueOrZero first, so a missing value still prints: a null
    // payment0 gives "$" followed by _mo formatted with "0".
    monthlyPaymentDown0.setText(
      "$" + String.format(getString(R.string._mo), valueOrZero(vehicle.getPayment0()))
    );
    monthlyPaymentDown1000.setText(
      "$" + String.format(getString(R.string._mo), valueOrZero(vehicle.getPayment1000()))
    );
    monthlyPaymentDown2000.setText(
      "$" + String.format(getString(R.string._mo), valueOrZero(vehicle.getPayment2000()))
    );
    valueBody.setText(vehicle.getBodyType());
    valueExterior.setText(vehicle.getExteriorColor());
    valueInterior.setText(vehicle.getInteriorColor());
    valueEngine.setText(vehicle.getEngineSummary());
    valueTrans.setText(vehicle.getTransmission());
    valueVin.setText(vehicle.getVin());
    valueMpg.setText(vehicle.getMpgText());
    // Name, address and city each go on their own line of the one text view.
    dealerNameText.setText(vehicle.getDealer().getName()+"\n"+vehicle.getDealer().getAddress()+"\n"+vehicle.getDealer().getCity());

    // Vehicles already in the user's garage can only be deleted
    if(App.getServices().getUserManager().getGarageVehicleIds()!=null&&App.getServices().getUserManager().getGarageVehicleIds().contains(vehicle.getVehicleUid())){
      // The swap happens only when the id is in the garage collection; otherwise both buttons keep
      // their layout visibility.
      saveButton.setVisibility(View.GONE);
      deleteButton.setVisibility(View.VISIBLE);
    }
    saveButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The save flow shows progress and calls addToGarage. A true result records the id, swaps
        // the buttons and sends a Garage/Add event. A toast reports success or failure in either
        // case.
        showLoadingProgress();
        App.getServices().getApiClient().addToGarage(VehicleDetailsActivity.this,vehicle)
          .continueWith(new Continuation<Boolean, Object>() {
            @Override
            public Object then(Task<Boolean> result) {
              if (result.isFaulted()) {
                showError(result.getError());
              } else {
                boolean res=result.getResult();


                if(res){
                 // Adding the id to the collection the visibility check reads keeps the buttons
                 // consistent the next time populateVehicle runs.
                 App.getServices().getUserManager().getGarageVehicleIds().add(vehicle.getVehicleUid());
                  deleteButton.setVisibility(View.VISIBLE);
                  saveButton.setVisibility(View.GONE);
                  App.getServices().getTracker()
                    .send(new HitBuilders.EventBuilder()
                      .setCategory("Garage")
                      .setAction("Add").setLabel(vehicle.toJson().toString()).build());
                }
                String message=res?getString(R.string.vehicle_successfully_added_to_garage):getString(R.string.can_t_add_vehicle_to_garage);
              Toast.makeText(VehicleDetailsActivity.this,message,Toast.LENGTH_SHORT).show();
                hideProgress();
              }
              return null;
            }
          });
      }
    });

    deleteButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Mirrors the save flow: a true result removes the id, shows save again and sends a
        // Garage/Delete event.
        showLoadingProgress();
        App.getServices().getApiClient().deleteFromGarage(VehicleDetailsActivity.this,vehicle)
          .continueWith(new Continuation<Boolean, Object>() {
            @Override
            public Object then(Task<Boolean> result) {
              if (result.isFaulted()) {
                showError(result.getError());
              } else {
                boolean res=result.getResult();


                if(res){
                  // remove is called with the id object; were getVehicleUid an Integer on a List,
                  // this would remove by index rather than by value.
                  App.getServices().getUserManager().getGarageVehicleIds().remove(vehicle.getVehicleUid());
                  deleteButton.setVisibility(View.GONE);
                  saveButton.setVisibility(View.VISIBLE);
                  App.getServices().getTracker()
                      .send(new HitBuilders.EventBuilder()
                          .setCategory("Garage")
                          .setAction("Delete").setLabel(vehicle.toJson().toString()).build());
                }
                String message=res?getString(R.string.vehicle_successfully_deleted_from_garage):getString(R.string.can_t_delete_vehicle_from_garage);
                Toast.makeText(VehicleDetailsActivity.this,message,Toast.LENGTH_SHORT).show();
                hideProgress();
              }
              return null;
            }
          });
      }
    });

    // TextUtils.isEmpty is true for both null and "". The features screen gets only the uid, not
    // the vehicle, and fetches its own data.
    if (!TextUtils.isEmpty(vehicle.getEquipment())) {
      seeAllOptionsButton.setVisibility(View.VISIBLE);
      seeAllOptionsButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Intent intent = new Intent();
          intent.putExtra("vuid", vehicleUid);
          launchActivity(VehicleFeaturesActivity.class, intent);
        }
      });
    } else {
      seeAllOptionsButton.setVisibility(View.GONE);
    }
    // The dealer's main phone is both the button label and, read again at click time, the number
    // handed to showCallDialog.
    dealerCallButton.setText(vehicle.getDealer().getMainPhone());
    dealerCallButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showCallDialog(vehicle.getDealer().getMainPhone());
      }
    });
    // Picks the photo label from the image count: 0 gives no_photos, 1 gives _1_photo, and 5
    // formats _photos with 5.
    int photos = vehicle.getImages().size();
    String morePhotosButtonString;
    if (photos == 0) {
      morePhotosButtonString = getString(R.string.no_photos);
    } else if (photos == 1) {
      morePhotosButtonString = getString(R.string._1_photo);
    } else {
      morePhotosButtonString = String.format(getString(R.string._photos), photos);
    }
    morePhotosButton.setText(morePhotosButtonString);
    morePhotosButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent();
        intent.putExtra("vehicle", vehicle);
        // The gallery intent carries the vehicle, the NO_HISTORY flag and "current" set to 0; the
        // Gallery event is sent after launchActivity returns.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.putExtra("current", 0);
        launchActivity(GalleryActivityBig.class, intent);
        App.getServices().getTracker()
              .send(new HitBuilders.EventBuilder()
                  .setCategory("Vehicle")
                  .setAction("Gallery").setLabel(vehicle.toJson().toString()).build());
      }
    });

    // With no images the button shows no_photos and is also disabled.
    if (vehicle.getImages().size() < 1) {
      morePhotosButton.setEnabled(false);
    }

    dealerHoursButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent();
        intent.putExtra("dealer", vehicle.getDealer());
        // The hours screen class comes from the services object rather than a fixed class.
        launchActivity(App.getServices().getHoursActivity(), intent);
      }
    });

    dealerDirectionButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openDirections(vehicle.getDealer());
      }
    });

    shareEmailButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent();
        intent.putExtra("vehicle", vehicle);
        launchActivity(EmailToFriendActivity.class, intent);
      }
    });
    shareTwitterButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Builds prefix, display name, " - ", price and SEO URL, separated as shown; the prefix
        // comes from the user manager.
        String message=App.getServices().getUserManager().getShareMessagePrefix()+" "+vehicle.getDisplayName()+" - "+vehicle.getPriceText()+" "+vehicle.getSeoUrl();
        // The share message is added to the analytics label. If toJson handed back a
        // shared object, this key is also left on that object.
        JSONObject label=vehicle.toJson();
        // A JSONException is only printed, and the event is still sent, just without the "Message"
        // key.
        try {
          label.put("Message",message);
        } catch (JSONException e) {
          e.printStackTrace();
        }
        App.getServices().getTracker()
            .send(new HitBuilders.EventBuilder()
                .setCategory("Social")
                .setAction("Share").setLabel(label.toString()).build());
        // A plain-text ACTION_SEND wrapped in a chooser titled with share_with lets the user pick
        // any app that accepts text.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        share.putExtra(Intent.EXTRA_TEXT, message);
        share.setType("text/plain");
        startActivity(Intent.createChooser(share, getString(R.string.share_with)));
      }
    });

    // This button and paymentsButton below launch PaymentsActivity with the same "vehicle" extra.
    calculatePaymentsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent();
        intent.putExtra("vehicle", vehicle);
        launchActivity(PaymentsActivity.class, intent);
      }
    });

    paymentsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent();
        intent.putExtra("vehicle", vehicle);
        launchActivity(PaymentsActivity.class, intent);
      }
    });
  }

  /**
   * Maps null, the literal text "null" and "" to "0" and returns anything else unchanged, so "  "
   * stays "  ". The null check comes first because calling equals on null would throw.
   */
  private String valueOrZero(String value) {
    value = value == null ? "0" : value;
    value = value.equals("null") ? "0" : value;
    value = value.equals("") ? "0" : value;
    return value;
  }

}
