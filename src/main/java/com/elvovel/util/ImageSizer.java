/*
 * Rewrites the "/w_N" and "/h_N" URL segments from dp to pixels using the density saved by
 * initDensity, which must run first because density starts at 0.
 */
package com.elvovel.util;

import android.content.Context;

public class ImageSizer {

	static private float density;
	
	public static void initDensity(Context ctx){
		density = ctx.getResources().getDisplayMetrics().density;
	}
	
	public static String resizeImageUrl(String url, float widthDp, float heightDp) {
		float widthPixels = widthDp * density;
		float heightPixels = heightDp * density;

		// The float is concatenated as is: 50dp at density 2.0 turns "/w_80" into "/w_100.0".
		String resultUrl = url.replaceAll("/w_\\d+", "/w_"+widthPixels)
		.replaceAll("/h_\\d+", "/h_"+heightPixels);

		return resultUrl;
	}

}
