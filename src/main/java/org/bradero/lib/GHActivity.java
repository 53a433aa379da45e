/*
 * Hosts a native game in an Android activity and connects it to analytics, ads, Facebook login,
 * remote config, push topics and in-app billing. Native code calls the static methods, which find
 * the live activity through the weak reference gMainActivity and usually move UI work onto the UI
 * thread with runOnUiThread. Most results go back to native code through queueEvent on the GL
 * view, so the native callbacks run on the rendering thread. Static fields hold the state that the
 * calls share: the ad tables, remote config, the memory snapshot and the file paths. onCreate must
 * run first, since almost every static method dereferences gMainActivity and the objects that
 * onCreate sets up.
 */
package org.bradero.lib;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.widget.GameRequestDialog;
import com.bradero.game.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.microedition.khronos.opengles.GL10;

import org.fmod.FMOD;
import org.bradero.util.IabException;
import org.bradero.util.IabHelper;
import org.bradero.util.Purchase;
import org.bradero.util.SkuDetails;
import org.json.JSONObject;


//**************************************************************************************************
//**************************************************************************************************

@SuppressLint({ "HandlerLeak", "InlinedApi" })
public class GHActivity extends BaseGameActivity {

	//======================================================================================================= MEMBERS

	// -- Statics.

	private static final String TAG = "GHActivity";

	// (arbitrary) request code for the purchase flow
	private static final int RC_REQUEST = 10001;


	// -- Members.

	private IabHelper mIabHelper;
	// Given to IabHelper when onCreate builds it, and to AppsFlyer purchase validation on each
	// successful purchase. The helper only gets the value held at that moment in onCreate, so
	// setBase64EncodedPublicKey must be called earlier for the helper to see it.
	private String mBase64EncodedPublicKey;

	// Public so the game layer can attach a view. showLoadingSpinner does nothing while this is
	// null.
	public ProgressBar mLoadingSpinner;
	

	
	// Protected, so only a subclass can be instantiated as the activity.
	protected GHActivity() {
	}
	
	protected void showYesNoMessage(final int message) {
	}
	
	
	//================================================================================================
	
	private URLConnection mConnection = null;
	private float mDensity = 0.0f;
	// Names the SharedPreferences file that getSharedPreferencesForCurrentUser opens. Purchase
	// flags are stored there, one boolean per purchase id.
	private String mCurrentUser = "Test";

	
	
	// Returned as is by gameCircleIsInitialized.
	private boolean mGooglePlayInitialized = false;
	private String mUrl = null;
	private Integer mObtainUrlState = 0;
	
	// A plain flag that subclasses read and write through setDownloadingDone and
	// isDownloadingDone. Nothing in this class acts on it.
	private boolean mDownloadingDone = false;
	
	
	//*************************************************
	//* FACEBOOK
	//*************************************************	
	private CallbackManager mFacebookCallbackManager;
	// Created once in initFacebookSDK and bound to the same callback manager as login, so
	// onActivityResult forwards its results too.
	private GameRequestDialog mRequestDialog;



	// UUID that updateUserId generates once and keeps in preferences. It stays null until
	// GetAdvertiserIdTask has finished and called updateUserId.
	private static String gInstanceId;
	// The key is stored in the preferences file named after this class's simple name, the same
	// file used by setPreferenceString and getPreferenceString.
	private static final String INSTANCE_ID = "instance_id";
	private static final String ADVERTISER_ID = "advertiser_id";
	// Null until GetAdvertiserIdTask finishes, then empty if the lookup threw.
	// gAdvertiserIdRequested tells "not yet asked" apart from "asked but empty".
	private static String gAdvertiserId;
	private static Boolean gAdvertiserIdRequested = false;

	// Set in onCreate. trackEvent skips Firebase logging while it is null, and
	// firebaseRemoteConfigFetch uses it to log fetch failures.
	private static FirebaseAnalytics mFirebaseAnalytics;

	// Stays null until the first successful token query. firebaseQueryInstanceId only queries
	// while it is null, so a token is fetched at most once per process.
	private static String mFirebaseToken;

	// Null until firebaseInitRemoteConfig runs. firebaseRemoteConfigFetch and
	// firebaseGetRemoteConfigString dereference it, so that init call must come first.
	private static FirebaseRemoteConfig gFirebaseRemoteConfig;

	private static String gDataFileName = "";


	// Absolute path form of gInternalFiles. Both are filled in onCreate and read by static
	// getters, so they hold values only after the activity has been created.
	protected static String gInternalFilesDir;
	protected static File gInternalFiles;

	// One MemoryInfo object that refreshMemoryInfo refills in place, so the memory getters read
	// the latest snapshot without allocating.
	private static ActivityManager.MemoryInfo gMemoryInfo;

	// The message code that the onCreate handler matches to call prepareGame.
	protected static final int MESSAGE_PrepareGame = 3001;

	// Push payloads held until native code is ready. handlePushMessages forwards them once
	// mNdkGameInitialized is true, then drops the map.
	private Map<String,String> mPushMessages = null;
	// Set by ndkGameInitialized. Until then push messages stay buffered.
	private boolean mNdkGameInitialized = false;

	// Target of queueEvent for every call back into native code that must run on the GL thread.
	// Methods that use it fail until setGLView has been called.
	private GHGLSurfaceView mGLView = null;

	// Passed to nativeOnCreate so native code can read the APK assets.
	private static AssetManager assetManager;

	private static DownloadManager mDownloadManager;
	private static long mDownloadManagerTaskId;
	// Ids of downloads still running. It is static, so onCreate clears it to drop ids left over
	// from an earlier instance of the activity.
	private static ArrayList<Long> mDownloadManagerQueue = new ArrayList<Long>();

	// Drops finished downloads from the pending queue.
	BroadcastReceiver onDownloadManagerComplete = new BroadcastReceiver() {
		// Runs on the main thread when the system broadcasts that a download has finished.
		@Override
		public void onReceive(Context context, Intent intent) {
			// Falls back to -1 when the broadcast has no id, which removes nothing unless -1 was
			// queued.
			long taskId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			Log.e(TAG, "Download completed for Task Id: " + taskId);
			// Boxing with Long.valueOf selects remove(Object), so the id is matched by value and
			// not taken as a list index.
			mDownloadManagerQueue.remove(Long.valueOf(taskId));
		}
	};

	// Parameters collected by the trackEvent_add* methods for the next trackEvent call, which
	// sends them and then resets this to null.
	private Bundle mEventBundle = null;
	private ClipboardManager mClipboardManager;

	// ADMOB
	private static boolean gRewardedVideoAdIsLoaded = false;
	private static RewardedVideoAd gRewardedVideoAd;
	// One interstitial per ad unit id, with its loaded flag kept in the parallel table below.
	// Hashtable is synchronized, so native threads can read while the UI thread writes.
	private static Hashtable<String, InterstitialAd> gInterstitialAds = new Hashtable<String, InterstitialAd>();
	private static Hashtable<String, Boolean> gInterstitialAdsIsLoaded = new Hashtable<String, Boolean>();
	private static String ADMOB_APP_ID = "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX";
	// Unit used when ADMOB_UNIT_ID is null or empty. loadRewardedVideoAd replaces it in debuggable
	// builds.
	private static String ADMOB_DEFAULT_UNIT_ID = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	// Preferred rewarded unit. It is read both when loading and when the reward reaches native
	// code.
	private String ADMOB_UNIT_ID;
	// Maximum number of automatic reloads after failures. mRetries counts them and a successful
	// load sets it back to zero. For example, three failures in a row each schedule a reload, and
	// the fourth failure stops the chain.
	private static final int ADREWARD_RETRY_TIMES = 3;
	public int mRetries = 0;

