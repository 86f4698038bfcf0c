/*
 * Shows the terms of use: onCreate inflates the layout, enables JavaScript in its WebView, loads
 * the fixed address held in termsUrl and hides the horizontal scroll bar.
 */
package com.dorbetor.intecom.vtc.login.password;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.dorbetor.intecom.vtc.vtclogin.R;

public class TermUse extends Activity {
    private WebView webView;

    private  String termsUrl  = "https://games.example/tin-tuc-6/dieu-khoan-su-dung-21";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sdk_ui_term_use);
        webView = (WebView)findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(termsUrl);
        webView.setHorizontalScrollBarEnabled(false);
    }
}
