/*
 * Checks how the song screen and the app's billing data source react to Play's purchase results
 * without a billing connection. purchase() builds a Purchase from Play's JSON form. deliver() sets
 * the source's private pending product by reflection and then calls onPurchasesUpdated, as a
 * started purchase flow would. Each test opens the first song of the tenor tab, which starts
 * locked with three rows in the right list; an unlock leaves one row. unlockedAfterRestart clears
 * the app's initialized flag and opens the main path again, so the purchased flag is read after a
 * fresh initialisation.
 */
package com.almelio.saxophonesongmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.almelio.saxophonesongmaster.billing.BillingDataSource;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class PurchaseTest extends AppTestCase {
    private SongActivity song;

    /** A purchase as Play reports it; only the test hands it to the app's billing listener. */
    static Purchase purchase(String productId, long time) throws Exception {
        // Purchase state 0 and acknowledged true; the token is built from the product id, so each
        // product gets a token of its own.
        return new Purchase("{\"orderId\":\"GPA.1\",\"packageName\":\"com.almelio.saxophonesongmaster\",\"productId\":\"" + productId
                + "\",\"purchaseTime\":" + time + ",\"purchaseState\":0,\"purchaseToken\":\"token-" + productId + "\",\"acknowledged\":true}", "signature");
    }

    /**
     * Play's answer to the purchase flow of this product (null: a purchase that arrives with no
     * flow). Billing never connects here, so the test marks the flow as the screen would start it.
     */
    static void deliver(String flowProductId, int responseCode, List<Purchase> purchases) throws Exception {
        // The private field is opened by reflection, since no flow is ever launched that would set
        // it.
        java.lang.reflect.Field pending = BillingDataSource.class.getDeclaredField("pendingProductId");
        pending.setAccessible(true);
        pending.set(MyApplication.getBillingSource(), flowProductId);
        // The response code and list are handed over exactly as given, including a null list, as
        // in the cancelled case.
        MyApplication.getBillingSource().onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(responseCode).build(), purchases);
    }

    @Before
    public void openLockedSong() {
        setWifi();
        song = Robolectric.buildActivity(SongActivity.class, openFromMain(R.id.tabTenor, 0)).setup().get();
    }

    /**
     * The right list's row count shows the lock state: 3 while locked, 1 once unlocked.
     */
    private int rightRows() {
        return ((ListView) song.findViewById(R.id.listViewSongRight)).getAdapter().getCount();
    }

    private boolean unlockedAfterRestart() {
        // Clearing the flag lets openFromMain initialise the app again, so the song list and its
        // purchased flags are rebuilt from storage.
        MyApplication.initialized = false;
        openFromMain(R.id.tabTenor, 0);
        return MyApplication.songList.get(MyApplication.lastSongIndex).purchasedFlag.equals("true");
    }

    @Test
    public void buyingAnswersUnpaidWhileBillingIsNotConnected() {
        ((ListView) song.findViewById(R.id.listViewSongRight)).performItemClick(null, 0, 0);
        assertEquals(context.getString(R.string.networknotgood), ShadowToast.getTextOfLatestToast());
        assertEquals(3, rightRows());
    }

    @Test
    public void boughtSongUnlocksIsSavedAndStarred() throws Exception {
        // An OK purchase matching the pending flow unlocks the song at once, sets its flag, adds
        // it to the user's list (a positive id) and still counts after a restart.
        deliver("song101", BillingResponseCode.OK, List.of(purchase("song101", System.currentTimeMillis())));
        assertEquals(1, rightRows());
        assertEquals("true", MyApplication.songList.get(MyApplication.lastSongIndex).purchasedFlag);
        assertTrue(MyApplication.getDataManager().findMyListId("song101") > 0);
        assertTrue(unlockedAfterRestart());
    }

    @Test
    public void aPurchaseOfAnotherProductLeavesTheOpenSongLocked() throws Exception {
        // With no flow pending, a purchase of song001 is recorded by the billing source but leaves
        // song101, the open song, locked.
        deliver(null, BillingResponseCode.OK, List.of(purchase("song001", System.currentTimeMillis())));
        assertEquals(3, rightRows());
        assertTrue(MyApplication.getBillingSource().isPurchased("song001"));
    }

    @Test
    public void aMemberPricePurchaseStillCountsAfterARestart() throws Exception {
        // The product id song101_m unlocks song101 as well, both at once and after a restart.
        deliver("song101_m", BillingResponseCode.OK, List.of(purchase("song101_m", System.currentTimeMillis())));
        assertEquals(1, rightRows());
        assertTrue(unlockedAfterRestart());
    }

    @Test
    public void aTamperedPurchaseRowNoLongerCounts() throws Exception {
        deliver("song101", BillingResponseCode.OK, List.of(purchase("song101", System.currentTimeMillis())));
        // The test opens the app's database directly and shifts every stored purchase time by one.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("SongMaster.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("UPDATE PURCHASES SET time = time + 1");
        db.close();
        // After that change the row must fail the app's check on restart, leaving the song locked.
        assertEquals(false, unlockedAfterRestart());
    }

    @Test
    public void alreadyOwnedUnlocksAndAsksForAPurchasesUpdate() throws Exception {
        // ITEM_ALREADY_OWNED with an empty list still unlocks the song and sets
        // KEY_FLAGREGPACKETSUPDATE to 1.
        deliver("song101", BillingResponseCode.ITEM_ALREADY_OWNED, List.of());
        assertEquals(1, rightRows());
        assertEquals(1, context.getSharedPreferences(MyApplication.SHARED_PREFS_NAME, 0).getInt(MyApplication.KEY_FLAGREGPACKETSUPDATE, 0));
    }

    @Test
    public void aCancelledPurchaseChangesNothing() throws Exception {
        // USER_CANCELED with a null list must leave the song locked and no purchase row stored.
        deliver("song101", BillingResponseCode.USER_CANCELED, null);
        assertEquals(3, rightRows());
        assertEquals(0, MyApplication.getDataManager().countPurchases());
    }
}
