/*
 * Hosts the main screen and decides between an ad-supported and an ad-free layout from the Play
 * Store billing service's answer about the no-ads subscription. onCreate binds the billing service
 * and loads a banner ad. The connection callback fills billingService, checks the subscription,
 * and advances the ViewFlipper when it is owned. onResume asks for fine location permission,
 * places a GpsRecyclerViewFragment once the permission is held, and posts a SKU query that decides
 * whether the remove-ads button shows. A purchase started from that button returns to
 * onActivityResult, which re-checks the subscription the same way the connection callback does;
 * menu items write flags into the app's SharedPreferences.
 */
package com.albevik.gpscoordinatesplus.activity;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ViewFlipper;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.albevik.gpscoordinatesplus.DebugLog;
import com.albevik.gpscoordinatesplus.GpsUtils;
import com.albevik.gpscoordinatesplus.R;
import com.albevik.gpscoordinatesplus.database.GpsEntry;
import com.albevik.gpscoordinatesplus.gpsfragment.GpsRecyclerViewFragment;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Main activity for managing and updating all of the fragments
 * 
 */
public class MainActivity extends AppCompatActivity {
	/**
	 * Framework fragment manager fetched in onCreate; showContentFragment uses it for every
	 * content transaction.
	 */
	private FragmentManager fragmentManager;
	private AdView adView;
	private Button removeAdsButton;
	private ViewFlipper viewFlipper;
	/**
	 * Becomes true once hasNoAdsSubscription finds the no-ads subscription; it starts false, so
	 * ads are loaded and resumed until a billing check says otherwise.
	 */
	private boolean noAds;
	public static ArrayList<GpsEntry> entries;
	/**
	 * Set in onServiceConnected and reset to null in onServiceDisconnected; onDestroy uses a
	 * non-null value to decide whether to unbind.
	 */
	private IInAppBillingService billingService;
	private FirebaseAnalytics analytics;
	/**
	 * Created lazily by querySubscriptions and reused, so repeated resumes post the same runnable
	 * to the same handler.
	 */
	private Handler handler;
	private Runnable skuRunnable;
	/**
	 * The one live content fragment; showContentFragment removes it before creating its
	 * replacement so only one instance stays attached.
	 */
	private GpsRecyclerViewFragment contentFragment;

