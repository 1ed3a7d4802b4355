/*
 * Shows a vehicle's medium-size images as a grid of square thumbnails, and tapping one opens
 * GalleryActivityBig at that position. The vehicle comes from getLastNonConfigurationInstance or
 * the "vehicle" intent extra. The grid is filled only when getImages() is non-null; otherwise a
 * toast says images are unavailable. ImageAdapter inflates cells and reuses them through
 * ViewHolder tags, sizes each cell from the grid's current width and orientation, and loads each
 * image with Ion.
 */
package com.elvovel.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.elvovel.model.Vehicle;
import com.elvovel.roaddealer.R;
import com.elvovel.util.AppUtils;

import java.util.List;

public class GalleryGridActivity extends Activity {
	private Vehicle vehicle;
	private GridView gridView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_grid);
		
		vehicle = (Vehicle) getLastNonConfigurationInstance();
		if (vehicle == null) {
			vehicle = AppUtils.getIntentExtra(getIntent(), "vehicle", null);
		}
		
		if (vehicle.getImages() != null) {
			gridView = (GridView) findViewById(R.id.gridview);
			gridView.setAdapter(new ImageAdapter(this, vehicle.getImagesMedium()));
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			    @Override
			    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
					Intent intent = new Intent();
					// The grid position is used as the index into vehicle.getImages() in the
					// full-size gallery, so it relies on that list having the same order as
					// getImagesMedium().
					intent.putExtra("current", position);
					intent.putExtra("vehicle", vehicle);
					intent.setClass(GalleryGridActivity.this, GalleryActivityBig.class);
					startActivity(intent);
			    }
			});
		}
		else {
			Toast.makeText(this, R.string.sorry_images_not_available_for_this_vehicle, Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Caches a cell's views in its tag, so a recycled cell needs no findViewById lookups.
	 */
	protected class ViewHolder {
		protected ImageView image;
		protected ProgressBar loadingBar;
	}
	
	public class ImageAdapter extends BaseAdapter {
		private Context context;
		private List<String> urls;

		public ImageAdapter(Context context, List<String> urls) {
			this.context = context;
			this.urls = urls;
		}

		@Override
		public int getCount() {
			return urls.size();
		}

		@Override
		public Object getItem(int position) {
			return urls.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions are used as ids because the URL list has no ids of its own.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			// A new cell is inflated only when the grid has none to recycle; a recycled cell
			// brings its holder back through getTag.
			if (convertView == null) {
				LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
				convertView = li.inflate(R.layout.gallery_grid_item, null);
				
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.loadingBar = (ProgressBar) convertView.findViewById(R.id.loading);
				
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}

			String url = urls.get(position);
			
			// Square cells: three columns in portrait, five in landscape
			int width;
			int gridWidth = gridView.getWidth();
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				// Subtracts 20px for each of the two gaps between three columns; a 1080px grid
				// gives (1080-40)/3 = 346px, since integer division drops the remainder.
				width = (gridWidth - 20 * 2) / 3;
			}
			else {
				// Subtracts 20px for each of the 4 gaps between 5 columns. A 1920px grid gives
				// (1920-80)/5 = 368px cells.
				width = (gridWidth - 20 * 4) / 5;
			}
			// The same width on both axes makes the cell square; the params type has to match the
			// image's parent container in gallery_grid_item.
			holder.image.setLayoutParams(new FrameLayout.LayoutParams(width, width));
			
			// Shown again on every bind, because a recycled cell may still have the spinner hidden
			// from an earlier load.
			holder.loadingBar.setVisibility(View.VISIBLE);

			// The callback hides the spinner of the holder captured for this bind, whether or not
			// the load failed.
			Ion
				.with(context)
				.load(url)
				.withBitmap()
				.placeholder(R.drawable.no_photo)
				.intoImageView(holder.image)
				.setCallback(new FutureCallback<ImageView>() {
					@Override
					public void onCompleted(Exception exception, ImageView result) {
						holder.loadingBar.setVisibility(View.GONE);
					}
				});

			return convertView;
		}
	}
}
