/*
 * Client for the dealership web service, built on ApiClient. Each method builds a JSON request
 * body, posts it to a path template through the inherited post, parses the JSON reply and
 * completes a Bolts task; the two media methods instead upload a file with Ion. If building the
 * request fails, several methods return an already-failed task. Network errors and reply-parsing
 * errors fail the returned task from inside the callback. getBuyFigures and sendInquiry read the
 * API key from the dealer repository at call time and send it as leadKey.
 */
package com.elvovel.api;

import android.content.Context;
import android.text.TextUtils;

import bolts.Task;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.elvovel.activity.App;
import com.elvovel.dealers.SearchFilter;
import com.elvovel.model.Choice;
import com.elvovel.model.Dealer;
import com.elvovel.model.DealerProfile;
import com.elvovel.model.Inquiry;
import com.elvovel.util.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DealershipWebService extends ApiClient
{
	public DealershipWebService(String endPoint)
	{
		super(endPoint);
	}

	/**
	 * login does not change this flag; callers record the outcome with setLoggedIn.
	 */
	private boolean loggedIn;

	public boolean isLoggedIn()
	{
		return loggedIn;
	}

	public void setLoggedIn(boolean loggedIn)
	{
		this.loggedIn = loggedIn;
	}

	// Gets the buy figure inquiries together with their total count.
	public Task<Map<String, Object>> getBuyFigures(final Context context, Integer offset, Integer limit)
	{
		// The raw completion source is unchecked, so the value passed to setResult must match the
		// declared Task type or the caller's cast fails.
		final Task.TaskCompletionSource completer = Task.create();

		JSONObject data = new JSONObject();
		try
		{
			// The request body has the form {"filter":{"limit":[offset,limit]},"leadKey":key};
			// e.g. offset 20 and limit 10 give "limit":[20,10].
			JSONObject filter = new JSONObject();
			JSONArray limitArray = new JSONArray();

			limitArray.put(offset);
			limitArray.put(limit);
			filter.put("limit", limitArray);
			data.put("filter", filter);
			data.put("leadKey", App.getServices().getDealerRepository().getApiKey());
		}
		catch (JSONException e)
		{
			return Task.forError(e);
		}

		post(context, "buyFigures/%1$s", data).setCallback(new FutureCallback<String>()
		{
			@Override
			public void onCompleted(Exception e, String result)
			{
				if (e != null)
				{
					completer.setError(e);
				}
				else
				{
					Integer count;
					List<Inquiry> buyFigures = null;
					try
					{
						JSONObject json = new JSONObject(result);
						// BuyFiguresCount is required, and a reply without it fails the task.
						// BuyFigures may be null or absent; in that case the map has no
						// "buyFigures" key, so callers must handle its absence.
						count = json.getInt("BuyFiguresCount");
						if (!json.isNull("BuyFigures"))
						{
							buyFigures = JsonParser.parseArray(json.getJSONArray("BuyFigures"), Inquiry.class);
						}
					}
					catch (JSONException e1)
					{
						completer.setError(e1);
						return;
					}

					Map<String, Object> map = new HashMap<>();
					if (buyFigures != null)
					{
						map.put("buyFigures", buyFigures);
					}

					map.put("count", count);
					completer.setResult(map);
				}
			}
		});

		return completer.getTask();
	}

	// Gets a single buy figure inquiry by its id.
	public Task<Inquiry> getBuyFigure(final Context context, String buyFigureId)
	{
		final Task.TaskCompletionSource completer = Task.create();

		JSONObject data = new JSONObject();
		try
		{
			data.put("buyFigureId", buyFigureId);
		}
		catch (JSONException e)
		{
			return Task.forError(e);
		}

		post(context, "buyFigureDetails/%1$s", data).setCallback(new FutureCallback<String>()
		{
			@Override
			public void onCompleted(Exception e, String result)
			{
				if (e != null)
				{
					completer.setError(e);
				}
				else
				{
					JSONObject buyFigureJson;

					try
					{
						JSONObject json = new JSONObject(result);
						// The reply must hold a "buyFigure" object. Turning it into an Inquiry
						// happens outside the try, so it is not converted into a task error.
						buyFigureJson = json.getJSONObject("buyFigure");
					}
					catch (JSONException e1)
					{
						completer.setError(e1);
						return;
					}

					Inquiry inquiry = new Inquiry().fromJson(buyFigureJson);
					completer.setResult(inquiry);
				}
			}
		});

		return completer.getTask();
	}

	// Authenticates the user; resolves to true when the user is authorized.
	public Task<Boolean> login(final Context context, String username, String password)
	{
		final Task.TaskCompletionSource completer = Task.create();

		JSONObject data = new JSONObject();
		try
		{
			data.put("username", username);
			data.put("password", password);
		}
		catch (JSONException e)
		{
			return Task.forError(e);
		}

		post(context, "authenticate/%1$s", data).setCallback(new FutureCallback<String>()
		{
			@Override
			public void onCompleted(Exception e, String result)
			{
				if (e != null)
				{
					completer.setError(e);
				}
				else
				{
					boolean isAuthorized;
					try
					{
						JSONObject json = new JSONObject(result);
						// Only the integer 1 counts as authorized; any other number resolves to
						// false, and a missing field fails the task.
						isAuthorized = json.getInt("isAuthorized") == 1;
					}
					catch (JSONException e1)
					{
						completer.setError(e1);
						return;
					}

					completer.setResult(isAuthorized);
				}
			}
		});

		return completer.getTask();
	}

	// Sends a lead
	public Task<Boolean> sendInquiry(final Context context, String firstName, String phone,
			String email, String dealership, String year, String make, String trim, String miles, String vin,
			String color, String description, List<String> images, List<String> videos, String address, String city, String state, String zip)
	{
		// The body has the form {"leadKey":key,"leadData":{...}}. With org.json, putting a null
		// string removes the key, so a null vin is simply left out of leadData.
		JSONObject requestObject = new JSONObject();
		try
		{
			JSONObject leadJson = new JSONObject();
			leadJson.put("phone", phone);
			leadJson.put("email", email);
			leadJson.put("dealership", dealership);
			leadJson.put("year", year);
			leadJson.put("make", make);
			leadJson.put("trim", trim);
			leadJson.put("miles", miles);
			leadJson.put("vin", vin);
			leadJson.put("color", color);
			leadJson.put("description", description);
			leadJson.put("first_name", firstName);

			// images and videos must not be null because size is called on them. Empty lists leave
			// out the array key entirely rather than sending [].
			if (images.size() > 0)
			{
				JSONArray imagesArray = new JSONArray(images);
				leadJson.put("images", imagesArray);
			}

			if (videos.size() > 0)
			{
				JSONArray videosArray = new JSONArray(videos);
				leadJson.put("videos", videosArray);
			}

			leadJson.put("address", address);
			leadJson.put("city", city);
			leadJson.put("state", state);
			leadJson.put("zip", zip);

			requestObject.put("leadKey", App.getServices().getDealerRepository().getApiKey());
			requestObject.put("leadData", leadJson);
		}
		catch (JSONException e)
		{
			return Task.forError(e);
		}

		// The inherited sendLead does the posting and decides the Boolean result.
		return sendLead(context, requestObject);
	}

	public Task<Map<String, Object>> getDealers(final Context context, final SearchFilter filter)
	{
		final Task.TaskCompletionSource completer = Task.create();

		JSONObject requestObject = new JSONObject();
		try
		{
			requestObject.put("filter", filter.toJson());
		}
		catch (JSONException e)
		{
			return Task.forError(e);
		}

		post(context, "getWebsite/getDealerListing/%1$s", requestObject).setCallback(new FutureCallback<String>()
		{
			@Override
			public void onCompleted(Exception e, String result)
			{
				if (e != null)
				{
					completer.setError(e);
				}
				else
				{
					// -1 marks "no total given": it stays when DealersCount is null or absent,
					// whereas a missing Dealers array fails the whole task.
					Integer count = -1;
					List<Dealer> items;

					try
					{
						JSONObject json = new JSONObject(result);
						items = JsonParser.parseArray(json.getJSONArray("Dealers"), Dealer.class);
						if (!json.isNull("DealersCount"))
						{
							count = json.getInt("DealersCount");
						}
					}
					catch (JSONException e1)
					{
						completer.setError(e1);
						return;
					}

					Map<String, Object> map = new HashMap<>();
					map.put("dealers", items);
					map.put("count", count);

					completer.setResult(map);
				}
			}
		});

		return completer.getTask();
	}

	public Task<DealerProfile> getDealer(final Context context, Integer dealerId)
	{
		final Task.TaskCompletionSource completer = Task.create();

		JSONObject requestObject = new JSONObject();
		try
		{
			// Builds the body {"filter":{"where":{"dealer_id":id}}}, selecting one dealer by id.
			JSONObject filter = new JSONObject();
			JSONObject where = new JSONObject();

			where.put("dealer_id", dealerId);
			filter.put("where", where);
			requestObject.put("filter", filter);
		}
		catch (JSONException e)
		{
			return Task.forError(e);
		}

		post(context, "getWebsite/getDealer/%1$s", requestObject).setCallback(new FutureCallback<String>()
		{
			@Override
			public void onCompleted(Exception e, String result)
			{
				if (e != null)
				{
					completer.setError(e);
				}
				else
				{
					JSONObject json;
					try
					{
						json = new JSONObject(result);
					}
					catch (JSONException e1)
					{
						completer.setError(e1);
						return;
					}
					// The whole reply object goes to parseProfile, not a nested field.
					completer.setResult(new DealerProfile().parseProfile(json));
				}
			}
		});

		return completer.getTask();
	}

	public Task<String[]> getSearchValues(final Context context, final SearchFilter filter)
	{
		final Task.TaskCompletionSource completer = Task.create();

		JSONObject requestObject = new JSONObject();
		try
		{
			// The field to collect values for is the filter's sortBy, also sent inside the filter
			// itself, with counts grouped by dealer_id. Here a failure while building the request
			// is only printed, and the post still goes out.
			requestObject.put("filter", filter.toJson());
			requestObject.put("field", filter.sortBy);
			requestObject.put("countBy", "dealer_id");
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		post(context, "websiteHelper/getValuesForSearchboxAdvanced/%1$s", requestObject).setCallback(new FutureCallback<String>()
		{
			@Override
			public void onCompleted(Exception e, String result)
			{
				if (e != null)
				{
					completer.setError(e);
				}
				else
				{
					String[] values;
					JSONArray json;
					try
					{
						json = new JSONArray(result);
					}
					catch (JSONException e1)
					{
						completer.setError(e1);
						return;
					}

					// "make" values come as objects, other fields as plain strings
					if (filter.sortBy.equals("make"))
					{
						values = JsonParser.parseStringArray(json, "value");
					}
					else
					{
						// Plain arrays are copied in order, e.g. ["2014","2015"] gives a
						// two-element result. If any element cannot be read, the task fails
						// instead of returning a partial array.
						values = new String[json.length()];
						try
						{
							for (int i = 0; i < values.length; i++)
							{
								values[i] = json.getString(i);
							}
						}
						catch (JSONException e1)
						{
							completer.setError(e1);
							return;
						}
					}
					completer.setResult(values);
				}
			}
		});

		return completer.getTask();
	}

	public Task<String> uploadBuyFigureImage(Context context, String imagePath)
	{
		final Task.TaskCompletionSource completer = Task.create();

		Ion.with(context)
						.load(buildUrl(context, "saveBuyFigureImages/%1$s", null, false)).setMultipartFile("photo", new File(imagePath.replace("file://", ""))).asString()
						.setCallback(new FutureCallback<String>()
						{
							@Override
							public void onCompleted(Exception e, String result)
							{
								if (e != null)
								{
									completer.setError(e);
								}
								else
								{
									String imageName;
									try
									{
										JSONObject json = new JSONObject(result);
										imageName = json.getString("BuyFigureImage");
									}
									catch (JSONException e1)
									{
										completer.setError(e1);
										return;
									}
									completer.setResult(imageName);
								}
							}
						});

		return completer.getTask();
	}

	public Task<String> uploadBuyFigureVideo(Context context, String videoPath)
	{
		final Task.TaskCompletionSource completer = Task.create();

		// Unlike the image upload, the path is used as given, so it must already be a plain file
		// path. It is sent as field "video", and the reply's BuyFigureVideo value is the result.
		Ion.with(context)
						.load(buildUrl(context, "saveBuyFigureVideos/%1$s", null, false)).setMultipartFile("video", new File(videoPath)).asString()
						.setCallback(new FutureCallback<String>()
						{
							@Override
							public void onCompleted(Exception e, String result)
							{
								if (e != null)
								{
									completer.setError(e);
								}
								else
								{
									String videoPath;
									try
									{
										JSONObject json = new JSONObject(result);
										videoPath = json.getString("BuyFigureVideo");
									}
									catch (JSONException e1)
									{
										completer.setError(e1);
										return;
									}
									completer.setResult(videoPath);
								}
							}
						});

		return completer.getTask();
	}

	public Task<Map<String, Object>> getStyleIds(Context context, String vin)
	{
		final Task.TaskCompletionSource completer = Task.create();

		JSONObject json = new JSONObject();
		try
		{
			json.put("vin", vin);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		post(context, "getStyleIds/%1$s", json).setCallback(new FutureCallback<String>()
		{
			@Override
			public void onCompleted(Exception e, String result)
			{
				if (e != null)
				{
					completer.setError(e);
				}
				else
				{
					// Parsing and building the map share one try, so a missing StyleIds or Title
					// fails the whole task; the map holds "items" and "title".
					try
					{
						JSONObject json = new JSONObject(result);

						Map<String, Object> map = new HashMap<>();
						map.put("items", JsonParser.parseArray(json.getJSONArray("StyleIds"), Choice.class));
						map.put("title", json.getString("Title"));
						completer.setResult(map);
					}
					catch (JSONException e1)
					{
						completer.setError(e1);
					}
				}
			}
		});

		return completer.getTask();
	}

	public Task<Inquiry> getStyleInfo(Context context, Integer styleId)
	{
		final Task.TaskCompletionSource completer = Task.create();

		JSONObject json = new JSONObject();
		try
		{
			json.put("styleId", styleId);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		post(context, "getStyleInfo/%1$s", json).setCallback(new FutureCallback<String>()
		{
			@Override
			public void onCompleted(Exception e, String result)
			{
				if (e != null)
				{
					completer.setError(e);
				}
				else
				{
					try
					{
						JSONObject json = new JSONObject(result);

						Inquiry inquiry = new Inquiry();
						// Every field read here is required; one missing key fails the whole task
						// rather than leaving that field empty.
						inquiry.setYear(json.getString("Year"));

						// Make and Model are joined with a space, and empty parts are skipped:
						// Make "A" with Model "B" gives "A B", while Make "A" with an empty Model
						// gives just "A".
						List<String> makeModel = new ArrayList<>();
						if (!TextUtils.isEmpty(json.getString("Make")))
						{
							makeModel.add(json.getString("Make"));
						}

						if (!(TextUtils.isEmpty(json.getString("Model"))))
						{
							makeModel.add(json.getString("Model"));
						}

						inquiry.setMake(TextUtils.join(" ", makeModel));
						inquiry.setTrim(json.getString("Trim"));
						inquiry.setMiles(json.getString("Miles"));
						inquiry.setColor(json.getString("Color"));
						inquiry.setDescription(json.getString("Description"));

						completer.setResult(inquiry);
					}
					catch (JSONException e1)
					{
						completer.setError(e1);
					}
				}
			}
		});

		return completer.getTask();
	}
}
