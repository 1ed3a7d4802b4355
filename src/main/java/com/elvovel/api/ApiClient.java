/*
 * Talks to the dealer web service by POSTing a JSON body to the endpoint plus a path whose "%1$s"
 * is the site key. post runs the request through Ion and turns HTTP error codes into failures.
 * call then parses the body with a Reply and completes a bolts Task. The public methods build
 * their bodies with body and choose a Reply. Each lead form reads its lead key from the services'
 * dealer repository, which loadSettings fills, so the settings must have loaded before a form is
 * sent.
 */
package com.elvovel.api;

import android.content.Context;

import bolts.Task;

import com.elvovel.UserManager;
import com.elvovel.activity.App;
import com.elvovel.model.Coupon;
import com.elvovel.model.Vehicle;
import com.elvovel.roaddealer.R;
import com.elvovel.util.AppInfo;
import com.elvovel.util.JsonParser;
import com.elvovel.util.SearchQuery;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.future.SimpleFuture;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The base of the dealer web service: every call posts a JSON body to the endpoint and resolves
 * its task once, with the parsed reply or with the error.
 */
public class ApiClient
{
	private final String endPoint;

	public ApiClient(String endPoint)
	{
		this.endPoint = endPoint;
	}

	/**
	 * Turns a reply into a call's result; an exception, such as a JSONException, rejects the call.
	 */
	protected interface Reply<T>
	{
		T parse(String result) throws Exception;
	}

	/**
	 * The path's "%1$s" is the site key: the given one, or the app's api_key setting when null.
	 * Every call here passes no key and false; the flag is part of the form the calls use and
	 * adds nothing to the URL.
	 */
	protected String buildUrl(Context context, String path, String apiKey, boolean unused)
	{
		return endPoint + String.format(path, apiKey != null ? apiKey : context.getString(R.string.api_key));
	}

	/**
	 * Posts the JSON body; an HTTP error status fails the future like a network error does.
	 */
	protected Future<String> post(Context context, String path, JSONObject data)
	{
		// Bridges Ion's response future into a plain string future, so the status code can be
		// checked before call sees the body.
		final SimpleFuture<String> future = new SimpleFuture<String>();
		Ion.with(context).load("POST", buildUrl(context, path, null, false))
				.setStringBody(data.toString()).asString().withResponse()
				.setCallback(new FutureCallback<Response<String>>()
				{
					@Override
					public void onCompleted(Exception e, Response<String> response)
					{
						// Ion reports transport failures in e. A status of 400 or above, for
						// example 500, fails with "The server answered 500". A lower status passes
						// the body on unchanged.
						if (e != null)
							future.setComplete(e);
						else if (response.getHeaders().getResponseCode() >= 400)
							future.setComplete(new Exception("The server answered " + response.getHeaders().getResponseCode()));
						else
							future.setComplete(response.getResult());
					}
				});
		return future;
	}

	protected <T> Task<T> call(Context context, String path, JSONObject data, final Reply<T> reply)
	{
		// Each branch of the callback completes this source exactly once: with the transport
		// error, with the parse error, or with the parsed value.
		final Task<T>.TaskCompletionSource completer = Task.create();

		post(context, path, data).setCallback(new FutureCallback<String>()
		{
			@Override
			public void onCompleted(Exception e, String result)
			{
				if (e != null)
				{
					completer.setError(e);
					return;
				}
				T value;
				try
				{
					// The Reply's own exceptions, such as a missing key, reject the task instead
					// of escaping into Ion's callback thread.
					value = reply.parse(result);
				}
				catch (Exception e1)
				{
					completer.setError(e1);
					return;
				}
				// Kept outside the try, so only parse failures are turned into task errors.
				completer.setResult(value);
			}
		});

		return completer.getTask();
	}

