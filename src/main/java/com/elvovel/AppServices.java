package com.elvovel;

import com.elvovel.activity.App;
import com.elvovel.activity.BuyFigureDetailsActivity;
import com.elvovel.activity.ChooseDealerActivity;
import com.elvovel.activity.HoursActivity;
import com.elvovel.activity.LoginActivity;
import com.elvovel.activity.RDHomeActivity;
import com.elvovel.activity.RDVehicleDetailsActivity;
import com.elvovel.activity.VehicleListingActivity;
import com.elvovel.activity.coupon.CouponDetailsActivity;
import com.elvovel.activity.coupon.CouponListingActivity;
import com.elvovel.api.DealershipWebService;
import com.elvovel.model.Attachment;
import com.elvovel.model.DealerProfile;
import com.elvovel.model.QuoteLead;
import com.elvovel.roaddealer.R;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The app's services, made once in App.onCreate: the web service, the loaded settings, this
 * device's user, analytics, and the screens this product uses.
 */
public class AppServices
{
	/**
	 * Built in the constructor because the endpoint comes from a string resource, so
	 * App.getAppContext() must already return a context when AppServices is made.
	 */
	private final DealershipWebService apiClient;
	private final QuoteLead dealerRepository = new QuoteLead();
	private final UserManager userManager = new UserManager();
	private final Tracker tracker = new Tracker();
	private final GoogleAnalytics analytics = new GoogleAnalytics();

	public AppServices()
	{
		// The endpoint is a setting, so a build can point the app at another server.
		apiClient = new DealershipWebService(App.getAppContext().getString(R.string.api_endpoint));
	}

	public DealershipWebService getApiClient()
	{
		return apiClient;
	}

	public QuoteLead getDealerRepository()
	{
		return dealerRepository;
	}

	public UserManager getUserManager()
	{
		return userManager;
	}

	public Tracker getTracker()
	{
		return tracker;
	}

	public GoogleAnalytics getAnalytics()
	{
		return analytics;
	}

	public Class getStartActivity()
	{
		return LoginActivity.class;
	}

	public Class getHomeActivity()
	{
		return RDHomeActivity.class;
	}

	public Class getHoursActivity()
	{
		return HoursActivity.class;
	}

	public Class getCouponListingActivity()
	{
		return CouponListingActivity.class;
	}

	public Class getDealerChooserActivity()
	{
		return ChooseDealerActivity.class;
	}

	public Class getVehicleListActivity()
	{
		return VehicleListingActivity.class;
	}

	/**
	 * getDetailsActivity also uses this for vehicle pushes, so changing it changes where those
	 * open too.
	 */
	public Class getVehicleDetailsActivity()
	{
		return RDVehicleDetailsActivity.class;
	}

	public Class getDealerClass()
	{
		return DealerProfile.class;
	}

	/**
	 * The screen that shows a push attachment of the given kind; null for an unknown kind.
	 */
	public Class getDetailsActivity(Attachment.Kind kind)
	{
		// The kinds are compared by identity, so a null kind falls through to null like an unknown
		// one; callers must check the class before starting it.
		if (kind == Attachment.Kind.Coupon)
			return CouponDetailsActivity.class;
		if (kind == Attachment.Kind.Vehicle)
			return getVehicleDetailsActivity();
		if (kind == Attachment.Kind.BuyFigure)
			return BuyFigureDetailsActivity.class;
		return null;
	}
}
