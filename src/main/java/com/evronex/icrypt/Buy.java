/*
 * Gates premium features behind an in-app purchase. ask runs on the UI thread: a non-Free
 * subscription reports success at once, and a Free one gets a buy/cancel dialog whose buttons lead
 * to buy or onFailure. buy stores the callback in a static field and starts BuyActivity.
 * BuyActivity sets up billing, launches the purchase, queries the inventory, consumes the purchase
 * and then records it: it queues a server call, marks the subscription premium locally and may
 * offer a stronger key. done dismisses the progress dialog, reports through the stored callback
 * and finishes the activity, so only one purchase can be pending at a time.
 */
package com.evronex.icrypt;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.evronex.client.Logger;
import com.evronex.common.CommunicationManager;
import com.evronex.common.CryptPreference;
import com.evronex.common.ExceptionHandler;
import com.evronex.common.ProgressDialogPrompt;
import com.evronex.inappbilling.util.IabHelper;
import com.evronex.inappbilling.util.IabResult;
import com.evronex.inappbilling.util.Inventory;
import com.evronex.inappbilling.util.Purchase;

import java.util.Calendar;

public class Buy {
	/**
	 * Callback of the purchase in progress. buy sets it on the UI thread just before BuyActivity
	 * starts, and done reads it, so the activity must only be started through buy; a second buy
	 * replaces the first callback.
	 */
	private static OnBuy callbacks = null;

	/**
	 * The three texts stay null unless ask sets them, and null selects the default message or
	 * button label in the dialog.
	 */
	public abstract static class OnBuy {
		String prompt = null;
		String yesLabel = null;
		String noLabel = null;

		public abstract void onSuccess();

		public void onFailure() {
			// This is not required to be implemented.
		}
	}

	/**
	 * Only non-null arguments are copied, so passing null keeps whatever text the callback already
	 * carries.
	 */
	public static void ask(OnBuy callback, String prompt, String yesLabel,
			String noLabel) {
		if (prompt != null) {
			callback.prompt = prompt;
		}

		if (yesLabel != null) {
			callback.yesLabel = yesLabel;
		}

		if (noLabel != null) {
			callback.noLabel = noLabel;
		}

		Buy.ask(callback);
	}