	/**
	 * Takes keys and values in alternating order. With org.json, putting a null value leaves the
	 * key out, so body("a", 1, "b", null) gives {"a":1}. An odd count or a non-String key throws
	 * at runtime.
	 */
	private static JSONObject body(Object... keysAndValues)
	{
		JSONObject json = new JSONObject();
		try
		{
			for (int i = 0; i < keysAndValues.length; i += 2)
			{
				json.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
		}
		catch (JSONException e)
		{
			// Rethrown unchecked so that callers can build bodies inline without a try.
			throw new IllegalArgumentException(e);
		}
		return json;
	}

	private static final Reply<Boolean> SUCCESS = new Reply<Boolean>()
	{
		@Override
		public Boolean parse(String result) throws JSONException
		{
			// A reply without a boolean "Success" rejects the task with a JSONException; it does
			// not resolve to false.
			return new JSONObject(result).getBoolean("Success");
		}
	};

	// Loads the settings into the dealer repository and the user manager; an outdated app gets
	// the server's flash message as a FlashException instead.
	public Task<Void> loadSettings(Context context)
	{
		// The installation id and version code are what the server judges the app by before it
		// answers with a flash message or with settings.
		JSONObject data = body("UDID", AppInfo.getInstallationId(context), "AppVersion", AppInfo.getVersionCode(context));
		return call(context, "settings/%1$s", data, new Reply<Void>()
		{
			@Override
			public Void parse(String result) throws Exception
			{
				JSONObject json = new JSONObject(result);
				JSONObject flash = json.optJSONObject("Flash");
				// Thrown before anything is stored, so the repository and the user manager keep
				// their previous state.
				if (flash != null)
				{
					throw new FlashException(flash.optString("Title", null), flash.optString("NoButtonText", null),
							flash.optString("OkButtonText", null), flash.optString("Link", null));
				}
				// The repository parses the whole settings object. The garage ids and the share
				// prefix are then read from the same object, with an empty prefix when the key is
				// missing.
				App.getServices().getDealerRepository().fromJson(json);
				UserManager user = App.getServices().getUserManager();
				user.setGarageVehicleIds(JsonParser.toStringList(json.optJSONArray("GarageVehicleIds")));
				user.setShareMessagePrefix(json.optString("ShareMessagePrefix", ""));
				return null;
			}
		});
	}

	public Task<Boolean> registerPushToken(Context context, String token)
	{
		return call(context, "registerPushToken/%1$s", body("UDID", AppInfo.getInstallationId(context), "Token", token), SUCCESS);
	}

	// Resolves to a map with "vehicles" and "count"; the count stays -1 when the server sends none.
	public Task<Map<String, Object>> searchVehicles(Context context, SearchQuery query)
	{
		return call(context, "getWebsite/getVehicleListing/%1$s", query.toFilterJson(), new Reply<Map<String, Object>>()
		{
			@Override
			public Map<String, Object> parse(String result) throws JSONException
			{
				JSONObject json = new JSONObject(result);
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("vehicles", JsonParser.<Vehicle>parseArray(json.getJSONArray("Vehicles"), Vehicle.class));
				// isNull is true both for a missing key and for a JSON null, so either gives -1. A
				// missing "Vehicles" array rejects the task.
				map.put("count", json.isNull("VehiclesCount") ? -1 : json.getInt("VehiclesCount"));
				return map;
			}
		});
	}

	// The values of the query's field; a multi-choice field counts the vehicles of each value,
	// which the server appends as "Value [n]".
	public Task<String[]> loadFilterOptions(Context context, SearchQuery query, boolean multiOption)
	{
		JSONObject data = query.toFilterJson();
		try
		{
			// Only a multi-choice field asks the server to count by vehicle uid; a single-choice
			// request is sent exactly as the query builds it.
			if (multiOption)
				data.put("countBy", "vuid");
		}
		catch (JSONException e)
		{
			// The task fails at once and no request is sent.
			return Task.forError(e);
		}
		return call(context, "websiteHelper/getValuesForSearchboxAdvanced/%1$s", data, new Reply<String[]>()
		{
			@Override
			public String[] parse(String result) throws JSONException
			{
				// The reply must be a top-level JSON array; an object rejects the task.
				return JsonParser.toStringList(new JSONArray(result)).toArray(new String[0]);
			}
		});
	}

	public Task<Vehicle> getVehicle(Context context, String vehicleUid)
	{
		// For the uid "abc" the body is {"filter":{"where":{"vuid":["abc"]}}}, the same where
		// shape the listing filter uses, narrowed to one uid.
		JSONObject data = body("filter", body("where", body("vuid", new JSONArray(Arrays.asList(vehicleUid)))));
		return call(context, "getWebsite/getVehicle/%1$s", data, new Reply<Vehicle>()
		{
			@Override
			public Vehicle parse(String result) throws JSONException
			{
				return new Vehicle().fromJson(new JSONObject(result));
			}
		});
	}

	// The vehicle's options by category, in the server's order.
	public Task<Map<String, List<String>>> getVehicleFeatures(Context context, String vehicleUid)
	{
		return call(context, "getVehicleFeatures/%1$s", body("vuid", vehicleUid), new Reply<Map<String, List<String>>>()
		{
			@Override
			public Map<String, List<String>> parse(String result) throws JSONException
			{
				JSONObject json = new JSONObject(result);
				Map<String, List<String>> features = new LinkedHashMap<String, List<String>>();
				Iterator<String> categories = json.keys();
				while (categories.hasNext())
				{
					String category = categories.next();
					// Every category's value must be an array, or the whole call is rejected.
					features.put(category, JsonParser.toStringList(json.getJSONArray(category)));
				}
				return features;
			}
		});
	}

	public Task<Boolean> addToGarage(Context context, Vehicle vehicle)
	{
		return call(context, "addToGarage/%1$s", body("UDID", AppInfo.getInstallationId(context), "vuid", vehicle.getVehicleUid()), SUCCESS);
	}

	public Task<Boolean> deleteFromGarage(Context context, Vehicle vehicle)
	{
		// A single vehicle is wrapped into a one-element list and sent as the same request the
		// list form makes.
		return deleteFromGarage(context, Arrays.asList(vehicle.getVehicleUid()));
	}

	public Task<Boolean> deleteFromGarage(Context context, List<String> vehicleUids)
	{
		// An empty list still sends a request, with "vuids": [].
		return call(context, "deleteFromGarage/%1$s", body("UDID", AppInfo.getInstallationId(context), "vuids", new JSONArray(vehicleUids)), SUCCESS);
	}

	public Task<List<Coupon>> getCoupons(Context context)
	{
		return call(context, "getCoupons/%1$s", new JSONObject(), new Reply<List<Coupon>>()
		{
			@Override
			public List<Coupon> parse(String result) throws JSONException
			{
				return JsonParser.parseArray(new JSONObject(result).getJSONArray("Coupons"), Coupon.class);
			}
		});
	}

	public Task<Coupon> getCoupon(Context context, String couponId)
	{
		return call(context, "getCoupon/%1$s", body("couponId", couponId), new Reply<Coupon>()
		{
			@Override
			public Coupon parse(String result) throws JSONException
			{
				return new Coupon().fromJson(new JSONObject(result).getJSONObject("Coupon"));
			}
		});
	}

	public Task<Boolean> submitDealerContactForm(Context context, Integer dealerId, boolean generalQuestion, boolean emailCoupon,
			boolean callAsap, String firstName, String lastName, String phone, String email, String message)
	{
		// A null dealerId is left out of leadData by body, so the server receives no "dealer_id"
		// key.
		return sendLead(context, body("leadKey", App.getServices().getDealerRepository().getContactUsLead().getKey(),
				"leadData", body("dealer_id", dealerId, "general_question", generalQuestion, "email_coupon", emailCoupon,
						"call_asap", callAsap, "first_name", firstName, "last_name", lastName, "phone", phone, "email", email,
						"message", message)));
	}

	public Task<Boolean> submitVehicleContactForm(Context context, String vehicleUid, String seoUrl, boolean generalQuestion,
			boolean emailCoupon, boolean callAsap, boolean priceDrops, boolean isAvailable, String firstName, String lastName,
			String phone, String email, String message)
	{
		return sendLead(context, body("leadKey", App.getServices().getDealerRepository().getContactUsLead().getKey(),
				"leadData", body("vuid", vehicleUid, "seo_url", seoUrl, "general_question", generalQuestion,
						"email_coupon", emailCoupon, "call_asap", callAsap, "price_drops", priceDrops, "is_available", isAvailable,
						"first_name", firstName, "last_name", lastName, "phone", phone, "email", email, "message", message)));
	}

	public Task<Boolean> submitEPriceForm(Context context, String vehicleUid, String seoUrl, String email, String firstName,
			String lastName, String phone, String message)
	{
		// This form takes its key from getLead(), unlike the contact-us, email-to-friend and
		// service forms, which each use their own lead getter.
		return sendLead(context, body("leadKey", App.getServices().getDealerRepository().getLead().getKey(),
				"leadData", body("vuid", vehicleUid, "seo_url", seoUrl, "email", email, "first_name", firstName,
						"last_name", lastName, "phone", phone, "message", message)));
	}

	public Task<Boolean> submitEmailToFriendForm(Context context, String vehicleUid, String seoUrl, String toEmail,
			String fromEmail, String message)
	{
		return sendLead(context, body("leadKey", App.getServices().getDealerRepository().getEmailToFriendLead().getKey(),
				"leadData", body("vuid", vehicleUid, "seo_url", seoUrl, "to_email", toEmail, "from_email", fromEmail,
						"message", message)));
	}

	public Task<Boolean> submitServiceForm(Context context, Integer dealerId, String departmentEmail, String firstName,
			String lastName, String phone, String email, String vehicle, String message)
	{
		return sendLead(context, body("leadKey", App.getServices().getDealerRepository().getServiceLead().getKey(),
				"leadData", body("dealer_id", dealerId, "department_email", departmentEmail, "first_name", firstName, "last_name", lastName, "phone", phone,
						"email", email, "vehicle", vehicle, "message", message)));
	}

	// Sends {"leadKey", "leadData"}; resolves to false when the server does not know the lead key.
	public Task<Boolean> sendLead(Context context, JSONObject lead)
	{
		// Each submit method wraps its fields as {"leadKey": key, "leadData": {...}} and comes
		// here.
		return call(context, "sendLead/%1$s", lead, SUCCESS);
	}
}
