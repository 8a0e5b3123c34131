/*
 * Membership purchase screen. onCreate reads MyApplication.newestItem into E, derives G and H from
 * it, and picks a layout: plain buy panels when H is true, or panels with three plan buttons
 * duplicated at top and bottom. Prices come from packData.memberships, and the billing callbacks
 * are registered with BillingDataSource again on every resume. A buy tap runs onBuyClicked, then
 * buyPlan, which refuses an active item, replaces a non-lifetime one, or goes through
 * startPurchase and launchPurchase to startPurchaseFlow. Results arrive through
 * purchasesUpdatedCallback, which stores the purchase and always finishes the activity.
 */
package com.almelio.saxophonesongmaster;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.almelio.saxophonesongmaster.billing.BillingDataSource;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.List;

public class MembershipActivity extends FullscreenActivity {

	/**
	 * Set in onCreate; used by dialogs and toasts raised from inside the callbacks.
	 */
	Context activityContext = null;

	/**
	 * Assigned from MyApplication.newestItem in onCreate; null means there is no item.
	 */
	Purchase2 E;
	SongDbAdapter dataManager;
	/**
	 * Two rows (top and bottom panel) of three plan columns. It stays null when H is true, and
	 * every method that uses it checks for that.
	 */
	ImageButton[][] planButtons;
	/**
	 * G is true when E exists and Purchase2.isActive(E) holds; H is true when hasFreeItem is false
	 * and E is null. Both are set once in onCreate.
	 */
	boolean G=false, H=false;

