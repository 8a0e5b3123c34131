/*
 * Covers the screens opened from the main screen's drawer: the app info page with its texts, clip
 * player, external link and hidden dialog; the partner page in both its layouts; and the invite
 * item. Each test reaches its screen through drawer, which clicks a drawer row on a main screen
 * built offline and returns the intent that the click started.
 */
package com.almelio.saxophonesongmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class InfoScreensTest extends AppTestCase {
    private MainActivity main;

    @Before
    public void openMain() {
        // The network is off from the start, so building the main screen does not reach for it.
        setOffline();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Intent drawer(int position) {
        // Earlier started intents are cleared so the intent returned belongs to this click.
        shadowOf(main).clearNextStartedActivities();
        ((ListView) main.findViewById(R.id.drawerList)).performItemClick(null, position, position);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void appInfoShowsItsTextsPlaysTheClipAndOpensTheTokenDialogOnTheSeventhTap() {
        AppInfoActivity info = Robolectric.buildActivity(AppInfoActivity.class, drawer(0)).setup().get();
        assertEquals("Ver 1.5(13)", ((TextView) info.findViewById(R.id.verString)).getText().toString());
        assertTrue(((TextView) info.findViewById(R.id.textViewCopyRight)).getText().toString().contains("Almelio"));
        assertTrue(((TextView) info.findViewById(R.id.textViewAppInfo)).getText().toString().startsWith("Saxophone Song Master"));
        assertEquals(1, ((TextView) info.findViewById(R.id.textViewWWW)).getUrls().length);
        assertEquals("Development", ((TextView) info.findViewById(R.id.textViewTask7)).getText().toString());
        // The clip image opens a separate player screen, which is built from the started intent to
        // check the address it loads.
        info.findViewById(R.id.imageViewYoutube).performClick();
        Intent clip = shadowOf(info).getNextStartedActivity();
        assertEquals(YoutubeViewActivity.class.getName(), clip.getComponent().getClassName());
        YoutubeViewActivity view = Robolectric.buildActivity(YoutubeViewActivity.class, clip).setup().get();
        WebView player = view.findViewById(R.id.youtubePlayerView);
        assertTrue(shadowOf(player).getLastLoadedUrl().startsWith("https://www.youtube.com/watch?v=S56-9BeYY_0"));

        info.findViewById(R.id.imageSuperpowered).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(info).getNextStartedActivity().getAction());

        View sax = info.findViewById(R.id.imageViewSax);
        // The same ACTION_UP event is fed to the touch listener for every tap.
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0);
        for (int i = 0; i < 6; i++)
            shadowOf(sax).getOnTouchListener().onTouch(sax, up);
        // The dialog is read after six taps so the check below can tell that the seventh tap made
        // a new one.
        Object before = ShadowDialog.getLatestDialog();
        shadowOf(sax).getOnTouchListener().onTouch(sax, up);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog != before && dialog.isShowing());
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().endsWith("saxophonesongmaster_v13.xml"));
        info.findViewById(R.id.imgBtnBack).performClick();
        assertTrue(info.isFinishing());
    }

    @Test
    public void thePartnerPageShowsItsTextsInItsTwoLayouts() {
        BizTieUpActivity partner = Robolectric.buildActivity(BizTieUpActivity.class, drawer(4)).setup().get();
        // Drawer row 4 uses the layout without joinus2, so that view is absent; row 6 opens the
        // same screen in the layout that has it.
        assertEquals(null, partner.findViewById(R.id.joinus2));
        assertEquals("Contact us", ((TextView) partner.findViewById(R.id.textViewC1)).getText().toString());
        assertEquals("Advertising in the app", ((TextView) partner.findViewById(R.id.textViewC5)).getText().toString());
        assertEquals("E-mail address", ((TextView) partner.findViewById(R.id.textViewEmail2)).getText().toString());
        BizTieUpActivity business = Robolectric.buildActivity(BizTieUpActivity.class, drawer(6)).setup().get();
        assertEquals("Work with us", ((TextView) business.findViewById(R.id.joinus2)).getText().toString());
        assertEquals("Photo credit", ((TextView) business.findViewById(R.id.PhotoCredit)).getText().toString());
        business.findViewById(R.id.imgBtnBack).performClick();
        assertTrue(business.isFinishing());
    }

    @Test
    public void withoutKakaoTalkTheInviteOpensTheWebSharer() {
        // With no app present to take the invite, the drawer row falls back to a web address that
        // carries the template id.
        Intent browser = drawer(3);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().contains("template_id=95668"));
    }
}
