/*
 * Fragment that shows help pages in a WebView with JavaScript enabled. It loads the address stored
 * under "BrandingAppHelpURL", or a built-in default when that preference is absent, and its client
 * keeps every followed link inside the same WebView.
 */
package com.selrania.gpstrackergatefree;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class HelpFragment extends Fragment {

    WebView webView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_main_help, null);

        webView = (WebView) rootView.findViewById(R.id.webViewHelp);
        webView.setWebViewClient(new HelpWebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        webView.loadUrl(prefs.getString("BrandingAppHelpURL", "http://www.vendor.example/help/index.asp?lang=en"));

        return rootView;
    }

    public class HelpWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }
    }
}
