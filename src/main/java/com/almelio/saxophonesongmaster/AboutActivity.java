/*
 * Shows the page at MyApplication.aboutUrl in a WebView that is built in code and placed inside
 * the layout's placeholder FrameLayout. onCreate sets the URL and the dialog context, then
 * initWebView builds, configures and loads the WebView once; later calls only re-attach the same
 * instance, so a configuration change swaps the layout without reloading the page. The
 * WebViewClient sends mp4, tel:, mailto: and sms: links to other apps and loads every other link
 * inside this view. On a load error it blanks the view and offers a retry. Back walks the history
 * until the start or the blank error page, then closes the activity, and the history is carried
 * through saved instance state.
 */
package com.almelio.saxophonesongmaster;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

public class AboutActivity extends FullscreenActivity {

    /**
     * URL loaded only when the WebView is first created; onCreate sets it before initWebView runs.
     */
    public String startUrl;
    /**
     * Context the error dialog is built on; onCreate assigns it before initWebView, so it is set
     * by the time any load can fail.
     */
    static Context hostContext;
    /**
     * Created once in initWebView and kept across configuration changes; null until then.
     */
    protected WebView webView;
    /**
     * Looked up again on each initWebView call because setContentView replaces the layout and its
     * placeholder.
     */
    protected FrameLayout webContainer;

    /**
     * Attaches the WebView to the current layout's placeholder, creating and loading it only when
     * it does not exist yet. setContentView, startUrl and hostContext must all be in place before
     * this runs.
     */
    protected void initWebView() {

        webContainer = (FrameLayout) findViewById(R.id.webViewPlaceholder);
        // Skipped after a configuration change: the existing WebView keeps its page and history
        // and is only re-attached below.
        if (webView == null) {

            webView = new WebView(this);
            webView.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
            WebSettings websettings = webView.getSettings();
            websettings.setSupportZoom(true);
            websettings.setBuiltInZoomControls(true);
            websettings.setLoadsImagesAutomatically(true);
            websettings.setJavaScriptEnabled(true);

            webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            webView.setScrollbarFadingEnabled(true);

            WebSettings settings = webView.getSettings();
            // Together with the wide viewport, a page is laid out at its declared width and first
            // shown zoomed out so that whole width fits the screen.
            settings.setLoadWithOverviewMode(true);
            settings.setUseWideViewPort(true);

            webView.setWebViewClient(new WebViewClient() {
                public void onReceivedError(WebView view, int errorCode, String description, final String failingUrl)
                {
                    try{
                        // Replaces the failed page with about:blank before the dialog opens;
                        // onBackPressed treats that URL as the end of history.
                        webView.loadUrl("about:blank");
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(hostContext);
                        alertDialog.setIcon(android.R.drawable.ic_dialog_alert);
                        alertDialog.setTitle("네크워크연결");
                        alertDialog.setMessage( "네트워크에 접속할 수 없습니다.\n네트워크 연결상태를 확인해 주세요.");
                        alertDialog.setPositiveButton("재시도", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry reloads the URL that failed; if it fails again, this
                                // handler runs again and shows a new dialog.
                                webView.loadUrl(failingUrl);
                            }
                        });
                        alertDialog.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        alertDialog.show();
                    }
                    catch (Exception e){};
                }
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    // Last three characters, compared case-sensitively: a URL ending in .mp4
                    // matches, while one ending in .MP4 or with a query after the extension falls
                    // to the last branch and loads in this WebView.
                    String ext = url.substring(url.length()-3, url.length());
                    if (ext.equals( "mp4" )) {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(Uri.parse(url), "video/mp4");
                        // No return here, so control reaches the final return true and the WebView
                        // does not try to load the video itself.
                        startActivity(intent);
                    }
                    else if(url.startsWith("tel:")){
                        Intent callIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(callIntent);
                        return true;
                    }
                    else if(url.startsWith("mailto:")){
                        // Removing the scheme leaves the rest of the URL as the single recipient;
                        // the subject and body are fixed strings.
                        String myEmail = url.replace("mailto:", "");

                        final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { myEmail });
                        intent.putExtra(android.content.Intent.EXTRA_SUBJECT,"제목" );
                        intent.putExtra(android.content.Intent.EXTRA_TEXT, "내용");
                        startActivity(Intent.createChooser(intent, "이메일 전송"));

                    }

                    else if(url.startsWith("sms:")){
                        Intent myIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                        startActivity(myIntent);
                        return true;
                    }
                    else {
                        // Any other link loads in this same WebView, so navigation stays in the
                        // app and enters its back history.
                        view.loadUrl(url);
                    }
                    // Every branch returns true, so the WebView never loads a URL on its own; each
                    // link goes through the branches above.
                    return true;
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }
            });

            webView.setWebChromeClient(new WebChromeClient() {

                public void onProgressChanged(WebView view, int newProgress) {
                }
            });


            // Runs only when the WebView is first built; onRestoreInstanceState may then replace
            // this page with the saved history.
            webView.loadUrl(startUrl);
        }

        // Runs on every call, including after a configuration change, which is why
        // onConfigurationChanged detaches the view from the old container first.
        webContainer.addView(webView);
    }


    @Override
    public void onBackPressed() {
        // Go back in history unless the current page is the blank error page
        WebBackForwardList webBackForwardList = webView.copyBackForwardList();
        // Example: after an error the history is the start page followed by about:blank, so
        // canGoBack is true but the current page is blank and the activity finishes instead.
        if ((webView.canGoBack() && (webBackForwardList.getCurrentItem().getUrl().equalsIgnoreCase("about:blank"))==false)) {
            webView.goBack();
        }
        else {
            AboutActivity.this.finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        if(webView!=null)
        {
            // A view can have only one parent, so it is detached from the old container before
            // initWebView adds it to the new layout's placeholder.
            webContainer.removeView(webView);
        }

        super.onConfigurationChanged(newConfig);
        // initWebView finds the WebView non-null and only re-attaches it to this new layout, so
        // the page is not reloaded.
        setContentView(R.layout.webview);
        initWebView();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stops before any view is built when MyApplication reports it is not initialized; webView
        // then stays null.
        if(!MyApplication.isInitialized()) {
            MyApplication.showMemoryErrorAndFinish(this);
            return;
        }

        // Read only here. Configuration changes reuse the loaded WebView and never read aboutUrl
        // again.
        startUrl = MyApplication.aboutUrl;
        setContentView(R.layout.webview);

        // Must come before initWebView, because the error dialog is built on this context.
        hostContext = this;
        initWebView();

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);

        // Runs after onCreate, so the saved history replaces the start page onCreate just loaded.
        webView.restoreState(savedState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the WebView's back/forward list in the bundle so a recreated activity can restore
        // it.
        webView.saveState(outState);
    }
}