	/**
	 * Receives the billing binder asynchronously after bindService in onCreate; billingService is
	 * null until onServiceConnected runs.
	 */
	ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			billingService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name,
									   IBinder service) {
			billingService = IInAppBillingService.Stub.asInterface(service);
			// Check for subscription
			noAds = hasNoAdsSubscription();

			DebugLog.log("MainActivity", "mNoAds = " + noAds);

			// showNext moves the ViewFlipper to its next child, and the fragment is rebuilt into
			// the no-ads frame so it appears in the newly shown layout.
			if (noAds) {
				viewFlipper.showNext();
				showContentFragment(noAds);
			}
		}
	};

	/**
	 * Shows the remove-ads button only when the locale's country is US, compared
	 * case-insensitively, and hides it for any other country or a null locale. A click permitted
	 * by GpsUtils.isClickAllowed asks billing API version 3 for a buy intent for the
	 * subscription_no_ads subscription, with the app's no-ads UUID as developer payload. It
	 * launches that intent with request code 1001, the code onActivityResult matches.
	 */
	private void updateRemoveAdsButton(Locale locale) {
		removeAdsButton = (Button) findViewById(R.id.button_remove_ads);
		if (locale == null) {
			removeAdsButton.setVisibility(View.GONE);
		} else {
			if (locale.getCountry().equalsIgnoreCase("US")) {
				removeAdsButton.setVisibility(View.VISIBLE);
				removeAdsButton.setClickable(true);
				removeAdsButton.setOnClickListener(new View.OnClickListener() {
					                                   @Override
					                                   public void onClick(View v) {
						                                   if (GpsUtils.isClickAllowed(getBaseContext())) {
							                                   String uuid = GpsUtils.getNoAdsUuid(getBaseContext());
							                                   Bundle buyIntentBundle = null;
							                                   try {
								                                   buyIntentBundle = billingService.getBuyIntent(3,
										                                   "com.albevik.gpscoordinatesplus", "subscription_no_ads",
										                                   "subs", uuid);
							                                   } catch (RemoteException e) {
								                                   e.printStackTrace();
							                                   }
							                                   final PendingIntent pendingIntent = buyIntentBundle
									                                   .getParcelable("BUY_INTENT");
							                                   try {
								                                   // The three zeros are the flag mask, flag values and
								                                   // extra flags of startIntentSenderForResult, so no
								                                   // intent flags are changed.
								                                   MainActivity.this.startIntentSenderForResult(pendingIntent.getIntentSender(),
										                                   1001, new Intent(), Integer.valueOf(0),
										                                   Integer.valueOf(0), Integer.valueOf(0));
							                                   } catch (IntentSender.SendIntentException e) {
								                                   e.printStackTrace();
							                                   }

						                                   }
					                                   }
				                                   }

				);
			} else {
				removeAdsButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Rebuilds the list fragment into the frame of the current layout: no_ads_content_main_frame
	 * when noAds is true, content_main_frame otherwise. It runs from onResume and again after the
	 * subscription is confirmed, so the old instance is removed first.
	 */
	private void showContentFragment(boolean noAds) {
		// Remove any old copies of content fragment and create a new one
		if (contentFragment != null) {
			fragmentManager.beginTransaction().remove(contentFragment).commit();
		}
		contentFragment = new GpsRecyclerViewFragment();

		// Add fragment to activity based on current state of no ads
		if (noAds) {
			fragmentManager.beginTransaction().replace(R.id.no_ads_content_main_frame, contentFragment).commit();
		} else {
			fragmentManager.beginTransaction().replace(R.id.content_main_frame, contentFragment).commit();
		}
	}

	/**
	 * Make sure we have permission to access location
	 */
	private boolean ensureLocationPermission() {
		// Returns true only if ACCESS_FINE_LOCATION is already granted; otherwise it starts a
		// request, directly or after a rationale dialog, and returns false so onResume skips the
		// content fragment. When the user answers, the activity resumes and this check runs again.
		boolean result = true;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
				PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.ACCESS_FINE_LOCATION)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				Context c = null;
				// The dialog is built on the action bar's themed context; if that lookup throws, c
				// stays null and no dialog is shown.
				try {
					c = getSupportActionBar().getThemedContext();
				} catch (Exception exception) {
					exception.printStackTrace();
				}

				if (c != null) {
					AlertDialog.Builder builder = new AlertDialog.Builder(c);
					builder.setTitle(R.string.rationale_location_permission_title)
							.setMessage(R.string.rationale_location_permission_body);
					final Activity activity = this;
					builder.setPositiveButton(R.string.rationale_location_permission_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							ActivityCompat.requestPermissions(activity,
									new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
									1);
						}
					});
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			} else {

				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
						1);
			}

			result = false;
		}

		return result;
	}

	/**
	 * Posts a lookup of the subscription_no_ads SKU details to the handler; for each returned
	 * product whose productId matches, the remove-ads button is updated from the default locale. A
	 * failed remote call, a non-zero RESPONSE_CODE or a null DETAILS_LIST leaves the button as it
	 * was.
	 */
	private void querySubscriptions() {
		if (skuRunnable == null) {
			skuRunnable = new Runnable() {
				@Override
				public void run() {
					ArrayList<String> skuList = new ArrayList<>();
					skuList.add("subscription_no_ads");
					Bundle querySkus = new Bundle();
					querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
					Bundle skuDetails = null;
					try {
						skuDetails = billingService.getSkuDetails(
								3, getPackageName(), "subs", querySkus);
					} catch (RemoteException e) {
						e.printStackTrace();
					}

					if (skuDetails != null) {
						// RESPONSE_CODE 0 is the billing API's success result.
						if (skuDetails.getInt("RESPONSE_CODE") == 0) {
							ArrayList responseList = skuDetails.getStringArrayList("DETAILS_LIST");
							if (responseList != null) {
								for (Object thisResponse : responseList) {
									JSONObject object = null;
									try {
										// Each DETAILS_LIST element is a JSON string; one that
										// fails to parse is logged and skipped without stopping
										// the loop.
										object = new JSONObject((String) thisResponse);
									} catch (JSONException e) {
										e.printStackTrace();
									}

									if (object != null) {

										String sku = null;
										String price = null;
										try {
											sku = object.getString("productId");
											price = object.getString("price");
										} catch (JSONException e) {
											e.printStackTrace();
										}

										if (sku != null) {
											DebugLog.log("MainActivity", "sku = " + sku);
										}

										if ((sku != null) && (sku.equals("subscription_no_ads"))) {
											DebugLog.log("MainActivity", "price = " + price);
											// Get locale
											Locale locale = Locale.getDefault();
											if (locale != null) {
												DebugLog.log("MainActivity", "Country = " + locale.getCountry());
											}

											updateRemoveAdsButton(locale);
										}
									} else {
										DebugLog.log("MainActivity", "Could not create JSONObject");
									}
								}
							} else {
								DebugLog.log("MainActivity", "Null response");
							}
						}
					} else {
						DebugLog.log("MainActivity", "skuDetails =  null");
					}
				}
			};
		}

		if (handler == null) {
			handler = new Handler();
		}
		// The handler is created on the thread running onResume, so the runnable later runs there
		// and can change removeAdsButton directly.
		handler.post(skuRunnable);
	}

	/**
	 * Asks billing for the user's subscriptions and returns true as soon as one purchase record
	 * parses to a productId of subscription_no_ads. A remote failure, a non-zero response code, a
	 * missing purchase list or no matching record all give false; records that fail to parse are
	 * logged and skipped.
	 */
	private boolean hasNoAdsSubscription() {
		Bundle activeSubs = null;
		try {
			activeSubs = billingService.getPurchases(3,
					"com.albevik.gpscoordinatesplus", "subs", (String) null);
			activeSubs = billingService.getPurchases(3,
					"com.albevik.gpscoordinatesplus", "subs", (String) null);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		if (activeSubs != null) {
			int response = activeSubs.getInt("RESPONSE_CODE");
			// Logs each key of the result bundle with its value and class.
			for (String key : activeSubs.keySet()) {
				Object value = activeSubs.get(key);
				DebugLog.log("MainActivity", String.format("%s %s (%s)", key,
						value.toString(), value.getClass().getName()));
			}

			if (response == 0) {
				ArrayList ownedSkus = activeSubs.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				if (ownedSkus != null) {
					for (Object skuItem : ownedSkus) {
						String sku = null;
						JSONObject object = null;

						try {
							object = new JSONObject((String) skuItem);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						if (object != null) {
							String objectText = "";
							try {
								// toString(4) pretty-prints with a four-space indent, for the log
								// only.
								objectText = object.toString(4);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							DebugLog.log("MainActivity", "object = " + objectText);
							try {
								sku = object.getString("productId");
							} catch (JSONException e) {
								e.printStackTrace();
							}

							if (sku != null) {
								DebugLog.log("MainActivity", "sku = " + sku);
							}

							if ((sku != null) && (sku.equals("subscription_no_ads"))) {
								return true;
							}
						} else {
							DebugLog.log("MainActivity", "Could not create JSONObject");
						}
					}
				} else {
					DebugLog.log("MainActivity", "responseList = null");
				}
			}
		} else {
			DebugLog.log("MainActivity", "activeSubs = null");
		}

		return false;
	}

	/**
	 * Handles the purchase flow started by the remove-ads button, request code 1001. On RESULT_OK
	 * the purchased productId is logged, and the subscription is then re-queried from the billing
	 * service instead of being read from the returned data. The view is flipped only if that query
	 * finds it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {
		//Check which activity request has been received
		if ((requestCode == 1001)) {

			int responseCode = data.getIntExtra(
					"RESPONSE_CODE", 0);
			String purchaseData = data.getStringExtra(
					"INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra(
					"INAPP_DATA_SIGNATURE");

			//Indicates if purchase was done successfully or not
			if (resultCode == RESULT_OK) {
				try {
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");
					DebugLog.log("MainActivity", "You have bought the " + sku);
				} catch (JSONException e) {
					DebugLog.log("MainActivity", "Failed to parse purchase data.");
					e.printStackTrace();
				}

				// Check for subscription
				noAds = hasNoAdsSubscription();

				DebugLog.log("MainActivity", "mNoAds = " + noAds);

				if (noAds) {
					viewFlipper.showNext();
					showContentFragment(noAds);
				}
			}
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// setPackage makes the intent explicit, which Android requires for bindService; the result
		// arrives later through serviceConnection.
		Intent serviceIntent =
				new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		viewFlipper = (ViewFlipper) findViewById(R.id.view_flipper);

		// Obtain the FirebaseAnalytics instance.
		analytics = FirebaseAnalytics.getInstance(this);

		fragmentManager = getFragmentManager();

		DebugLog.log("MainActivity", "Screen orientation = " + getResources().getConfiguration().orientation);

		// Load ad only if necessary
		if (!noAds) {
			// Start ads within app
			MobileAds.initialize(getApplicationContext(), "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
			// noAds is still false here because the connection callback runs only after onCreate
			// returns, so the banner is loaded on every create.
			adView = (AdView) findViewById(R.id.ad_view);
			AdRequest adRequest = new AdRequest.Builder().build();
			adView.loadAd(adRequest);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		adView.destroy();
		// Unbinds only while billingService is non-null, that is, after a connect callback and
		// before a disconnect callback.
		if (billingService != null) {
			unbindService(serviceConnection);
		}
		super.onDestroy();
	}

	/**
	 * The units item flips use_imperial_units, reading GpsUtils.usesImperialUnits() when the
	 * preference is unset. For example, an unset preference with that method returning true reads
	 * as true and is stored as false. The units and tutorial items also set refresh_indicator. The
	 * units branch returns true itself, while every other item is passed to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean returnValue = true;
		int id = item.getItemId();
		if (id == R.id.action_units_toggle) {
			// Toggles the display format between imperial or metric based on what is shown
			SharedPreferences sharedPref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPref.edit();
			if (sharedPref.getBoolean("use_imperial_units", GpsUtils.usesImperialUnits())) {
				editor.putBoolean("use_imperial_units", false);
			} else {
				editor.putBoolean("use_imperial_units", true);
			}
			editor.putBoolean("refresh_indicator", true);
			editor.apply();
		} else {
			if (id == R.id.action_about) {
				// Show "About" window
				Intent i = new Intent(getBaseContext(), AboutActivity.class);
				startActivity(i);
			} else if (id == R.id.action_tutorial) {
				SharedPreferences sharedPref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putBoolean("show_tutorial", true);
				editor.putBoolean("refresh_indicator", true);
				editor.apply();
			}
			returnValue = super.onOptionsItemSelected(item);
		}

		return returnValue;
	}

	@Override
	protected void onPause() {
		DebugLog.log("MainActivity", "onPause called");
		adView.pause();
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onResume() {
		DebugLog.log("MainActivity", "onResume called");
		super.onResume();
		// Logs an app_open analytics event with no parameters on each resume.
		analytics.logEvent("app_open", null);

		// Load ad only if necessary
		if (!noAds) {
			adView.resume();
		}
		// The fragment is placed only when permission is already granted; otherwise
		// ensureLocationPermission has started the request.
		if (ensureLocationPermission()) {
			showContentFragment(noAds);
		}
		// The SKU query is posted again on each resume, refreshing whether the remove-ads button
		// is visible.
		querySubscriptions();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
}