	/**
	 * Maps the three buyback views to plan indices 0, 1 and 2, shared by both panels.
	 */
	private View.OnClickListener planClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch(view.getId()) {
				case R.id.buyback1:
					selectPlan(0);
					break;
				case R.id.buyback2:
					selectPlan(1);
					break;
				case R.id.buyback3:
					selectPlan(2);
					break;
			}
		}
	};

	BillingDataSource.PurchaseCallback purchaseCallback = new BillingDataSource.PurchaseCallback() {
		@Override
		public void onResult(boolean cancelable, String productId, Purchase purchase, Integer plan) {
			// Only cancelable results are acted on: the stored record is removed via changeMyItem,
			// then a non-negative plan starts a new purchase for that plan.
			if(cancelable==true) {
				handlePurchaseResult(false, true, productId, purchase);
				if(plan!=null && plan.intValue() >= 0) startPurchase(plan);
			}
		}
	};

	BillingDataSource.PurchasesUpdatedCallback purchasesUpdatedCallback = new BillingDataSource.PurchasesUpdatedCallback() {
		@Override
		public void onPurchasesUpdated(int result, List<Purchase> purchaseList, String P) {
			// P is the product id the purchase was for and is compared against each purchase's
			// first product.
			String message = "";
			setProgress(false);

			switch(result) {
				case BillingClient.BillingResponseCode.OK:
					showMessage(getString(R.string.inapp_purchased));
					if(purchaseList!=null) {
						// A purchase is recorded only if its first product equals P and the
						// billing source reports P as purchased; it is then added to the data
						// manager's list with "-1".
						for(Purchase purchase2 : purchaseList) {
							String productId2 = purchase2.getProducts().get(0);
							if(productId2!=null && productId2.equals(P)) {
								BillingDataSource billingSource = MyApplication.getBillingSource();
								if (billingSource.isPurchased(P) == true) {
									handlePurchaseResult(true, false, P, purchase2);
									dataManager.findOrAddMyList(P, "-1");
								}
							}
						}
					}

					break;

				case BillingClient.BillingResponseCode.USER_CANCELED:
					message = getString(R.string.inapp_buycancelled)+result;
					showError(message);
					break;

				case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
					message = getString(R.string.inapp_alreadypurchased)+result;
					showError(message);
					message = (String)getResources().getText(R.string.inapp_alreadypurchased);
					Toast.makeText(activityContext, message, Toast.LENGTH_SHORT).show();
					// An already-owned item counts as success with no Purchase object, so
					// handlePurchaseResult falls back to looking up the stored id.
					handlePurchaseResult(true, false, P, null);
					break;

				case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
					message = getString(R.string.inapp_certerror)+result;
					showError(message);
					break;

				default:
					message = getString(R.string.inapp_error)+result;
					showError(message);
			}

			// Any outcome, including a cancel or an error, closes the screen.
			finish();
		}
	};

	private void hideSelection() {
		if(planButtons==null) return;

		// Walks the six buttons as flat indices: i / 3 selects the row and i % 3 the column, so i
		// = 4 maps to [1][1].
		for(int i=0; i<6; i++) {
			planButtons[i/3][i%3].setSelected(false);
		}
	}

	/**
	 * Returns true only for a connected Wi-Fi or mobile network; any other connected type counts
	 * as unavailable.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		boolean wifiRes=false, netRes=false;

		if(activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
			wifiRes = (activeNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI);
			netRes = (activeNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE);
		}
		if(wifiRes == false && netRes == false) return false;
		else return true;
	}

	private void onBuyClicked() {
		if(H) { // no plan selection shown: buy the first plan
			buyPlan(0);
		} else { // user selects the plan
			int plan = getSelectedIndex();
			if(plan<0) {
				String message = (String)getResources().getText(R.string.membership_select_membership_to_buy);
				ConfirmDialogs.showConfirmDialog(activityContext, message);
				return;
			}
			// A selection index runs 0 to 5 across both rows; % 3 folds a bottom-row index onto
			// its plan, e.g. 4 becomes 1.
			plan %= 3;
			buyPlan(plan);
		}
	}

	private void showNoNetworkDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTitle(R.string.networknotusabletitle);
		builder.setMessage(R.string.networknotusable);
		builder.setPositiveButton(R.string.inapp_ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		});
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * With isMemberShip true this is a silent check. With false it explains a failure: a dialog
	 * when there is no network, a toast when billing is not ready.
	 */
	private boolean checkBillingReady(boolean isMemberShip) {
		if(isMemberShip) {
			if(isNetworkAvailable()==true && BillingDataSource.isBillingReady().booleanValue()==true) return true;
			else return false;
		} else {
			if(isNetworkAvailable()!=true) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setTitle(R.string.networknotusabletitle);
				builder.setMessage(R.string.networknotusable);
				builder.setPositiveButton(R.string.inapp_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						return;
					}
				});
				Dialog dialog = builder.create();
				dialog.setCanceledOnTouchOutside(false);
				dialog.show();
				return false;
			}

			if(!BillingDataSource.isBillingReady()) {
				String msg = (String) getResources().getText(R.string.networknotgood);
				Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
				return false;
			}

			return true;
		}
	}

	private void selectPlan(int index) { // selects the same plan in both top and bottom views
		// Indices outside 0 to 5 are ignored; index 4 selects [0][1] and [1][1] and clears the
		// other four buttons.
		if(index<0 || index>5) return;
		if(planButtons==null) return;
		int newIndex = index%3;

		for(int i=0; i<6; i++) {
			int k = i%3;
			if(newIndex==k) {
				planButtons[i/3][i%3].setSelected(true);
			} else {
				planButtons[i/3][i%3].setSelected(false);
			}
		}
	}

	/**
	 * Builds a Purchase2 record from the purchase's first product and purchase time, then applies
	 * two independent steps before always reloading purchases.
	 */
	private void handlePurchaseResult(boolean success, boolean changeMyItem, String PId, Purchase purchase) {
		Purchase2 result2 = null;
		if(purchase != null) {
			long l = purchase.getPurchaseTime();
			String OId = purchase.getProducts().get(0);
			String token = purchase.getPurchaseToken();
			result2 = new Purchase2(OId, "inapp", l);
		}
		// For a successful time-limited product, the record is saved when present. Otherwise the
		// stored id is looked up, and an id of 0 or less flags that purchases need updating.
		if(success == true && Purchase2.isTimeLimited(PId)==true) {
			if(result2!=null) {
				dataManager.savePurchase(result2);
			} else {
				long id = dataManager.findPurchaseId(PId);
				if(id <= 0) {
					MyApplication.setPurchasesUpdateNeeded(this);
				}
			}
		}
		// With changeMyItem, a record that has a duration, or a time-limited PId when there is no
		// record, is removed from the data manager.
		if(changeMyItem == true) {
			if(result2 != null) {
				if(result2.hasDuration()==true) {
					String OId = purchase.getProducts().get(0);
					dataManager.removePurchase(OId);
				}
			} else {
				if(Purchase2.isTimeLimited(PId) == true) {
					dataManager.removePurchase(PId);
				}
			}
		}
		MyApplication.loadPurchases();
	}

	private void setupBuyButton(View baseview) {
		// Each of the four panels has its own buy button, and all of them route to onBuyClicked.
		Button buybtn = (Button)baseview.findViewById(R.id.buyMemberShipBtn);
		MyApplication.applyFont(buybtn, MyApplication.TextSize.MEDIUM_M0);
		buybtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBuyClicked();
			}
		});
	}

	private void setupStatusViews(View baseview) {
		TextView status = (TextView)baseview.findViewById(R.id.status);
		MyApplication.applyFont(status, MyApplication.TextSize.MEDIUM_SMALL);
		TextView productView = (TextView)baseview.findViewById(R.id.product_month);
		String productString, expiryString;
		// A missing E, or one needing renewal, shows the "none" texts. Otherwise the title gets an
		// active or expired month suffix depending on G, and the expiry date is formatted as
		// yyyy-MM-dd.
		if(E==null || E.needsRenewal()==true) {
			productString = getString(R.string.membership_status_none);
			expiryString = getString(R.string.membership_valid_empty);
		} else {
			if(G==true) productString = E.getTitle() + getString(R.string.membership_prd_month);
			else productString = E.getTitle() + getString(R.string.membership_prd_month_expired);
			DateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			String date = simpleDateFormat.format(Purchase2.toDate(E.getExpiryTime()));
			expiryString = date;
		}
		productView.setText(productString);
		MyApplication.applyFont(productView, MyApplication.TextSize.SMALL);
		TextView expiry = (TextView)baseview.findViewById(R.id.valid_until);
		MyApplication.applyFont(expiry, MyApplication.TextSize.MEDIUM_SMALL);
		TextView expiryView = (TextView)baseview.findViewById(R.id.valid_info_str);
		// Strike-through applies only when E exists, does not need renewal, and is not active.
		if(E!=null && E.needsRenewal()!=true && G!=true) { // expired membership: strike through the date
			expiryView.setPaintFlags(expiryView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
		}
		expiryView.setText(expiryString);
		MyApplication.applyFont(expiryView, MyApplication.TextSize.SMALL);
	}

	private void setupPriceViews(View baseview) {
		String text;
		TextView title, period;
		// Reads entries 0, 1 and 2 of memberships, so that list must hold at least three entries,
		// one for each plan column.
		List<SongCatalog.CatalogExtra> listExtras = MyApplication.packData.memberships;
		title = (TextView)baseview.findViewById(R.id.tvPrice1_1);
		text = listExtras.get(0).price; title.setText(text);
		MyApplication.applyFont(title, MyApplication.TextSize.MEDIUM_M0);
		title = (TextView)baseview.findViewById(R.id.tvPrice1_1_membership);
		MyApplication.applyFont(title, MyApplication.TextSize.MEDIUM_M0);
		period = (TextView)baseview.findViewById(R.id.tvPrice1_2);
		text = listExtras.get(0).name; period.setText(text);
		MyApplication.applyFont(period, MyApplication.TextSize.MEDIUM_M0);
		View view = baseview.findViewById(R.id.buyback1);
		view.setOnClickListener(planClickListener);

		title = (TextView)baseview.findViewById(R.id.tvPrice2_1);
		text = listExtras.get(1).price; title.setText(text);
		MyApplication.applyFont(title, MyApplication.TextSize.MEDIUM_M0);
		title = (TextView)baseview.findViewById(R.id.tvPrice2_1_membership);
		MyApplication.applyFont(title, MyApplication.TextSize.MEDIUM_M0);
		period = (TextView)baseview.findViewById(R.id.tvPrice2_2);
		text = listExtras.get(1).name; period.setText(text);
		MyApplication.applyFont(period, MyApplication.TextSize.MEDIUM_M0);
		view = baseview.findViewById(R.id.buyback2);
		view.setOnClickListener(planClickListener);

		title = (TextView)baseview.findViewById(R.id.tvPrice3_1);
		text = listExtras.get(2).price; title.setText(text);
		MyApplication.applyFont(title, MyApplication.TextSize.MEDIUM_M0);
		title = (TextView)baseview.findViewById(R.id.tvPrice3_1_membership);
		MyApplication.applyFont(title, MyApplication.TextSize.MEDIUM_M0);
		period = (TextView)baseview.findViewById(R.id.tvPrice3_2);
		text = listExtras.get(2).name; period.setText(text);
		MyApplication.applyFont(period, MyApplication.TextSize.MEDIUM_M0);
		view = baseview.findViewById(R.id.buyback3);
		view.setOnClickListener(planClickListener);
	}

	private void startPurchase(int index) {
		// The plan index picks a membership id, but when hasFreeItem is false the lifetime product
		// id replaces it, so the index only matters when a free item exists.
		String productId = MyApplication.packData.memberships.get(index).id;
		String productId2 = productId;

		if(MyApplication.hasFreeItem==false) {
			productId2 = Purchase2.getLifetimeProductId();
		}

		launchPurchase(productId2);
	}

	private void launchPurchase(String productId) {
		// Billing readiness is checked with user-facing messages before any progress state is set.
		if(checkBillingReady(false)!=true) return;

		try {
			try {
				setProgress(true);
				BillingDataSource billingSource = MyApplication.getBillingSource();
				boolean success = billingSource.startPurchaseFlow(this, productId, new String[]{null});

				// Success returns at once and leaves the purchase result to
				// purchasesUpdatedCallback.
				if(success == true) {
					return;
				}
			} catch(IllegalStateException e) {
				String message = getString(R.string.inapp_purchaseerror)+e.getMessage();
				showError(message);
				setProgress(false);
			}
		} catch(Throwable e) {
			String message = (String)getResources().getText(R.string.inapp_setup_error_msg);
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			setProgress(false);
			throw e;
		}

		String message = (String)getResources().getText(R.string.inapp_setup_error_msg);
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		setProgress(false);
	}

	private void buyPlan(int plan) {
		// With an existing item, an active one blocks buying with a toast, and an inactive one is
		// replaced through buyMembership. Without an item, the network is checked before a fresh
		// purchase starts.
		if(E!=null) {
			if(Purchase2.isActive(E)==true) {
				String message = (String)this.getResources().getText(R.string.membership_member_cannot_buy);
				Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
			} else {
				buyMembership(E.productId, plan);
			}
		} else {
			if(isNetworkAvailable()!=true) {
				showNoNetworkDialog();
				return;
			}
			startPurchase(plan);
		}
	}

	void setProgress(boolean value) {
		return;
	}

	void showMessage(String message) {
		return;
	}

	void  showError(String message) {
		return;
	}

	private void buyMembership(String productId, int plan) { // plan - new plan to start
		// A lifetime product cannot be replaced, so a new purchase is started instead. Any other
		// product is handed to replacePurchase together with the new plan.
		if(checkBillingReady(false)!=true) return;

		if(Purchase2.isLifetimeProduct(productId) == true) {
			startPurchase(plan);
			return;
		}

		BillingDataSource billingSource = MyApplication.getBillingSource();
		billingSource.replacePurchase(productId, plan);
	}

	private int getSelectedIndex() { // returns position which has been selected
		if(planButtons==null) return -1;

		// Scans the top row before the bottom one and returns the first selected flat index, or -1
		// when nothing is selected or there are no plan buttons.
		for(int i=0; i<6; i++) {
			if(planButtons[i/3][i%3].isSelected()==true) return i;
		}

		return -1;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		boolean displayStatus = true;
		super.onCreate(savedInstanceState);

		// If the application is not initialized, the activity is handed to
		// showMemoryErrorAndFinish and returns before any layout is inflated.
		if(MyApplication.isInitialized()!=true) {
			MyApplication.showMemoryErrorAndFinish(this);
			return;
		}

		Bundle bundle = getIntent().getExtras();
		if(bundle!=null) {
			int code = bundle.getInt("RequestCode");
			// A RequestCode extra of 5543 hides the membership status panel.
			if(5543 == code) {
				displayStatus=false;
			}
		}

		setContentView(R.layout.activity_membership_new);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
		actionBar.setCustomView(R.layout.actionbar_icon_2);
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionbar)));

		TextView title = (TextView)findViewById(R.id.textViewABTIcon);
		if(title!=null) {
			title.setText(getString(R.string.membership_membership));
			MyApplication.applyRegularFont(title);
		}

		ImageButton backBtn = (ImageButton)findViewById(R.id.imageButtonArrow);
		backBtn.setOnClickListener(new BackClickListener());

		activityContext = this;
		dataManager = MyApplication.getDataManager();
		BillingDataSource billingSource1 = MyApplication.getBillingSource();
		// Listeners are registered here and again in onResume, so the callbacks reach this
		// instance after it returns to the foreground.
		billingSource1.addListener(null, purchasesUpdatedCallback, purchaseCallback);

		E = MyApplication.newestItem;
		G = (E != null && Purchase2.isActive(E)==true);
		H = (MyApplication.hasFreeItem==false && E==null);

		float shortSide = MyApplication.shortSide;
		View icStatus;
		View iOILBMtop, iOILBMbot, iBMPh, iBMPu;
		Button icPMtop, icPMbot;

		icStatus = findViewById(R.id.membershipStatus);
		// Heights scale with shortSide relative to 640, e.g. shortSide 1080 gives 450 × 1080 / 640
		// = 759 pixels.
		icStatus.getLayoutParams().height = (int) (450.0f * shortSide / 640.0f);
		icStatus.setVisibility(displayStatus ? View.VISIBLE : View.GONE);

		iOILBMtop = findViewById(R.id.membershipBuyIncludeTopOIL);
		iOILBMbot = findViewById(R.id.membershipBuyIncludeBotOIL);
		iBMPh = findViewById(R.id.membershipBuyIncludeTop);
		iBMPu = findViewById(R.id.membershipBuyIncludeBot);

		// When H is true, only the plain buy panels are shown and no plan buttons are created, so
		// onBuyClicked buys plan 0 directly.
		if(H==true) {
			iOILBMtop.setVisibility(View.VISIBLE);
			iOILBMbot.setVisibility(View.VISIBLE);
			iBMPh.setVisibility(View.GONE);
			iBMPu.setVisibility(View.GONE);

			icPMtop = (Button)iOILBMtop.findViewById(R.id.buyMemberShipBtn);
			icPMbot = (Button)iOILBMbot.findViewById(R.id.buyMemberShipBtn);

			iOILBMtop.findViewById(R.id.bodyLayer_1).getLayoutParams().height = (int) (500.0f * shortSide / 640.0f);
			iOILBMbot.findViewById(R.id.bodyLayer_1).getLayoutParams().height = (int) (500.0f * shortSide / 640.0f);
		} else {
			iOILBMtop.setVisibility(View.GONE);
			iOILBMbot.setVisibility(View.GONE);
			iBMPh.setVisibility(View.VISIBLE);
			iBMPu.setVisibility(View.VISIBLE);

			icPMtop = (Button)iBMPh.findViewById(R.id.buyMemberShipBtn);
			icPMbot = (Button)iBMPu.findViewById(R.id.buyMemberShipBtn);

			iBMPh.findViewById(R.id.bodyLayer_1).getLayoutParams().height = (int) (330.0f * shortSide / 640.0f);
			iBMPu.findViewById(R.id.bodyLayer_1).getLayoutParams().height = (int) (330.0f * shortSide / 640.0f);

			// Plan buttons exist only in this variant; their column order (3m, 6m, 12m views)
			// lines up with plan indices 0, 1 and 2.
			planButtons = new ImageButton[2][3];
			planButtons[0][0] = (ImageButton) iBMPh.findViewById(R.id.checkBox_Sel3m); planButtons[0][1] = (ImageButton) iBMPh.findViewById(R.id.checkBox_Sel6m); planButtons[0][2] = (ImageButton) iBMPh.findViewById(R.id.checkBox_Sel12m);
			planButtons[1][0] = (ImageButton) iBMPu.findViewById(R.id.checkBox_Sel3m); planButtons[1][1] = (ImageButton) iBMPu.findViewById(R.id.checkBox_Sel6m); planButtons[1][2] = (ImageButton) iBMPu.findViewById(R.id.checkBox_Sel12m);
		}
		// Starts with nothing selected, so a buy tap without a choice shows the
		// select-a-membership prompt.
		hideSelection();

		icPMtop.getLayoutParams().height = (int) (90.0f * shortSide / 640.0f);
		icPMbot.getLayoutParams().height = (int) (90.0f * shortSide / 640.0f);

		View benefit, terms;
		benefit = findViewById(R.id.membership_benefit);
		terms = findViewById(R.id.member_terms);
		benefit.getLayoutParams().height = (int) (1140.0f * shortSide / 640.0f);
		terms.getLayoutParams().height = (int) (shortSide * 451.0f / 640.0f);

		setupStatusViews(icStatus);
		// Prices and buy buttons are set up on all panels, including the hidden ones, so switching
		// visibility needs no further setup.
		setupPriceViews(iBMPh); setupPriceViews(iBMPu);
		setupBuyButton(iBMPh); setupBuyButton(iBMPu); setupBuyButton(iOILBMtop); setupBuyButton(iOILBMbot);
	}

	private class BackClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		isFinishing();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// restartForUpdate is given the first chance on each resume; the billing listeners are
		// then registered again.
		MyApplication.restartForUpdate(this);
		BillingDataSource billingSource = MyApplication.getBillingSource();
		billingSource.addListener(null, purchasesUpdatedCallback, purchaseCallback);
	}
}
