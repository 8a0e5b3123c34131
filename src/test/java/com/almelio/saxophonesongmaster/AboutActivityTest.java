/*
 * Checks the about screen's web page in one pass. It opens on the configured address and keeps
 * ordinary links inside its own view. It hands mail links to a chooser, walks back through the
 * page history on the back key, and replaces a failed page with a blank one and a dialog.
 */
package com.almelio.saxophonesongmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

public class AboutActivityTest extends AppTestCase {

    @Test
    public void showsThePageFollowsLinksGoesBackAndReportsLoadErrors() {
        MyApplication.initialized = true;
        // The screen loads whatever address is in this static when it is built, so the static must
        // be set before buildActivity.
        MyApplication.aboutUrl = "http://www.app-vendor.example/faq-payment";
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        WebView web = (WebView) ((FrameLayout) about.findViewById(R.id.webViewPlaceholder)).getChildAt(0);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("http://www.app-vendor.example/faq-payment", shadow.getLastLoadedUrl());

        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://www.app-vendor.example/trial"));
        assertEquals("http://www.app-vendor.example/trial", shadow.getLastLoadedUrl());
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, "mailto:help@app-vendor.example");
        // Mail links start a chooser, so the mail intent itself travels as the chooser's
        // EXTRA_INTENT.
        Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", mail.getType());

        // With two entries in the history the view can go back, so back must call goBack once and
        // leave the screen open.
        shadow.pushEntryToHistory("http://www.app-vendor.example/faq-payment");
        shadow.pushEntryToHistory("http://www.app-vendor.example/trial");
        about.onBackPressed();
        assertFalse(about.isFinishing());
        assertEquals(1, shadow.getGoBackInvocations());

        shadow.getWebViewClient().onReceivedError(web, -2, "offline", "http://www.app-vendor.example/trial");
        assertEquals("about:blank", shadow.getLastLoadedUrl());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