	// Returns the handler built in onCreate, or null before then.
	protected Handler sharedHandler() {
		return mHandler;
	}

	protected void setGLView(GHGLSurfaceView view) {
		mGLView = view;
	}
	protected GHGLSurfaceView getGLView() {
		return mGLView;
	}

	public static String getAdvertiserId() {
		return gAdvertiserId;
	}
	public static boolean isAdvertiserIdRequested() {
		return gAdvertiserIdRequested;
	}

	// Returns an empty string when the activity is gone. Otherwise it returns the per-device value
	// from the secure settings.
	public static String getAndroidSecureId() {
		GHActivity a = gMainActivity.get();
		if(a == null) {
			return "";
		}
		return Settings.Secure.getString(a.getContentResolver(), Settings.Secure.ANDROID_ID);
	}


	// Returns an empty string when either the activity or the AppsFlyer instance is missing.
	public static String getAppsFlyerUserId() {
		GHActivity a = gMainActivity.get();
		if(a == null || AppsFlyerLib.getInstance() == null) {
			return "";
		}
		return AppsFlyerLib.getInstance().getAppsFlyerUID(a);
	}

	public static String getInstanceId() {
		return gInstanceId;
	}

	// Creates the instance id only the first time, when the stored value is empty. The advertiser
	// id passed in is saved alongside it in that same first write, and later calls leave the
	// stored advertiser id unchanged. commit writes synchronously on the caller's thread, which is
	// the UI thread when called from onPostExecute.
	public void updateUserId(String aaid) {
		SharedPreferences prefs = this.getSharedPreferences(GHActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		String instanceId = prefs.getString(INSTANCE_ID, "");
		if(instanceId.isEmpty()) {
			Log.i(TAG, "Registration not found, generating instance Id");
			instanceId = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(INSTANCE_ID, instanceId);
			editor.putString(ADVERTISER_ID, aaid);
			gInstanceId = instanceId;
			editor.commit();
		} else {
			gInstanceId = instanceId;
		}
	}
	
	// Only writes a warning to the log. No event is sent anywhere.
	public static void logSignificantEvent(String event) {
		Log.w(TAG, "Apptentive app event: " + event);
	}

	//======================================================================================================= CALLBACK HANDLING

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order of steps below matters. gMainActivity must be set before firebaseInit, which
		// dereferences it, and before any SDK listener can fire and use it.
		super.onCreate(savedInstanceState);
	    
	    // Paired with FMOD.close in onDestroy.
	    FMOD.init(this);

	    // Setup download manager
	    mDownloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
	    // Unregistered in onDestroy. Registering again without that would leak the receiver.
	    this.registerReceiver(onDownloadManagerComplete, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	    mDownloadManagerQueue.clear();

        FirebaseApp.initializeApp(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		// Advertiser Id
		new GetAdvertiserIdTask().execute();

        //ADMOB config.
        MobileAds.initialize(this, ADMOB_APP_ID);

		// A single shared rewarded ad instance, loaded by loadRewardedVideoAd and shown by
		// showRewardedVideo.
		gRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this);
		gRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
			@Override
			public void onRewardedVideoAdLoaded() {
				Log.i(TAG, "onRewardedVideoAdLoaded");
				gRewardedVideoAdIsLoaded = true;
				// A successful load resets the retry budget, so each later failure chain gets
				// three more attempts.
				mRetries = 0;
			}

			@Override
			public void onRewardedVideoAdOpened() {
				Log.i(TAG, "onRewardedVideoAdOpened");
			}

			@Override
			public void onRewardedVideoStarted() {
				Log.i(TAG, "onRewardedVideoStarted");
			}

			@Override
			public void onRewardedVideoAdClosed() {
				// Cleared before native code is told about the close, so a readiness check made in
				// response sees that no ad is loaded.
				gRewardedVideoAdIsLoaded = false;
				gMainActivity.get().getGLView().queueEvent(new Runnable() {
					@Override
					public void run() {
						nativeRewardBasedVideoAdDidClose();
					}
				});
			}

			@Override
			public void onRewarded(final RewardItem rewardItem) {
				gMainActivity.get().getGLView().queueEvent(new Runnable() {
					@Override
					public void run() {
						// ADMOB_UNIT_ID is read when the reward arrives, so native code gets the
						// configured unit. It is null when the default unit was used.
						nativeDidRewardUserWithReward(rewardItem.getType(), rewardItem.getAmount(), ADMOB_UNIT_ID);
					}
				});
			}

			@Override
			public void onRewardedVideoAdLeftApplication() {
			}

			@Override
			public void onRewardedVideoAdFailedToLoad(int errorCode) {
				Log.e(TAG, "Unable to load rewarded ad with code: " + errorCode );
				// Each failure schedules a reload after 2000 ms until mRetries reaches
				// ADREWARD_RETRY_TIMES.
				if(mRetries < ADREWARD_RETRY_TIMES) {
					++mRetries;
					loadAdRewardDelayed();
				}
			}

			@Override
			public void onRewardedVideoCompleted() {
			}
		});

        // Must come before firebaseInit below and before any listener callback, since both
        // dereference gMainActivity.
        gMainActivity = new WeakReference<GHActivity>(this);
        mClipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

        firebaseInit();

        // Makes the hardware volume keys adjust the music stream that game audio plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		Log.d(TAG, "Creating IAB helper.");
		// Debug logging is turned on just below. Every purchase and onActivityResult call goes
		// through this helper.
		mIabHelper = new IabHelper(this, mBase64EncodedPublicKey);

		// enable debug logging (for a production application, you should set this to false).
		mIabHelper.enableDebugLogging(true);


		// Cached statically so getAvailableStorageSpace and getInternalFilesDir work without an
		// activity reference.
		gInternalFiles = getFilesDir();
		gInternalFilesDir = gInternalFiles.getAbsolutePath();


		assetManager = getAssets();
		// Native code gets the asset manager before the GL view or handler exist, so it must not
		// depend on them here.
		nativeOnCreate(assetManager);
		
		gMemoryInfo = new ActivityManager.MemoryInfo();
		ActivityManager rs = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Takes the first memory snapshot. Later reads refill the same object through
		// refreshMemoryInfo.
		rs.getMemoryInfo(gMemoryInfo);


