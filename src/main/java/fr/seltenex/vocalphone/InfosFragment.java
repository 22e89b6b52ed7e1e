/*
 * Shows three tabs above one WebView. Each tab button calls setTab with its index, which resets
 * all three backgrounds, highlights the chosen tab and loads the URL held in a string resource.
 * The views are looked up in onCreateView, so setTab works only after that has run, and the first
 * tab is loaded there by default.
 */
package fr.seltenex.vocalphone;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class InfosFragment extends Fragment {

	private Button tabAPropos, tabCluf, tabAide;
	private WebView webview;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_infos, container, false);
		
		// Instantiate views
		tabAPropos = (Button) rootView.findViewById(R.id.tab_a_propos);
		tabCluf = (Button) rootView.findViewById(R.id.tab_cluf);
		tabAide = (Button) rootView.findViewById(R.id.tab_aide);
		
		// Instantiate listeners
		tabAPropos.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            setTab(0);
	        }
	    });
		
		tabCluf.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            setTab(1);
	        }
	    });
		
		tabAide.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            setTab(2);
	        }
	    });
		
		// Instantiate WebView
		webview = (WebView) rootView.findViewById(R.id.infos_webview);
		WebSettings webSettings = webview.getSettings();
		
		webview.setWebChromeClient(new WebChromeClient());
		// A plain WebViewClient keeps link navigation inside this WebView instead of handing URLs
		// to another app.
		webview.setWebViewClient(new WebViewClient());
		
		// WebView settings
		webSettings.setSupportZoom(true);	// Zoom
		webSettings.setBuiltInZoomControls(true);
		// A wide viewport together with overview mode makes pages load zoomed out to fit the
		// screen width.
		webSettings.setUseWideViewPort(true);	// Scale
		webSettings.setLoadWithOverviewMode(true);
		
		// Default tab
		setTab(0);
		
		// Return de view
		return rootView;
	}
	
	/**
	 * Accepts tab index 0, 1 or 2. Any other value clears every highlight and leaves the current
	 * page loaded.
	 */
	public void setTab(int tab) {
		tabAPropos.setBackgroundResource(R.drawable.tab);
		tabCluf.setBackgroundResource(R.drawable.tab);
		tabAide.setBackgroundResource(R.drawable.tab);
		
		if (tab == 0) {
			tabAPropos.setBackgroundResource(R.drawable.tab_selected);
			webview.loadUrl(getString(R.string.infos_url_about));
		} else if (tab == 1) {
			tabCluf.setBackgroundResource(R.drawable.tab_selected);
			webview.loadUrl(getString(R.string.infos_url_cluf));
		} else if (tab == 2) {
			tabAide.setBackgroundResource(R.drawable.tab_selected);
			webview.loadUrl(getString(R.string.infos_url_help));
		}
	}
}
