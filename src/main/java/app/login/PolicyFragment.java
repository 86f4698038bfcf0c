/*
 * Shows a web page inside a bottom sheet that has a close button. newInstance puts the page
 * address into the fragment arguments, onCreate reads it back into linkUrl, and onViewCreated sets
 * up the web view and loads the page through loadPolicyPage. Links tapped on the page open in the
 * same web view, and a progress dialog covers the first load.
 */
package app.login;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.dorbetor.intecom.vtc.common.Common;
import com.dorbetor.intecom.vtc.vtclogin.R;

public class PolicyFragment extends BottomSheetDialogFragment {
    /**
     * Argument key shared by newInstance and onCreate. Both must use the same key, or linkUrl
     * stays null.
     */
    private static final String ARG_PARAM = "LINK_PARAM";

    private String linkUrl;

    private ImageView closeButton;
    private WebView webView;
    private View rootView;

    /**
     * The link travels in the fragment arguments rather than a field, so it survives when the
     * system recreates the fragment.
     */
    public static PolicyFragment newInstance(String link) {
        PolicyFragment fragment = new PolicyFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM, link);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the fragment was created without arguments, linkUrl stays null.
        if (getArguments() != null) {
            linkUrl = getArguments().getString(ARG_PARAM);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_policy, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        closeButton = view.findViewById(R.id.ivClosePolicy);
        webView = view.findViewById(R.id.webViewPolicy);

        // Overview mode together with a wide viewport zooms the page out to fit the width of the
        // sheet.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // getActivity() supplies the context for the progress dialog, because a dialog needs an
        // activity window to attach to.
        loadPolicyPage(getActivity(),webView,linkUrl);
        closeButton.setOnClickListener(view1 -> {
            // Closes the whole bottom sheet, not just the web page.
            getDialog().dismiss();
        });
    }

    private void loadPolicyPage(final Context context, final WebView webView, String linkUrl) {
        webView.setWebViewClient(new WebViewClient() {
            // Created on the first resource load and never reset to null, so later pages in the
            // same view show no loader.
            ProgressDialog progressDialog;

            //If you will not use this method url links are open in new browser not in webview
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            //Show loader on url load
            @Override
            public void onLoadResource(WebView view, String url) {
                if (progressDialog == null) {
                    progressDialog = new ProgressDialog(context);
                    progressDialog.setMessage("Loading...");
                    progressDialog.show();
                }
            }

            public void onPageFinished(WebView view, String url) {
                // If the page finishes before any resource was loaded, progressDialog is still
                // null here and there is nothing to dismiss.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();

                }
                Common.showLog("URL: " + url);
                Common.showLog("Titile: " + view.getTitle());
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });
        // Loading starts only after the client is set, so the callbacks for the first load reach
        // it.
        webView.loadUrl(linkUrl);
    }
}