	public static void ask(final OnBuy callback) {
		final Activity activity = iCryptApp.getCurrentActivity();

		// Prompt only if they are free, otherwise just return they win.
		activity.runOnUiThread(new Runnable() {
            @Override
			public void run() {
				// Any type other than Free, for example Premium, skips the dialog entirely.
				if (iCryptApp.getSubscriptionType() != SubscriptionType.Free) {
					callback.onSuccess();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							activity);
					builder.setMessage(callback.prompt == null ? activity
							.getResources().getString(R.string.general_buy)
							: callback.prompt);
					builder.setPositiveButton(
							callback.yesLabel == null ? "Buy"
									: callback.yesLabel,
							new DialogInterface.OnClickListener() {
                                @Override
								public void onClick(DialogInterface dialog,
										int which) {
									Buy.buy(callback);
								}
							});
					builder.setNegativeButton(
							callback.noLabel == null ? "Cancel"
									: callback.noLabel,
							new DialogInterface.OnClickListener() {
                                @Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Dismissing the dialog with the back key closes it without
									// calling either listener, so neither result hook runs in that
									// case.
									callback.onFailure();
								}
							});
					builder.create().show();
				}
			}
		});
	}

	/**
	 * No subscription check is made here, so a direct call starts billing whatever the current
	 * subscription type is.
	 */
	public static void buy(OnBuy callback) {
		//
		// Start up the in-app billing activity.
		//

		final OnBuy buyCallback = callback;

		iCryptApp.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
			public void run() {
				callbacks = buyCallback;

				Intent i = new Intent(iCryptApp.getCurrentActivity(),
						BuyActivity.class);
				iCryptApp.getCurrentActivity().startActivity(i);
			}
		});
	}

	private static void promptForStrongerKey() {
		int currentBits = CryptPreference.getRsaKeySize();

		// For example, a stored size of 1024 against a generate size of 2048 shows the prompt,
		// while equal or larger sizes do nothing. The dialog offers only an OK button.
		if (currentBits < iCryptApp.getGenerateKeySize()) {
			// Pop up the user about the ugpraded key, on the current screen.
			AlertDialog.Builder dlg = new AlertDialog.Builder(
					iCryptApp.getCurrentActivity());
			dlg.setMessage("You can now use a much stronger encryption key. Generate it now?");

			dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
				public void onClick(DialogInterface dialog, int id) {
					// User clicked OK button
					ProgressDialogPrompt.displayDialog(
							iCryptApp.getCurrentActivity(), "Generating Keys...");
					ProgressDialogPrompt.showDialog();

					Thread newKeyThread = new Thread(new Runnable() {
                        @Override
						public void run() {
							// setDefaultUncaughtExceptionHandler is static, so this installs the
							// handler for every thread in the process, not just this one.
							Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler());
							CommunicationManager.INSTANCE().generateNewPublicKey();
							ProgressDialogPrompt.dismissDialog();
						}
					}, "newKeyThread");
					newKeyThread.start();
				}
			});
			dlg.create().show();
		}
	}

	// Marks the subscription as premium for the next 183 days.
	private static void setPurchaseStatus() {
		// Purchase and expiry dates come from the same Calendar, so the expiry is measured from
		// the recorded purchase time. Adding to DAY_OF_YEAR rolls into the next year, e.g. a date
		// in November moves to the following May.
		Calendar c = Calendar.getInstance();
		iCryptApp.setSubscriptionType(SubscriptionType.Premium);
		iCryptApp.setSubscriptionPurchased(c.getTime());
		c.add(Calendar.DAY_OF_YEAR, 183);
		iCryptApp.setSubscriptionExpires(c.getTime());
	}

	/**
	 * The billing steps chain through listeners: setup, purchase flow, inventory query, consume,
	 * and then onBought.
	 */
	public static class BuyActivity extends Activity {
		private IabHelper mHelper;
		/**
		 * Filled when the purchase finishes and sent to the server from onBought.
		 */
		private String mJsonData = null;
		private String mSignature = null;

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Init

			IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
                @Override
				public void onIabPurchaseFinished(IabResult result,
						Purchase purchase) {
					if (result.isFailure()) { // Unsuccessful! Too bad :(
						Logger.d("buy", "mPurchaseFinishedListener: failed");
						// Only a successful purchase of cSKU continues the chain.
						done(false);
					} else if (purchase.getSku().equals(Buy.cSKU)) {
						// JACKPOT
						mJsonData = purchase.getOriginalJson();
						mSignature = purchase.getSignature();
						// The inventory is queried so that this purchase can be looked up and
						// consumed.
						mHelper.queryInventoryAsync(mReceivedInventoryListener);
						Logger.d("buy",
								"mPurchaseFinishedListener: success! "
										+ mJsonData);
					}
				}
			};

			// Dismissed again in done.
			ProgressDialogPrompt
					.displayDialog(BuyActivity.this, "Purchasing...");
			ProgressDialogPrompt.showDialog();

			mHelper = new IabHelper(this, Buy.cBillingKey);
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						Logger.e("buy", "In-app Billing setup failed: " + result);
						Toast.makeText(
								BuyActivity.this,
								"The Google Play store does not support in-app purchases for your device.",
								Toast.LENGTH_LONG).show();
						done(false);
					} else {
						Logger.d("buy", "In-app Billing is set up OK");
						// Request code 1, with the username as the extra payload. The purchase
						// screen reports back through onActivityResult.
						mHelper.launchPurchaseFlow(BuyActivity.this, Buy.cSKU,
								1, mPurchaseFinishedListener,
								CryptPreference.getCanonicalUsername());
					}
				}
			});

		}

		// Record the purchase locally and inform the server.
		private void onBought() {
			// The server call is only queued; the local status is set right away without waiting
			// for it to run.
			CommunicationManager.INSTANCE().addCall(
					new CommunicationManager.CallData("onBought") {
                        @Override
						public boolean call(CommunicationManager.Client client) {
							client.unlimitedSubscriptionRequest(
									mSignature, mJsonData, this);
							return true;
						}
					});

			// Now set the purchase date and expiry date
			// locally.
			Buy.setPurchaseStatus();
			Buy.promptForStrongerKey();

			done(true);
		}

		@Override
		public void onDestroy() {
			// Dispose of the billing, we're done!
			super.onDestroy();

			if (mHelper != null) {
				mHelper.dispose();
			}
			// Cleared so that a repeated onDestroy does not dispose the helper twice.
			mHelper = null;
		}

		//
		// Receive the inventory queried after the purchase
		//
		private IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
			public void onQueryInventoryFinished(IabResult result,
					Inventory inventory) {

				if (!result.isFailure()) {
					Logger.d("buy",
							"onQueryInventory successful, consuming purchase so user can make another");
					// Consuming the purchase lets the same SKU be bought again; after a failed
					// query nothing further happens here.
					mHelper.consumeAsync(inventory.getPurchase(Buy.cSKU),
							mConsumeFinishedListener);
				}
			}
		};

		// Called when consumption is complete
		private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
            @Override
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				if (result.isSuccess()) {
					Logger.d("buy",
							"onConsumeFinished successful, informing iCrypt server");
					// Now we'll contact our server to inform that the user
					// payed us their money.
					onBought();
				}
			}
		};

		/**
		 * Needs Buy.callbacks to have been set by buy.
		 */
		private void done(boolean success) {
			ProgressDialogPrompt.dismissDialog();
			if (success) {
				Buy.callbacks.onSuccess();
			} else {
				Buy.callbacks.onFailure();
			}
			finish();
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode,
				Intent data) {
			// The billing helper handles its own request codes first; any other result goes to the
			// base class.
			if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * Passed to IabHelper when billing is set up.
	 */
	private static final String cBillingKey = "BASE64_ENCODED_PUBLIC_KEY_PLACEHOLDER";
	/**
	 * Requested when the purchase is launched, and matched again in the purchase result and the
	 * inventory lookup.
	 */
	private final static String cSKU = "premium_6m";
	private final static boolean cEnablePurchases = true;
}
