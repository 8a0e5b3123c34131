/*
 * Tests of MembershipActivity as reached from the main screen's drawer, with purchases seeded
 * straight into the data manager. Each case stores its purchases first and opens the screen
 * afterwards, because bought() reloads MyApplication's purchase state, which the activity then
 * reads. Depending on that state, the screen shows either the lifetime offer panel or the plan
 * panel, strikes through an expired membership, refuses a purchase from an active member, and
 * finishes once billing delivers a bought plan.
 */
package com.almelio.saxophonesongmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Paint;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient.BillingResponseCode;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MembershipActivityTest extends AppTestCase {
    /**
     * One day in milliseconds, 86,400,000, kept long so that daysAgo * DAY is computed in long.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private MainActivity main;

    @Before
    public void startApp() {
        setWifi();
        MyApplication.hasFreeItem = false;
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private MembershipActivity openFromDrawer() {
        ((ListView) main.findViewById(R.id.drawerList)).performItemClick(null, 1, 1);
        // Drawer position 1 starts the membership screen; its recorded intent is replayed into a
        // real MembershipActivity, since Robolectric only records started activities.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(MembershipActivity.class, intent).setup().get();
    }

    private void bought(String productId, long daysAgo) {
        // Dates the purchase daysAgo days back; loadPurchases then refreshes the in-memory
        // purchase state that the screen reads.
        MyApplication.getDataManager().savePurchase(new Purchase2(productId, "inapp", System.currentTimeMillis() - daysAgo * DAY));
        MyApplication.loadPurchases();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void withoutAnyMembershipTheLifetimeOfferShows() {
        MembershipActivity screen = openFromDrawer();
        // With no purchase, only the lifetime (OIL) panel shows and the plan panel is gone.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.membershipBuyIncludeTopOIL).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.membershipBuyIncludeTop).getVisibility());
        assertEquals(context.getString(R.string.membership_status_none), text(screen.getWindow().getDecorView(), R.id.product_month));
    }

    @Test
    public void anActiveMemberSeesTheValidDateAndCannotBuy() {
        // A 3-month plan bought one day ago is still active.
        bought("product.membership.3m", 1);
        MembershipActivity screen = openFromDrawer();
        assertEquals("3 months" + context.getString(R.string.membership_prd_month), text(screen.getWindow().getDecorView(), R.id.product_month));
        View plans = screen.findViewById(R.id.membershipBuyIncludeTop);
        assertEquals("9,900", text(plans, R.id.tvPrice1_1));
        assertEquals("6 months", text(plans, R.id.tvPrice3_2));
        // Picking a plan and pressing buy is refused with a toast while a membership is active.
        plans.findViewById(R.id.buyback2).performClick();
        plans.findViewById(R.id.buyMemberShipBtn).performClick();
        assertEquals(context.getString(R.string.membership_member_cannot_buy), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anExpiredMembershipIsStruckThroughAndReplacedBeforeBuying() {
        // A 1-month plan bought 40 days ago has expired.
        bought("product.membership.1m", 40);
        MembershipActivity screen = openFromDrawer();
        TextView until = screen.findViewById(R.id.valid_info_str);
        assertTrue((until.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        View plans = screen.findViewById(R.id.membershipBuyIncludeTop);
        // Pressing buy with no plan picked opens a dialog asking for one; with plan 1 picked, the
        // attempt ends in the network-not-good toast here.
        plans.findViewById(R.id.buyMemberShipBtn).performClick();
        assertEquals(context.getString(R.string.membership_select_membership_to_buy),
                ((TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.textView1)).getText().toString());
        plans.findViewById(R.id.buyback1).performClick();
        plans.findViewById(R.id.buyMemberShipBtn).performClick();
        assertEquals(context.getString(R.string.networknotgood), ShadowToast.getTextOfLatestToast());

        // Afterwards the data manager holds no purchase for that product and reports -1.
        MyApplication.getBillingSource().replacePurchase("product.membership.1m", 0);
        assertEquals(-1, MyApplication.getDataManager().findPurchaseId("product.membership.1m"));
    }

    @Test
    public void aBoughtPlanBecomesTheActiveMembership() throws Exception {
        MembershipActivity screen = openFromDrawer();
        screen.findViewById(R.id.membershipBuyIncludeTopOIL).findViewById(R.id.buyMemberShipBtn).performClick();
        assertEquals(context.getString(R.string.networknotgood), ShadowToast.getTextOfLatestToast());
        // Simulates billing delivering an OK result with a 3-month purchase made now; the screen
        // must close and that purchase must become MyApplication.newestItem.
        PurchaseTest.deliver("product.membership.3m", BillingResponseCode.OK, List.of(PurchaseTest.purchase("product.membership.3m", System.currentTimeMillis())));
        assertTrue(screen.isFinishing());
        assertTrue(Purchase2.isActive(MyApplication.newestItem));
        assertEquals("product.membership.3m", MyApplication.newestItem.getProductId());
    }
}