		// Determine the screen width and height
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);


		// Setup handler for dispatching runnables synchronously to the bgThread.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// If we receive a prepareGame message, then we have
				// finished initialization and can prepare rendering.
				if (msg.what == MESSAGE_PrepareGame) {
					prepareGame();
				}
			}
		};
	}


    @Override
	protected void onDestroy() {
        // Shuts FMOD down and unregisters the download receiver before the superclass tears down
        // the activity.
        FMOD.close();
        unregisterReceiver(onDownloadManagerComplete);
        super.onDestroy();
    }

	protected IabHelper getIabHelper() {
		return mIabHelper;
	}


	protected void setDownloadingDone(boolean downloadingDone) {
		mDownloadingDone = downloadingDone;
	}
	
	protected boolean isDownloadingDone() {
		return mDownloadingDone;
	}

	
	// Returns false when the activity is gone or there is no active network. Only the type of the
	// active network is checked, so a connected but unused Wi-Fi link counts as false.
	public static boolean isOnWifiConnection() {
		GHActivity a = gMainActivity.get();
		if(a != null) {
			ConnectivityManager connManager = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeWifi = connManager.getActiveNetworkInfo();

			return (activeWifi != null) && (activeWifi.getType() == ConnectivityManager.TYPE_WIFI);
		}
		return false;
	}

	// Returns the absolute path of the app's internal files directory.
	public static String getInternalFilesDir() {
		return gInternalFilesDir;
	}


	private Handler mHandler;
    private static WeakReference<GHActivity> gMainActivity;


    // Returns "en" when the activity is gone. Otherwise it uses the language code from the string
    // resources, which follows the device locale.
    private static String getSystemLanguage() {
    	Context a = gMainActivity.get();
    	if(a == null) {
    		return "en";
    	}
    	return a.getString(R.string.language_code);
    }

	// moveTaskToBack(true) moves the whole task to the background whether or not this activity is
	// at its root. It has to run on the UI thread.
	private static void sendAppToBackground() {
        final GHActivity ctx = gMainActivity.get();
        if (ctx != null) {
            ctx.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ctx.moveTaskToBack(true);
                }
            });
        }
    }

    // Static, so the value set through setDataFileName outlives a single activity instance.
    protected static String getDataFileName() {
		return gDataFileName;
	}

	public void setDataFileName(String dataFileName) {
		gDataFileName = dataFileName;
	}



	//======================================================================================================= FACEBOOK

	/**
	 * Initializes the Facebook SDK.
	 */
	/////////////////////////////////////////
	/// FACEBOOK UTILITY FUNCTIONS
	/////////////////////////////////////////
	public void initFacebookSDK() {
		// The null check makes this idempotent: the SDK and both callback registrations happen
		// once, and every Facebook helper calls this first.
		if(mFacebookCallbackManager == null) {
			FacebookSdk.sdkInitialize(this.getApplicationContext());
			mFacebookCallbackManager = CallbackManager.Factory.create();
			LoginManager.getInstance().registerCallback(mFacebookCallbackManager,
					new FacebookCallback<LoginResult>() {
						@Override
						public void onSuccess(LoginResult loginResult) {
							Log.d(TAG, "Facebook login result: " + (loginResult == null ? "null" : loginResult.toString()));
							// After login, asks the Graph API for the user's profile fields. The
							// request runs alongside PostFacebookLoginHandler below, so native
							// code can get the profile data and the avatar in either order.
							GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
								@Override
								public void onCompleted(JSONObject user, GraphResponse response) {
									if (user == null) {
										return;
									}
									// optString with a null fallback makes any field the user did
									// not grant, such as email, arrive in native code as null.
									final String email = user.optString("email", null);
									final String name = user.optString("name", null);
									final String first_name = user.optString("first_name", null);
									final String last_name = user.optString("last_name", null);
									final String fid = user.optString("id", null);
									// Moves the collected fields onto the GL thread, adding the
									// current access token.
									gMainActivity.get().getGLView().queueEvent(new Runnable() {
														 @Override
														 public void run() {
															 nativeOnFacebookDataCollected(fid, name, first_name, last_name, email, getFacebookAccessToken());
														 }
													 }
									);
								}
							});

							Bundle parameters = new Bundle();
							// Without this fields list the Graph request would not return
							// first_name, last_name or email.
							parameters.putString("fields", "id,name,first_name,last_name,email");
							request.setParameters( parameters );
							request.executeAsync();


							// Starts polling for the Facebook Profile. A success report to native
							// code waits until the SDK has filled it in.
							new PostFacebookLoginHandler(0, false, false).run();
						}

						@Override
						public void onCancel() {
							Log.d(TAG, "Facebook login cancelled.");
							// The cancelled flag makes the handler report failure right away if no
							// profile exists, instead of polling.
							new PostFacebookLoginHandler(0, true, false).run();
						}

						@Override
						public void onError(FacebookException exception) {
							Log.d(TAG, "Facebook login error: " + (exception == null ? "null" : exception.toString()));
							new PostFacebookLoginHandler(0, false, true).run();
						}
					});

			// Registered on the shared callback manager. Its result callbacks do nothing.
			mRequestDialog = new GameRequestDialog(this);
			mRequestDialog.registerCallback(mFacebookCallbackManager,
					new FacebookCallback<GameRequestDialog.Result>() {
						public void onSuccess(GameRequestDialog.Result result) {
						}

						public void onCancel() {
						}

						public void onError(FacebookException error) {
						}
					});
		}
	}


	// Skips the login screen when a profile is already cached and goes straight to the post-login
	// path.
	public static void facebookLogin() {

		GHActivity a = gMainActivity.get();

		a.initFacebookSDK();

		if (Profile.getCurrentProfile() != null) {
			new PostFacebookLoginHandler(0, false, false).run();
		} else {
			// The email and public_profile permissions are what allow the Graph request in the
			// login callback to return those fields.
			List<String> permissions = Arrays.asList("user_friends", "email", "public_profile");
			LoginManager.getInstance().logInWithReadPermissions(a, permissions);
		}
	}

	public static void facebookLogout() {
		gMainActivity.get().initFacebookSDK();
		LoginManager.getInstance().logOut();
	}

	// Throws if there is no current token. Callers can check hasValidFacebookAccessToken first.
	public static String getFacebookAccessToken() {
		gMainActivity.get().initFacebookSDK();
    	Log.v(TAG, "getFacebookAccessToken");

		return AccessToken.getCurrentAccessToken().getToken();
	}

	// Counts an expired token as missing, so a true result means the token can be used now.
	public static boolean hasValidFacebookAccessToken() {
		gMainActivity.get().initFacebookSDK();
    	Log.v(TAG, "hasFacebookAccessToken called");

		return (AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired());
	}

	// Downloads the Facebook profile picture and reports its local path to native code.
	public static void collectFacebookUserData() {
		// Downloads the large profile picture on an AsyncTask worker thread, saves it as PNG in
		// the app's data directory and reports the file path to native code. An empty path means
		// the download or save failed.
		if (Profile.getCurrentProfile() != null) {
			class RetrieveAvatarTask extends AsyncTask<Void, Void, Void> {
				private String mLocalAvatarFileName;
				@Override
				protected Void doInBackground(Void... unused) {
					FileOutputStream localAvatarFileStream = null;
					try {
						// The directory comes from getGHPackageName, so setPackageName must have
						// run before this.
						mLocalAvatarFileName = "/data/data/" + getGHPackageName() + "/facebook_avatar.png";
						Profile facebookProfile = Profile.getCurrentProfile();
						if (facebookProfile == null) {
							return null;
						}

						URL avatarUrl = new URL("https://graph.facebook.com/" + facebookProfile.getId() + "/picture?type=large");					
						
						URLConnection avatarConnection = avatarUrl.openConnection();
						InputStream avatarInputStream = avatarConnection.getInputStream();
						Bitmap avatar = BitmapFactory.decodeStream(avatarInputStream);
						avatarInputStream.close();
			
						localAvatarFileStream = new FileOutputStream(mLocalAvatarFileName);
						// PNG is lossless, so the quality argument has no effect.
						avatar.compress(Bitmap.CompressFormat.PNG, 100, localAvatarFileStream);
						
					} catch (Exception exception) {
						Log.e(TAG, exception.toString());
						// An empty name tells native code that no avatar file was written.
						mLocalAvatarFileName = "";
					} finally {
						if (localAvatarFileStream != null) {
							try {
								localAvatarFileStream.close();
							} catch (IOException e) {
								mLocalAvatarFileName = "";
							}
						}
						// Placed in finally so native code gets a callback on every exit path. The
						// callback is sent through the UI thread, not queueEvent.
						gMainActivity.get().runOnUiThread( new Runnable() {
							@Override public void run() { nativeOnFacebookAvatarDownloaded(mLocalAvatarFileName); } });
					}
					
					return null;
				}
			}
			
			new RetrieveAvatarTask().execute();
		}
	}

	// Waits for the Facebook SDK to publish the current Profile after login, then starts the
	// avatar download. numTries counts the polls done so far, and the cancelled and error flags
	// turn a missing profile into an immediate failure.
	private static class PostFacebookLoginHandler implements Runnable {
		private int numTries;
		boolean cancelled;
		boolean error;

		public PostFacebookLoginHandler(int numTries_, boolean cancelled_, boolean error_) {
			numTries = numTries_;
			cancelled = cancelled_;
			error = error_;
		}

		@Override
		public void run() {
			// The profile check runs on the GL thread. A retry goes through postDelayed on the
			// view, and that runs again on the UI thread and queues the next check.
			gMainActivity.get().getGLView().queueEvent(new Runnable() {
				@Override
				public void run() {
					if (Profile.getCurrentProfile() == null) {
						Log.w(TAG, "Facebook profile is still null... (try #" + numTries + ")");
						if (cancelled || error) {
							nativeOnFacebookLoginFailed(cancelled);
						} else {
							// Retry every 100ms, giving up after about 10 seconds.
							if (numTries * 100 > 10000) {
								nativeOnFacebookLoginFailed(false);
							} else {
								gMainActivity.get().getGLView().postDelayed(new PostFacebookLoginHandler(numTries + 1, cancelled, error), 100);
							}
						}
						return;
					}

					// Native code only gets the avatar path here. The profile fields come from the
					// Graph request in the login callback.
					collectFacebookUserData();
				}
			});
		}
	}


	// Shows the ids in an editable text field so they can be selected. The copy button puts a
	// shorter text on the clipboard that leaves out the Firebase id.
	public static void displayDeviceIds(final String finalOldGlobalId, final String finalNewGlobalId, final String finalInstallId, final String finalPlayerId, final String finalFirebaseId) {
		if(gMainActivity.get() == null) {
			return;
		}
		gMainActivity.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Builds the dialog on the UI thread because it creates views.
				AlertDialog.Builder builder = new AlertDialog.Builder(gMainActivity.get());
				builder.setTitle("Player details");
				EditText input = new EditText(gMainActivity.get());
				String info = new String("Global Id: " + finalNewGlobalId + "\nInstall Id: " + finalInstallId + "\nPlayer Id: " + finalPlayerId + "\nFirebase Id: " + finalFirebaseId);
				info += "\nOLD Global Id: " + finalOldGlobalId + "\nNEW ";
				input.setText(info);
				builder.setView(input);

				builder.setPositiveButton("Copy to clipboard", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String text = "GlobalId: " + finalNewGlobalId + "\n InstallId: " + finalInstallId + "\n PlayerId: " + finalPlayerId;
						text += "\nOLD Global Id: " + finalOldGlobalId + "\nNEW ";
						setTextOnClipboard(text);
					}
				});
				builder.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Android dismisses an AlertDialog on any button press, so buttons with
						// empty handlers also close the dialog.
						dialog.dismiss();
					}
				});

				builder.setNeutralButton("Ads", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});

				builder.show();
			}
		});
	}

	// Returns false on any failure, including a missing activity, which surfaces here as a caught
	// exception.
	public static boolean setTextOnClipboard(String content) {
		Log.d(TAG, "setTextOnClipboard: " + content);
		try {
			ClipData clip = ClipData.newPlainText("snippet", content);
			gMainActivity.get().mClipboardManager.setPrimaryClip(clip);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	
	// Opens a chooser for mailto handlers with the subject and body filled in. It returns false if
	// the activity is gone or startActivity throws.
	public static boolean composeEmail(String email, String subject, String body) {
		Log.d(TAG, "composeEmail: " + email + " : " + subject + " : " + body);
		Context c = gMainActivity.get();
	    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", email, null));
	    i.putExtra(Intent.EXTRA_SUBJECT, subject);
	    i.putExtra(Intent.EXTRA_TEXT, body);
	    
	    try {
	    	c.startActivity(Intent.createChooser(i, "Send email..."));
	    	return true;
	    } catch (Exception e) {
	    	return false;
	    }
	}


	// Picks the unit on the UI thread. ADMOB_UNIT_ID is used when set; otherwise the default unit
	// is used, which this method first switches to a fixed unit in debuggable builds. Clearing the
	// loaded flag first keeps readiness checks false until the listener reports a new load.
	public static void loadRewardedVideoAd() {
		gMainActivity.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				gRewardedVideoAdIsLoaded = false;
				if((gMainActivity.get().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
					ADMOB_DEFAULT_UNIT_ID = "ca-app-pub-3940256099942544/5224354917";
				}
				if(gMainActivity.get().ADMOB_UNIT_ID == null || gMainActivity.get().ADMOB_UNIT_ID.isEmpty()) {
					Log.i(TAG, "ADMOB Loading Default Unit ID: " + ADMOB_DEFAULT_UNIT_ID);
					gRewardedVideoAd.loadAd(ADMOB_DEFAULT_UNIT_ID, new AdRequest.Builder().build());
				} else {
					Log.i(TAG, "ADMOB Loading Remote Config Unit ID: " + gMainActivity.get().ADMOB_UNIT_ID);
					gRewardedVideoAd.loadAd(gMainActivity.get().ADMOB_UNIT_ID, new AdRequest.Builder().build());
				}
			}
		});
	}

	// Waits 2000 ms on a Timer thread and then calls loadRewardedVideoAd, which moves the load
	// onto the UI thread itself. Cancelling the timer inside its task ends the Timer's thread
	// after the single run.
	private void loadAdRewardDelayed() {
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				timer.cancel();
				loadRewardedVideoAd();
			}
		}, 2000);
	}
	public static boolean isIncentivizedAdReady() {
		return gRewardedVideoAdIsLoaded;
	}

	// Does nothing when no ad is loaded. In that case no close or reward callback reaches native
	// code, so callers should check isIncentivizedAdReady first.
	public static void showRewardedVideo() {
		if(isIncentivizedAdReady()) {
			gMainActivity.get().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					gRewardedVideoAd.show();
				}
			});
		}
	}


	// Reuses the InterstitialAd cached for this unit id, or creates and registers one whose
	// listener keeps the loaded flag up to date. Closing removes both table entries, so the next
	// call for the unit builds a new ad object.
	public static void loadInterstitialAd(final String adUnitId) {
		gMainActivity.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "ADMOB Loading Remote Config Unit ID: " + adUnitId);
				InterstitialAd interstitialAd = gInterstitialAds.get(adUnitId);
				if(interstitialAd == null) {
					gInterstitialAdsIsLoaded.put(adUnitId, new Boolean(false));
					interstitialAd = new InterstitialAd(gMainActivity.get());
					interstitialAd.setAdUnitId(adUnitId);
					interstitialAd.setAdListener(new AdListener() {
						@Override
						public void onAdLoaded() {
							// Only this callback sets the flag to true. Until then
							// isInterstitialAdReady returns false for the unit.
							gInterstitialAdsIsLoaded.put(adUnitId, new Boolean(true));
						}

						public void onAdFailedToLoad() {
						}

						@Override
						public void onAdClosed() {
							// Clean up
							gInterstitialAds.remove(adUnitId);
							gInterstitialAdsIsLoaded.remove(adUnitId);
							gMainActivity.get().getGLView().queueEvent(new Runnable() {
								@Override
								public void run() {
									nativeInterstitialAdDidClose(adUnitId);
								}
							});
						}
					});
					gInterstitialAds.put(adUnitId, interstitialAd);
				}
				interstitialAd.loadAd(new AdRequest.Builder().build());
			}
		});
	}
	// Needs both a true flag and a cached ad. A missing flag counts as not ready.
	public static boolean isInterstitialAdReady(final String adUnitId) {
		Boolean r = gInterstitialAdsIsLoaded.get(adUnitId);
		return (r != null && r && gInterstitialAds.get(adUnitId) != null);
	}
	// If nothing is loaded, native code is told the ad closed at once, so a flow waiting on the
	// close goes on. That immediate notification runs on the UI thread, not through queueEvent.
	public static void showInterstitialAd(final String adUnitId) {
		gMainActivity.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				InterstitialAd interstitialAd = gInterstitialAds.get(adUnitId);
				if(interstitialAd != null && interstitialAd.isLoaded()) {
					interstitialAd.show();
				} else {
					nativeInterstitialAdDidClose(adUnitId);
				}
			}
		});
	}

	// Maps the pressed button to a result for the native callback: positive gives 0, negative 1,
	// neutral 2, and anything else 0. callbackPtr is passed back unchanged so native code can find
	// its pending request.
	public static void showMessageBoxDelegate(final long callbackPtr, final String title, final String message,
											  final String text1, final String text2, final String text3) {
		DialogInterface.OnClickListener o = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, final int which) {
				gMainActivity.get().getGLView().queueEvent(new Runnable() {
					@Override
					public void run() {
						switch(which){
							case AlertDialog.BUTTON_POSITIVE:{
								nativeOnMessageBoxResult(callbackPtr, 0);
								break;
							}
							case AlertDialog.BUTTON_NEGATIVE:{
								nativeOnMessageBoxResult(callbackPtr, 1);
								break;
							}
							case AlertDialog.BUTTON_NEUTRAL:{
								nativeOnMessageBoxResult(callbackPtr, 2);
								break;
							}
							default:{
								nativeOnMessageBoxResult(callbackPtr, 0);
								break;
							}
						}
					}
				});
			}
		};

		final AlertDialog.Builder builder = new AlertDialog.Builder(gMainActivity.get());
		// "OK" is the default positive button. A non-empty text1 replaces it, and empty text2 or
		// text3 leave those buttons out.
		builder.setPositiveButton("OK", o);
		builder.setTitle(title);
		builder.setMessage(message);
		if(text1 != null && !text1.isEmpty()) {
			builder.setPositiveButton(text1, o);
		}
		if(text2 != null && !text2.isEmpty()) {
			builder.setNegativeButton(text2, o);
		}
		if(text3 != null && !text3.isEmpty()) {
			builder.setNeutralButton(text3, o);
		}

		gMainActivity.get().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Only show runs on the UI thread. The builder itself is set up on the calling
				// thread.
				builder.show();
			}
		});
	}

	// Free bytes on the partition that holds the app's files directory. It needs onCreate to have
	// set gInternalFiles.
	public static long getAvailableStorageSpace() {
		return gInternalFiles.getFreeSpace();
	}

	// Refills the shared snapshot in place. It does nothing before onCreate has created it.
	private static void refreshMemoryInfo() {
		if(gMemoryInfo != null) {
			((ActivityManager) gMainActivity.get().getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(gMemoryInfo);
		}
	}

	public static long getAvailableMemory() {
		refreshMemoryInfo();
		return gMemoryInfo != null ? gMemoryInfo.availMem : 0L;
	}

	// Reads the last snapshot without refreshing it. The threshold is the system's low-memory
	// limit and does not change the way availMem does.
	public static long getMemoryThreshold() {
		return gMemoryInfo != null ? gMemoryInfo.threshold : 0L;
	}

	public static boolean isLowOnMemory() {
		refreshMemoryInfo();
		return (gMemoryInfo != null && gMemoryInfo.lowMemory);
	}

	// Joins three build fields with '|', for example "device|model|product".
	public static String getDeviceModel() {
		return Build.DEVICE + "|" + Build.MODEL + "|" + Build.PRODUCT;
	}

	public static String getOsVersion() {
		return Build.VERSION.RELEASE + " (Kernel: " + System.getProperty("os.version") + ")";
	}

	public static int getBuildVersionSDK() {
		return Build.VERSION.SDK_INT;
	}

	// Opens the link with whatever activity handles ACTION_VIEW for its scheme. Nothing happens
	// when the activity is gone.
	public static void showBrowser(String link){

		Intent browse = new Intent( Intent.ACTION_VIEW , Uri.parse( link ) );
    	Context c = gMainActivity.get();
        
    	if(c!=null){
        	c.startActivity(browse);
        }
	}
	
	// Uses the file named after this class, the same one that holds the instance id, not the
	// per-user file.
	private static void setPreferenceString(String key, String value)
	{
        Context c = gMainActivity.get();
        if(c != null) {
            SharedPreferences sharedPrefs = c.getSharedPreferences(GHActivity.class.getSimpleName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putString(key, value);
            editor.commit();
        }
	}
	
	// Returns null both when the key is missing and when the activity is gone.
	private static String getPreferenceString(String key)
	{
        Context c = gMainActivity.get();
        if(c != null) {
            SharedPreferences sharedPrefs = c.getSharedPreferences(GHActivity.class.getSimpleName(), Context.MODE_PRIVATE);
            return sharedPrefs.getString(key, null);
        }
		return null;
	}

	// Opens the store listing through the market scheme for this package and shows a toast when no
	// app can handle it.
	public static void showRatingDialog()
	{
		Context c = gMainActivity.get();
		if (c != null)
		{
			Uri uri = Uri.parse("market://details?id=" + c.getPackageName());
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			try {
				c.startActivity(goToMarket);
			} catch (ActivityNotFoundException e) {
				Toast.makeText(c, "Sorry, Not able to open!", Toast.LENGTH_SHORT).show();
			}
		}
	}

	// The spinner is enabled and shown, and brought to the front so that other views do not cover
	// it. It is hidden as INVISIBLE, which keeps its layout space.
	public static void showLoadingSpinner(final boolean on){
		GHActivity a = gMainActivity.get();
		if(a != null && a.mLoadingSpinner != null) {
			a.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					gMainActivity.get().mLoadingSpinner.setEnabled(on);
					if (on) {
						gMainActivity.get().mLoadingSpinner.setVisibility(View.VISIBLE);
						gMainActivity.get().mLoadingSpinner.bringToFront();
					} else {
						gMainActivity.get().mLoadingSpinner.setVisibility(View.INVISIBLE);
					}
				}
			});
		}
	}
	
	// On API 26 and later, creates notification channel "1", which the system needs before
	// notifications can be posted there. It then subscribes to the "hm4" topic and, once that
	// succeeds, fetches the messaging token. It dereferences gMainActivity, so onCreate has to set
	// that first.
	public static void firebaseInit() {
		Log.i(TAG, "firebaseInit");

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			NotificationManager notificationManager = gMainActivity.get().getSystemService(NotificationManager.class);
			NotificationChannel channel = new NotificationChannel(
					"1",
					"Heart's Medicine Doctor's Oath",
					NotificationManager.IMPORTANCE_DEFAULT);
			notificationManager.createNotificationChannel(channel);
		}

		FirebaseMessaging.getInstance().subscribeToTopic("hm4").addOnCompleteListener(new OnCompleteListener<Void>() {
			@Override
			public void onComplete(@NonNull Task<Void> task) {
				String msg = "Subscription status: ";
				if (!task.isSuccessful()) {
					msg += "Unable to subscribe";
				} else {
					firebaseQueryInstanceId();
					msg += "Subscribed for push notifications";
				}
				Log.i(TAG, msg);
			}
		});
	}

	public static void firebaseInitRemoteConfig() {
		gFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
		// Debuggable builds turn on developer mode, and firebaseRemoteConfigFetch reads that to
		// skip its cache.
		final boolean developerMode = (gMainActivity.get().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		gFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
		FirebaseRemoteConfigSettings firebaseRemoteConfigSettings = new FirebaseRemoteConfigSettings.Builder()
				.setDeveloperModeEnabled(developerMode)
				.setMinimumFetchIntervalInSeconds(3600)
				.build();
		gFirebaseRemoteConfig.setConfigSettings(firebaseRemoteConfigSettings);
		firebaseRemoteConfigFetch();
	}

	// Fetches with a 60-second cache, or 0 seconds in developer mode, and activates new values on
	// success. Native code gets nativeOnFirebaseFetchDone whether or not the fetch worked, so it
	// must not assume new values. A failure is also logged to Analytics.
	public static void firebaseRemoteConfigFetch() {

		long cacheExpiration = 60;
		if (gFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
			cacheExpiration = 0;
		}

		gFirebaseRemoteConfig.fetch(cacheExpiration).addOnCompleteListener(gMainActivity.get(), new OnCompleteListener<Void>() {
			@Override
			public void onComplete(@NonNull Task<Void> task) {
				if (task.isSuccessful()) {
					gFirebaseRemoteConfig.activateFetched();
				} else {
					Bundle bundle = new Bundle();
					bundle.putString("error", "Unable to get firebase remote config");
					mFirebaseAnalytics.logEvent("remote_fetch_error", bundle);
				}
				gMainActivity.get().getGLView().queueEvent(new Runnable() {
					@Override
					public void run() {
						nativeOnFirebaseFetchDone();
					}
				});
			}
		});
	}

	// The token query is started from the UI thread. Its result is only logged and stored for
	// firebaseGetTokenId.
	private static void firebaseQueryInstanceId() {
		Log.i(TAG, "firebaseQueryInstanceId");
		if (mFirebaseToken == null) {
			gMainActivity.get().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					FirebaseInstanceId.getInstance().getInstanceId()
							.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
								@Override
								public void onComplete(@NonNull Task<InstanceIdResult> task) {
									if (!task.isSuccessful()) {
										Log.w(TAG, "getInstanceId failed", task.getException());
										return;
									}

									// Get new Instance ID token
									mFirebaseToken = task.getResult().getToken();


									// Log
									Log.i(TAG, "Firebase FCM token: " + mFirebaseToken);
								}
							});
				}
			});
		}
	}

	// Null until the token query started from firebaseInit has finished.
	public static String firebaseGetTokenId() {
		return mFirebaseToken;
	}

	// firebaseInitRemoteConfig must have run, since it creates gFirebaseRemoteConfig.
	public static String firebaseGetRemoteConfigString(String field) {
		String result = gFirebaseRemoteConfig.getString(field);
		Log.i(TAG, "Firebase STRING RemoteConfig: " + field + " with value: " + result);
		return  result;
	}

	// ============================ EVENT TRACKING ======================================

	public static void trackEvent_addString(String key, String value) {
		GHActivity a = gMainActivity.get();
		if(a != null) {
			if(a.mEventBundle == null) {
				a.mEventBundle = new Bundle();
			}
			a.mEventBundle.putString(key, value);
		}
	}
	public static void trackEvent_addNumber(String key, double value) {
		GHActivity a = gMainActivity.get();
		if(a != null) {
			if(a.mEventBundle == null) {
				a.mEventBundle = new Bundle();
			}
			// Whole numbers are stored as long and others as double. For example, 3.0 gives a
			// fraction of 0 and is stored as long 3, while 2.5 gives 0.5 and stays a double. For
			// -2.5 the floor is -3, so the fraction is also 0.5.
			double dval = value - Math.floor(value);
			if(dval == 0.0) {
				a.mEventBundle.putLong(key, (long) value);
			} else {
				a.mEventBundle.putDouble(key, value);
			}
		}
	}
	public static void trackEvent_addBool(String key, boolean value) {
		GHActivity a = gMainActivity.get();
		if(a != null) {
			if(a.mEventBundle == null) {
				a.mEventBundle = new Bundle();
			}
			a.mEventBundle.putBoolean(key, value);
		}
	}

	// Sets the AppsFlyer customer user id, but only while the activity exists.
	public static void trackCustomerUserId(String customerId) {
		final GHActivity a = gMainActivity.get();
		if (a  != null) {
			AppsFlyerLib.getInstance().setCustomerUserId(customerId);
		}
	}

	// user picks the destination: "appsflyer", "firebase" or "all". AppsFlyer gets every bundle
	// value turned into a string, and Firebase gets the bundle as it is. The bundle is cleared
	// afterwards whichever destination was chosen, so each event starts with no parameters.
	public static void trackEvent(String name, String user) {
		GHActivity a = gMainActivity.get();
		if(a != null) {
			if(user.equals("appsflyer") || user.equals("all")) {
				Map<String, Object> eventParams = new HashMap<String, Object>();
				if (a.mEventBundle != null) {
					for (String key : a.mEventBundle.keySet()) {
						eventParams.put(key, a.mEventBundle.get(key).toString());
					}
				}
				AppsFlyerLib.getInstance().trackEvent(gMainActivity.get(), name, eventParams);
			}
			if(mFirebaseAnalytics != null) {
				if(user.equals("firebase") || user.equals("all")) {
					mFirebaseAnalytics.logEvent(name, a.mEventBundle);
				}
			}
			a.mEventBundle = null;
		}
	}

    // Every key event goes to native code. super is not called, so the activity's default key
    // handling does not run, and only the native result decides whether the event counts as
    // consumed.
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        return nativeDispatchKeyEvent(event.getAction(), event.getKeyCode());
    }

	// Called with the renderer's GL context. Posting through mHandler moves prepareGame onto the
	// UI thread where the handler was created.
	protected void rendererInitialized(GL10 gl) {
		// Next, we need to prepare the game for rendering.
		mHandler.sendMessage(Message.obtain(mHandler, MESSAGE_PrepareGame));
	}

	// Registers a listener for AppsFlyer purchase validation, which validateAndTrackInAppPurchase
	// in onIabPurchaseHasFinished triggers. The listener only logs the outcome.
	protected void prepareGame() {
		AppsFlyerLib.getInstance().registerValidatorListener(this, new AppsFlyerInAppPurchaseValidatorListener() {
			public void onValidateInApp() {
				Log.d("APPSFLYER", "onValidateInApp success");
			}

			public void onValidateInAppFailure(String error) {
				Log.d("APPSFLYER", "onValidateInAppFailure called " + error);
			}
		});
	}

	// Sets the ready flag before draining push messages, since handlePushMessages checks it. The
	// Facebook SDK is also set up here.
	protected void ndkGameInitialized() {
		mNdkGameInitialized = true;
		initFacebookSDK();
		logSignificantEvent("game_launch");
		handlePushMessages();
	}

	// Forwards each buffered key and value to native code once the game is ready, then drops the
	// map so they are not sent twice. Messages that arrive earlier wait for ndkGameInitialized to
	// call this.
	public void handlePushMessages(){
		if (mNdkGameInitialized && (mPushMessages != null)) {
			for (Map.Entry<String,String> entry : mPushMessages.entrySet()) {
				System.out.println("Key = " + entry.getKey() + ", Value = " + entry.getValue());
				nativeSendPushMessage(entry.getKey(), entry.getValue());
			}
			mPushMessages = null;
		}
	}

	// The Facebook callback manager gets every result first. IabHelper then checks for the
	// purchase request code, and only results it does not handle go to the superclass.
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

		if (mFacebookCallbackManager != null) {
			mFacebookCallbackManager.onActivityResult(requestCode, resultCode, data);
		}

		// Pass on the activity result to the helper for handling
		if (!mIabHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}	
	
	// Returns the Android package name, or an empty string when the activity is gone.
	// getGHPackageName is different: it returns the name set through setPackageName.
	public static String getGamePackageName() {
		GHActivity a = gMainActivity.get();
		if(a != null) {
			return a.getPackageName();
		}
		return "";
    }

	// Returns "-" when the activity is gone or the package lookup fails, so callers always get a
	// string.
	public static String getGameVersion() {
    	GHActivity dC = gMainActivity.get();
    	
    	if(dC != null){
    		try {
				return dC.getPackageManager().getPackageInfo(gMainActivity.get().getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Log.d("NameNotFoundException", "versionCode");
				return "-";
			}
    	}
    	
		return "-";
	}
	
	// Ignores null text. Otherwise it shows a long toast with the activity as context.
	public void displayMessage(final CharSequence text) {
		if (text == null) { return; }
		Toast.makeText(gMainActivity.get(), text, Toast.LENGTH_LONG).show();
	}
	
	public static void playHaptic(String type) {
		if (type.equals("light")) {

		} else if (type.equals("medium")) {

		} else if (type.equals("heavy")) {

		} else if (type.equals("selection")) {

		} else if (type.equals("warning")) {

		} else if (type.equals("success")) {

		} else if (type.equals("error")) {

		}
		
		// The feedback is only performed once the GL view has been set.
		if (gMainActivity.get().getGLView() != null) {
			gMainActivity.get().getGLView().performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
		}
	}	

	// Returns the package name set by the game.
	public static String getGHPackageName() {
		return gPackageName;
	}

	// Attempts to kill the current running process.
	public static void terminateProcess() {
		android.os.Process.killProcess(android.os.Process.myPid());
	}


	//======================================================================================================= ACTIVITY CONTROL

	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
	}


	/* (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	
	//======================================================================================================= C++ CALLBACKS
	
	private static native void nativeOnCreate(AssetManager ah);
	// Returns whether native code consumed the key event. dispatchKeyEvent returns this result
	// directly.
	private static native boolean nativeDispatchKeyEvent(int action, int keyCode);
	private static native void nativeInitializeAndroid();
	private static native void nativeSetUniqueUserId(String userName, String udid);

	private static native void nativeOnFacebookLoginSuccess(String accessToken);
	private static native void nativeOnFacebookLoginFailed(boolean cancelled);

	private static native void nativeOnFacebookDataCollected(String id, String name, String first_name, String last_name, String email, String accessToken);
	private static native void nativeOnFacebookAvatarDownloaded(String avatarFileName);
	private static native void nativeOnSwrvePayload(String payload);
	private static native void nativeOnGameCenterLoginSucceed();
	private static native void nativeOnGameCenterLoginFailed();
	protected static native void nativeCreateIAP( String v1, String v2, boolean consumable );
	// cppToken is passed back unchanged so native code can match the result to the
	// inAppPurchaseBuy call that began it. purchaseToken is null when no Purchase object could be
	// found.
	protected static native void nativeEndIAP( boolean success, boolean cancelled, long cppToken, String purchaseToken, boolean restored );
	protected static native void nativeAddPurchaseInfo (String sku, String title, String description, String priceString, String currency, double priceNumber);
	protected static native void nativeEndPurchaseInfo(boolean restored);
	protected static native void nativeEndRestore (boolean restore, boolean success );	
	protected static native boolean nativePurchaseNeedsProcessing(String sku);
	private static native void nativeOnCloudLoad(byte[] data);
	private static native void nativeOnFirebaseFetchDone();
	private static native void nativeOnMessageBoxResult(long callbackPtr, int result);
	private static native void nativeInterstitialAdDidClose(String adUnitId);
	private static native void nativeRewardBasedVideoAdDidClose();
	private static native void nativeSendPushMessage(String type, String message);
	private static native void nativeSetPaths(String apkFilePath);
	// The unit id is ADMOB_UNIT_ID as read when the reward callback fires.
	private static native void nativeDidRewardUserWithReward(String type, double amount, String unitId);

	//======================================================================================================= GAME CIRCLE - START =======================================================================================================
	@SuppressWarnings("deprecation") // We don't care too much about deprecat calls here.
	public static String getProxyAddress(){
		String proxyHost = null;
		String proxyPort = null;

		try {
			// Before API 14 the proxy comes from android.net.Proxy. Newer versions read the
			// standard http.proxyHost and http.proxyPort system properties.
			if( android.os.Build.VERSION.SDK_INT < 14 ){	
				final Context	c = gMainActivity.get();
				 
				// Find the Host.
				proxyHost = Proxy.getHost( c );			
				
				// Find the Port.
				int defaultPort = Proxy.getPort( c );
				// A negative port means the current network has none, so the system default is
				// tried. If that is also negative, the port stays unset.
				if( defaultPort < 0 ) defaultPort = Proxy.getDefaultPort();
				
				if( defaultPort >= 0 ) proxyPort = Integer.toString( defaultPort );					
			} else {
				// Newer platforms report the proxy through the system properties.
				proxyHost	= System.getProperty("http.proxyHost");
				
				try{
					proxyPort	= System.getProperty("http.proxyPort");
				}catch( Exception e ){
					// If this step fails, keep proxyPort unset;
				}
			}
		}catch( Exception e ){
			// Keep whatever was found so far.
		}

		if( proxyPort != null && !proxyPort.isEmpty() ){
			return proxyHost + ":" + proxyPort;
		}else{
			return proxyHost;	// Port could not be retrieved, so we'll return just the host name			
		}		
	}
	
	public static void postStartSignIn(){
		gMainActivity.get().runOnUiThread( new Runnable() { @Override public void run() { } });	
	}

	public static void postStartSignOut(){
    	gMainActivity.get().runOnUiThread( new Runnable() { @Override public void run() { } });		
	}
	
	public static boolean gameCircleIsInitialized(){
		return gMainActivity.get().mGooglePlayInitialized;
	}
	
	public static boolean gameCircleIsConnected(){ return false; }

	public static void cloudLoadData() {
	}
	
	public static void cloudSaveData(byte[] data) {
	}

	//======================================================================================================= GAME CIRCLE - END =======================================================================================================
	


	// Swrve
	
	public static void swrveLogEvent(String name, String value) {
		// Only writes a warning to the log. The map built below is not passed anywhere.
		String logEventName = "App test";
		Log.w(logEventName, "SWRVE log event: " + name);		
		Map<String,String> dictionary = new HashMap<String,String>();
		dictionary.put("key1", value);
	}

	public static String getDisplayCampaign()
	{
		return "";
	}
	
	// Logs an error with a fixed prefix.
	void complain(String message) {
		Log.e(TAG, "**** TrivialDrive Error: " + message);
	}
	
	public static void swrveUpdateUser(String name, String value) {
		String logEventName = "App test";
		Log.w(logEventName, "SWRVE update user: " + name);		
		Map<String,String> dictionary = new HashMap<String,String>();
		dictionary.put(name, value);
	}
	
	//---------------------------------------------------------------
	// IN APP BILLING
	public static void inAppPurchaseFinish(String itemName, String storeIdentifier, boolean consumable) {
		if(consumable) {
			gMainActivity.get().getIabHelper().consumeAsync(itemName, storeIdentifier, null);
		}
	}

	// Looks up the advertising id on a worker thread, because the lookup blocks. Any exception
	// results in an empty id. With limited ad tracking only an error is logged and the id is still
	// returned. onPostExecute runs on the UI thread, marks the request as done and stores the
	// result through updateUserId.
	private class GetAdvertiserIdTask extends AsyncTask<String,Integer, String> {
		@Override
		protected String  doInBackground(String... params) {
			AdvertisingIdClient.Info adInfo = null;
			try {
					adInfo = AdvertisingIdClient.getAdvertisingIdInfo(getApplicationContext());
					if(adInfo.isLimitAdTrackingEnabled()) {
						Log.e(TAG, "Unable to get Secure Ad Id");
					} else {
						Log.i(TAG, "Found Android ID: " + adInfo);
					}
				} catch (IOException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (GooglePlayServicesNotAvailableException e) {
				e.printStackTrace();
			} catch (GooglePlayServicesRepairableException e) {
				e.printStackTrace();
			}

			String advertiserId = "";
			if(adInfo != null) {
				advertiserId = adInfo.getId();
			}
			return advertiserId;
		}

		@Override
		protected void onPostExecute(String advertiserId) {
			Log.i(TAG, "GetAdvertiserIdTask finished");
			gAdvertiserIdRequested = true;
			gAdvertiserId = advertiserId;
			updateUserId(gAdvertiserId);
		}
	}

	// Sends an AppsFlyer "initiated checkout" event for the SKU, then starts the billing flow with
	// RC_REQUEST. If the SKU lookup throws, only the event is skipped and the purchase still
	// starts. The result comes back through onActivityResult and IabHelper to the listener below.
	public static void inAppPurchaseBuy(final String purchaseId, final long cppToken, final boolean isConsumable) {
		final GHActivity ctx = gMainActivity.get();
		if(ctx != null) {

			try {
				SkuDetails skuDetails = gMainActivity.get().getIabHelper().querySkuDetails(purchaseId);
				Map<String, Object> eventValue = new HashMap<>();
				eventValue.put(AFInAppEventParameterName.CONTENT_ID, skuDetails.getSku());
				AppsFlyerLib.getInstance().trackEvent(gMainActivity.get(), AFInAppEventType.INITIATED_CHECKOUT, eventValue);
			} catch (IabException e) {
				Log.e(TAG, "AppsFlyer:: initiated checkout error: " + e.toString());
			}

			ctx.getIabHelper().launchPurchaseFlow(ctx, purchaseId, RC_REQUEST,
					new IabHelper.OnIabPurchaseFinishedListener() {
						public void onIabPurchaseFinished(int response, String ignore1, final Purchase purchase){
							ctx.onIabPurchaseHasFinished(response, purchase, purchaseId, cppToken, isConsumable);
						}
					}
			);
		}

	}

	// Turns the billing response into the success, cancelled and restore flags for native code.
	// Response 0 succeeds. Response 7 sets restore, and counts as success only for
	// non-consumables. Response -1005 sets cancelled. For example, a consumable that returns 7 is
	// reported as failed but restored, while a non-consumable that returns 7 is reported as a
	// successful restore.
	private void onIabPurchaseHasFinished(int response, Purchase purchase, final String purchaseId, final long cppToken, boolean isConsumable) {
        if (purchase == null) {
            // Purchase is sometimes null for already owned items.  So query purchases and see if we can still succeed.
            final String sku = purchaseId;
            try {
                // Looks in the current purchases for this SKU so that the purchase token can still
                // reach native code.
                HashMap<String, Purchase> pmap = gMainActivity.get().getIabHelper().queryPurchases();
                if (pmap.containsKey(sku)) {
                    purchase = pmap.get(sku);
                }
            } catch (IabException e) {
    			Log.e(TAG, "logPurchase:: purchase error: " + e.toString());
            }
        }

        // Determine if the purchase was successful and cache that for later use.
        boolean bSuccess = (response == 0); // result OK
        boolean bRestore = false;

        //
        // This is a slightly ghetto way of handling consumable vs not.  On the not condition, if the item has just been restored, we'll
        // notify the native code as success.  Otherwise its just a purchase failure of a durable item that has already been purchased.
        //
        if (response == 7) { // item already owned
        	bRestore = true;
        }
        
        if (!isConsumable && bRestore) {
        	bSuccess = true;
        }
        
        boolean bCanceled = (response == -1005); // user cancelled
        
		Log.d(TAG, "Purchase finished: " + response + ", purchase: " + purchase);
		Log.d(TAG, "Purchase \"" + purchaseId + "\" successful? " + bSuccess);
		final GHActivity a = gMainActivity.get();

		// Register the purchase.
        if (bSuccess) {
            // Saves a true flag under the purchase id in the per-user preferences file.
            SharedPreferences.Editor edVar = a.getSharedPreferencesEditor();
            edVar.putBoolean(purchaseId, true);
            edVar.commit();
        }
        
        final Purchase final_purchase = purchase;
        final boolean final_bSuccess = bSuccess;
        final boolean final_bCanceled = bCanceled;
        final boolean final_bRestore = bRestore;
        // Inform the native code the purchase has been completed.
        gMainActivity.get().getGLView().queueEvent(new Runnable() {
	        @Override public void run() {
				if(final_purchase != null) {
					nativeEndIAP(final_bSuccess, final_bCanceled, cppToken, final_purchase.getToken(), final_bRestore);
				} else {
					// there is no purchase token (purchase == null) when trying to restore consumable items
					nativeEndIAP(final_bSuccess, final_bCanceled, cppToken, null, final_bRestore);
				}
	        }
        });

		if (bSuccess) {
			// Track in appsflyer
			try{
				Log.w(TAG, "logPurchase:: purchase event: " + purchaseId);

				// Only purchases still listed by a fresh query are tracked, so ones already
				// consumed are skipped.
				if(purchase != null && gMainActivity.get().getIabHelper().queryPurchases().containsKey(purchaseId)) {
					SkuDetails skudetail = gMainActivity.get().getIabHelper().querySkuDetails(purchaseId);
					long priceMicros = skudetail.getPriceAmountMicros();
					// Converts micros to units and rounds to two decimals. For example, 1990000
					// micros gives 1.99, times 100 gives 199, which is rounded and divided by 100
					// to give 1.99, sent as the string "1.99".
					double priceCents = priceMicros / 1000000f;

					/* Price rounding */
					boolean adjustPrice = true;
					if (adjustPrice) {
						priceCents = priceCents * 100;
						priceCents = Math.round(priceCents);
						priceCents = priceCents / 100;
					}
					String price = priceCents + "";
					Log.i(TAG, "Rounded price: " + price);
					String currency = skudetail.getPriceCurrencyCode();
					String signature = purchase.getSignature();
					String originalJson = purchase.getOriginalJson();
					// AppsFlyer validates the purchase against the public key and the signed JSON
					// before tracking its revenue.
					AppsFlyerLib.getInstance().validateAndTrackInAppPurchase(a.getApplicationContext(), a.mBase64EncodedPublicKey, signature, originalJson, price, currency, null);
				}
			} catch (IabException e) {
				Log.e(TAG, "logPurchase:: purchase error: " + e.toString());
			}
		}
    }


	// Must be called before onCreate builds IabHelper for the key to reach the helper.
	public void setBase64EncodedPublicKey(String base64EncodedPublicKey) {
		mBase64EncodedPublicKey = base64EncodedPublicKey;
	}

	// The file is named by mCurrentUser, so each user name has its own preferences.
	protected SharedPreferences getSharedPreferencesForCurrentUser() {	
		return getSharedPreferences(mCurrentUser, Context.MODE_PRIVATE);		
	}
	
	protected SharedPreferences.Editor getSharedPreferencesEditor() {
		return getSharedPreferencesForCurrentUser().edit();
	}

    private static String gPackageName;

	// Also gives native code the internal files directory path. collectFacebookUserData builds its
	// avatar path from the package name stored here.
	protected void setPackageName(String packageName) {
    	gPackageName = packageName;
        nativeSetPaths(getFilesDir().getAbsolutePath());
    }

	// Shows a simple dialog with an Ok button that only dismisses it, using this activity as
	// context, so it must be called on the UI thread.
	private void showDialog(String title, String message) {
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { } })
				.create()
				.show();
	}


}
