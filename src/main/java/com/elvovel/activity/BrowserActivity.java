/*
 * Full-screen web view that loads the address from the "url" extra with zoom, wide viewport,
 * overview scaling and JavaScript turned on. The "homeButtonHidden" extra, false by default,
 * removes the home button from the layout.
 */
package com.elvovel.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.elvovel.roaddealer.R;
import com.elvovel.util.AppUtils;

public class BrowserActivity extends BaseActivity
{
	private Button homeButton;
	private boolean homeButtonHidden;
	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.browser);

		homeButton = (Button) findViewById(R.id.home_button);
		homeButtonHidden = AppUtils.getIntentExtra(getIntent(), "homeButtonHidden", false);
		if (homeButtonHidden)
			homeButton.setVisibility(View.GONE);
		webView = (WebView) findViewById(R.id.web_view);

		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setJavaScriptEnabled(true);
		// Loading the link here and returning true keeps navigation inside this WebView instead of
		// handing it to an external browser.
		webView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				view.loadUrl(url);
				return true;
			}
		});

		String url = AppUtils.getIntentExtra(getIntent(), "url", null);

		webView.loadUrl(url);
	}
}
