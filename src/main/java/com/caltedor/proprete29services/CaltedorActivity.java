/*
 * Hosts the app's Cordova web page inside a native screen with a header bar and a splash overlay.
 * It also routes links the page tries to open: external sites, dialer, mail and maps go to other
 * activities, and contact links become an add-contact prompt. The page and native code talk both
 * ways: the page calls WebAppInterface methods, and native code runs "javascript:" URLs. onCreate
 * starts analytics, location and device registration, and sets timed handler actions that hide the
 * splash and replay a launch notification. The download task is created with the stored lastUpdate
 * time, and its callbacks store the new time for the next launch.
 */
package com.caltedor.proprete29services;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneNumberUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltedor.proprete29services.data_loader.DownloadListener;
import com.caltedor.proprete29services.data_loader.GetUpdatesTask;
import com.caltedor.proprete29services.maps.GoogleMapGeolocActivity;
import com.caltedor.proprete29services.utilities.HTTPUtil;
import com.caltedor.proprete29services.utilities.Settings;
import com.caltedor.proprete29services.utilities.WSException;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class CaltedorActivity extends CordovaActivity implements DownloadListener {
	public static final String PREFERENCES = "caltedor_preferences";
	

	/**
	 * Shown while PayPal pages load. onPageFinished cancels it and uses its visibility as the
	 * signal to toggle the header.
	 */
	private ProgressDialog mLoadingProgress;
	private TextView mBtnBack;
	private IntentReceiver mNotifReceiver;
	private IntentFilter mNotifFilter;
	private LoadHandler mEvHandler;
	private ProgressBar mSplashProgress;
	private FrameLayout mFrameLayout;
	private RelativeLayout mSplashLayout;
	/**
	 * Created once in onCreate but only executed when the page calls GetGlobalDinamicVar.
	 */
	private GetUpdatesTask mDowloadTask;
	/**
	 * Stays null when no tracking id is configured, so every use checks for null first.
	 */
	private Tracker mAnalyticsTracker;
	private RelativeLayout mHeaderBar;
	private LocationManager mLocationManager;
	private GeolocationListener mLocationListener;
	private static final int PERMISSIONS_REQUEST_ACCESS_LOCATION = 100;
	/**
	 * Lets only one external activity start per visit. Cleared in onResume, so links work again
	 * after the user comes back.
	 */
	private boolean isNavigating;
	/**
	 * Flipped by onPageFinished each time a page finishes loading while the loading dialog is
	 * shown. That marks whether the next load of index.html counts as a return from PayPal.
	 */
	private boolean isOnPaypalPage;
	
	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before trackPage, which silently does nothing while the tracker is null.
        initGoogleAnalyticsTracker();
        trackPage();
        
        // Creates mLocationManager and the listener that onResume and onPause use, so it has to
        // come before them.
        initLocationServices();
        
        
		// Register this device with the backend
		registerApplication();

        // The web view must exist before initViews takes its view and moves it into the custom
        // layout.
        loadUrl(launchUrl);
        initViews();
        
        mNotifReceiver = new IntentReceiver();
        mNotifFilter = new IntentFilter("com.caltedor.android.notif");
        
        mEvHandler = new LoadHandler();
        // Six seconds after start, AfterLoadAction hides the splash and hands saved values to the
        // page, whether or not the download has finished.
        mEvHandler.postDelayed(new AfterLoadAction(), 6000);
        isOnPaypalPage = false;
        if(getIntent().hasExtra("alert")){
        	// A notification that launched the activity is sent out again as a broadcast two
        	// seconds after the splash hides. By then onResume should have registered the receiver
        	// that shows it.
        	mEvHandler.postDelayed(new PushNotifDispatchAction(), 8000);
        }
        
        SharedPreferences prefs = this.getSharedPreferences(CaltedorActivity.PREFERENCES, Context.MODE_PRIVATE);
        // Defaults to 0 on the first launch or when no download has succeeded yet.
        long timeLastUpdate = prefs.getLong("lastUpdate", 0);
        mDowloadTask = new GetUpdatesTask(this, this, timeLastUpdate);  
        
        mLoadingProgress = new ProgressDialog(CaltedorActivity.this);
		mLoadingProgress.setMessage(getString(R.string.loading));
		mLoadingProgress.setCancelable(false);
		
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		isNavigating = false;
		// Registered only while resumed, paired with unregisterReceiver in onPause, so
		// notification dialogs only show on a visible screen.
		registerReceiver(mNotifReceiver, mNotifFilter);
		if(ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED){
			// A minimum time and distance of 0 deliver every GPS fix to the listener.
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		unregisterReceiver(mNotifReceiver);
		mLocationManager.removeUpdates(mLocationListener);
		SharedPreferences prefs = this.getSharedPreferences(CaltedorActivity.PREFERENCES, Context.MODE_PRIVATE);
		// Read back by AfterLoadAction on the next creation; a non-zero value tells it the app has
		// been opened before.
		prefs.edit().putLong("lastOpenedDate",System.currentTimeMillis()).commit();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_ACCESS_LOCATION: {
				// Only the first result is checked, which is fine location because it comes first
				// in the array that initLocationServices requests.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if(ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION")
							== PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED){
						mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mLocationListener);            
					}

				} 
				break;
			}
			default:
				break;
		}
	}
	
	private void initLocationServices() {
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mLocationListener = new GeolocationListener();
		if(ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_FINE_LOCATION") != PackageManager.PERMISSION_GRANTED){
			// The answer arrives later in onRequestPermissionsResult with code 100, which starts
			// the GPS updates if granted.
			ActivityCompat.requestPermissions(this, new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"}, PERMISSIONS_REQUEST_ACCESS_LOCATION);
		}
	}
	
	private void initGoogleAnalyticsTracker() {
		// An empty id leaves mAnalyticsTracker null, which turns every tracking call into a no-op.
		if(Settings.getInstance().getGATrackingId().isEmpty()) {
			return;
		}
		
		// Get tracker.
		
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		// Stored hits are sent every 1800 seconds.
		analytics.setLocalDispatchPeriod(1800);
		mAnalyticsTracker = analytics.newTracker(Settings.getInstance().getGATrackingId());
		
		mAnalyticsTracker.setAppName(getString(R.string.app_name));
		try {
			mAnalyticsTracker.setAppVersion(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace(); 
		}
		mAnalyticsTracker.enableAdvertisingIdCollection(true);
		mAnalyticsTracker.enableAutoActivityTracking(true);
	}
	
	private void trackPage() {
		if(mAnalyticsTracker != null) {
			mAnalyticsTracker.setScreenName("Accueil");
			mAnalyticsTracker.send(new HitBuilders.EventBuilder()
					.setCategory("Start")
					.setAction("Ouvrir appli")
					.setLabel("navigation")
					.build());
		}
	}
    
    private void initViews() {
    	mFrameLayout = new FrameLayout(this);
    	
    	View mCordovaView = appView.getView();
    	// The Cordova view is detached from its current parent because a view can have only one
    	// parent and it is added to a new layout below.
    	FrameLayout cordovaParent = (FrameLayout) mCordovaView .getParent();
    	cordovaParent.removeView(mCordovaView);
    	
    	
    	LinearLayout layout = new LinearLayout(this);
    	layout.setOrientation(LinearLayout.VERTICAL);
    	layout.addView(LayoutInflater.from(this).inflate(R.layout.header_layout, null));
    	// The header sits above the web view in a vertical stack.
    	layout.addView(appView.getView());
    	mFrameLayout.addView(layout);
    	
    	mSplashLayout = (RelativeLayout) LayoutInflater.from(this).inflate(R.layout.splash_screen,null);
    	mSplashProgress = (ProgressBar) mSplashLayout.findViewById(R.id.progressBar1);
    	// The splash is the second child of mFrameLayout, drawn on top of the stack. LoadHandler
    	// and AfterLoadAction hide it through getChildAt(1), so the order the children are added
    	// matters.
    	mFrameLayout.addView(mSplashLayout);
    	setContentView(mFrameLayout);
	    
	    mHeaderBar = (RelativeLayout) findViewById(R.id.lay_header);
		// Kept hidden until onPageFinished first shows it after a PayPal page.
		mHeaderBar.setVisibility(View.GONE);
		mBtnBack = (TextView) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {		    	
		    	loadUrl(launchUrl);
			}
		});
		
		
		// ENABLE JAVASCRIPT
    	 SystemWebView mCordovaWebView = (SystemWebView)appView.getView();
    	// Replaces Cordova's client so shouldOverrideUrlLoading and the page callbacks below see
    	// each navigation.
    	mCordovaWebView.setWebViewClient(new CustomCordovaWebViewClient((SystemWebViewEngine) appView.getEngine()));
    	mCordovaWebView.getSettings().setJavaScriptEnabled(true); 
    	mCordovaWebView.getSettings().setDomStorageEnabled(true);
    	// Page scripts reach WebAppInterface through the global object named "Android".
    	mCordovaWebView.addJavascriptInterface(new WebAppInterface(this), "Android");
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

    	}
    	
    }

    /**
     * Tells the backend about this device in the background: the app id, device token and type go
     * in the query string with a null body. A WSException is only logged and never retried.
     */
    private void registerApplication(){
		// GET APP ID
				new AsyncTask<Void, Void, Void>(){

					@Override
					protected Void doInBackground(Void... params) {
						String appid = Settings.getInstance().getCaltedorAppId();
						String url = Settings.getInstance().getBaseUrl() + "/Services/SyncDownloads.aspx?applicationID=" + appid+"&deviceID="+Settings.getDeviceToken()+"&type=ANDROID";
						try {
							HTTPUtil.postData((HashMap) null, url);
						} catch (WSException e) {
							e.printStackTrace();
						}
						return null;
					}
					
				}.execute();
				// END GET APP ID
    }
	public class WebAppInterface {
	    Context mContext;

	    WebAppInterface(Context c) {
	        mContext = c;
	    }

	    @JavascriptInterface
	    public void showPastilleWORedirect(long lastUpdate) {

	    }
	    
	    @JavascriptInterface
	    public void GetGlobalDinamicVar(String dateMaj) {
	    	Log.e("Logare la cerere var", "var = " + dateMaj);
	    	SharedPreferences prefs = getSharedPreferences(CaltedorActivity.PREFERENCES, Context.MODE_PRIVATE);
	    	String dateMajPref = prefs.getString("dateMaj", "");
	    	// The stored date is rewritten only when it changes, but the download below starts on
	    	// every call.
	    	if(!dateMajPref.equals(dateMaj)){
	    		prefs.edit().putString("dateMaj", dateMaj).commit();
	    	}
	    	mDowloadTask.execute();
	    }

			@JavascriptInterface
			public void GA_SendTrackingHit(String screenName, String Categorie, String Action, String Label)
			{
				if(mAnalyticsTracker != null)
				{
					// The screen name stays on the tracker, so later hits sent without a new name
					// reuse it.
					mAnalyticsTracker.setScreenName(screenName);
					mAnalyticsTracker.send(new HitBuilders.EventBuilder()
							.setCategory(Categorie)
							.setAction(Action)
							.setLabel(Label)
							.build());
				}
			}

	}
	
	private class CustomCordovaWebViewClient extends SystemWebViewClient {

        public CustomCordovaWebViewClient(SystemWebViewEngine parentEngine) {
			super(parentEngine);
		}
		
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			boolean hasToLoad = false;
			
			if(url.contains("save_email_password")){
				String[] array_query = url.substring(url.indexOf("?") + 1).split("&");
				if(array_query.length > 1 && !array_query[0].endsWith("=") && array_query[0].split("=").length > 1 && array_query[1].split("=").length > 1){
					String email = array_query[0].split("=")[1];
					String password = array_query[1].split("=")[1];
					SharedPreferences prefs = getSharedPreferences(CaltedorActivity.PREFERENCES, Context.MODE_PRIVATE);
					prefs.edit().putString("email", email).putString("password", password).commit();
	
				}
			}
			if(url.contains("paypal.com")){
				isOnPaypalPage = false;
				// PayPal URLs are also excluded from the catch-all, so unless an earlier check set
				// true they load inside the web view.
				hasToLoad = false;
			}
			if(url.contains("geolocation.html")){
				if(!isNavigating){
					startActivity(new Intent(CaltedorActivity.this, GoogleMapGeolocActivity.class));
					isNavigating = true;
				}
				hasToLoad = true;
			}
			
			if(hasToLoad)
				Log.e("CaltedorActivity", "nagigate to "+url);
			if(url.contains("facebook.com")){
				if(!isNavigating){
					appView.getContext().startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
					isNavigating = true;
				}
				hasToLoad = true;
			}
			if(url.contains("twitter.com")){
				if(!isNavigating){
					appView.getContext().startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
					isNavigating = true;
				}
				hasToLoad = true;
			}
			if(url.contains("mailto:")){
				if(!isNavigating){
					appView.getContext().startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
					isNavigating = true;
				}
				hasToLoad = true;
			}
			if(url.contains("youtube.com")){
				if(!isNavigating){
					appView.getContext().startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
					isNavigating = true;
				}
				hasToLoad = true;
			}
			if(url.contains("tel:")){
				if(!isNavigating){
					// ACTION_DIAL only opens the dialer with the number filled in; it does not
					// place the call.
					appView.getContext().startActivity(new Intent(Intent.ACTION_DIAL,Uri.parse(url)));
					isNavigating = true;
				}
				hasToLoad = true;
			}
			
			// Everything except contact and PayPal pages is kept out of the web view
			if(!url.contains("contact.html?") && !url.contains("paypal.com")){
				if((url.contains("http:") || url.contains("https:") || url.contains("www.")) && !isNavigating){
					appView.getContext().startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(url)));
					isNavigating = true;
				}
				hasToLoad = true;
			}
			if(url.contains("contact.html?")){
				hasToLoad = true;
				Uri contactUri = Uri.parse(url);
				// The contact's name, phone and email come from the query parameters "nom", "tel"
				// and "email".
				String mName = contactUri.getQueryParameter("nom");
				String mPhone = contactUri.getQueryParameter("tel");
				String mEmail = contactUri.getQueryParameter("email");
				if(PhoneNumberUtils.isGlobalPhoneNumber(mPhone)){
					final Intent intent = new Intent(ContactsContract.Intents.Insert.ACTION);
					intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
					intent.putExtra(ContactsContract.Intents.Insert.NAME, mName);
					intent.putExtra(ContactsContract.Intents.Insert.PHONE, mPhone);
					intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK);
					intent.putExtra(ContactsContract.Intents.Insert.EMAIL, mEmail);
					intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK);
					// A phone number already in the address book gets the err_contact dialog
					// instead of a second insert prompt.
					if(!contactExists(getApplicationContext(), mPhone)){							
						AlertDialog confirmDialog = new AlertDialog.Builder(CaltedorActivity.this)
								.setMessage(R.string.add_contact)
								.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// The insert screen opens only after the user confirms;
										// the intent is final so this listener can capture it.
										startActivity(intent);
										dialog.dismiss();
									}
								})
								.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).create();
						confirmDialog.show();
					}else{
						AlertDialog errDialog = new AlertDialog.Builder(CaltedorActivity.this)
								.setMessage(R.string.err_contact)
								.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
									}
								}).create();
						errDialog.show();
					}
				}else{
					AlertDialog errDialog = new AlertDialog.Builder(CaltedorActivity.this)
							.setMessage("Le numero de téléphone dans l'application est pas valide.")
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).create();
					errDialog.show();
				}
				
			}
			
			return hasToLoad;
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Starting a PayPal page, or index.html while isOnPaypalPage is set, shows the dialog.
			// For example, PayPal starts and the dialog shows; it finishes with the flag false, so
			// the header shows and the flag becomes true. Later index.html starts and the dialog
			// shows again; it finishes, so the header hides and the flag goes back to false.
			if(url.contains("paypal.com") || (url.contains("index.html") && isOnPaypalPage)){
				mLoadingProgress.show();
			}
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Loads that did not show the dialog leave the header and flag unchanged.
			if(mLoadingProgress.isShowing()){
				if(!isOnPaypalPage){
					mHeaderBar.setVisibility(View.VISIBLE);
				}
				else{
					mHeaderBar.setVisibility(View.GONE);
				}
				isOnPaypalPage = !isOnPaypalPage;
				mLoadingProgress.cancel();
			}
		}

		public boolean contactExists(Context context, String number) {
	        /// number is the phone number
	        Uri lookupUri = Uri.withAppendedPath(
	                    ContactsContract.PhoneLookup.CONTENT_FILTER_URI, 
	                      Uri.encode(number));
	        String[] mPhoneNumberProjection = { ContactsContract.PhoneLookup._ID, ContactsContract.PhoneLookup.NUMBER, ContactsContract.PhoneLookup.DISPLAY_NAME };
	        // Without READ_CONTACTS this returns false, so the add-contact prompt is offered
	        // whatever the address book holds.
	        if (ContextCompat.checkSelfPermission(context, "android.permission.READ_CONTACTS") != PackageManager.PERMISSION_GRANTED)
	            return false;
	        Cursor cur = context.getContentResolver().query(lookupUri,mPhoneNumberProjection, null, null, null);
	        try {
	            // Any row from the phone lookup counts as a match; the returned columns are never
	            // read.
	            if (cur.moveToFirst()) {
	                return true;
	            }
	        } finally {
	            if (cur != null)
	                cur.close();
	        }
	        return false;
	    }

    }
	
	private class IntentReceiver extends BroadcastReceiver {

		private AlertDialog.Builder builder;
		private AlertDialog dialog;

		@Override
		public void onReceive(Context context, Intent intent) {
			String mPushedMessage = intent.getStringExtra("alert");
			if(mPushedMessage!=null){
				builder = new AlertDialog.Builder(context)
				.setIcon(R.drawable.icon)
				.setTitle(getString(R.string.app_name))
				.setMessage(mPushedMessage);
				// The message prefix picks which inner page the OK button opens: "NEWS", "FLYER",
				// or none, in which case OK just closes. The prefix stays in the text shown.
				if(mPushedMessage.startsWith("NEWS")){
					builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							appView.loadUrl("javascript:goToInnerPage('news')");
						}
					});
				}else{
					if(mPushedMessage.startsWith("FLYER")){
						builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								appView.loadUrl("javascript:goToInnerPage('flyer')");

							}
						});
					}
					else
					builder.setPositiveButton(getString(android.R.string.ok), null);
				}
				dialog = builder.create();
				dialog.show();
			}
		}

	}
        
        /**
         * Message codes 100 to 102 are separate from the permission request code 100 used above.
         */
        private class LoadHandler extends Handler {
        	public static final int MSG_SPLASH_DISMISS_PROGRESS = 100;
        	public static final int MSG_SPLASH_HIDE = 101;
        	public static final int MSG_UPLOAD_FINISH = 102;

        	@Override
        	public void handleMessage(Message msg) {
        		super.handleMessage(msg);
        		switch (msg.what) {
        		case MSG_SPLASH_DISMISS_PROGRESS:
        			mSplashProgress.setVisibility(View.GONE);
        			break;
        		case MSG_SPLASH_HIDE:
        			// Index 1 is the splash layout added by initViews.
        			mFrameLayout.getChildAt(1).setVisibility(View.GONE);
        			break;
        		case MSG_UPLOAD_FINISH:
        			// Delays of 6 s and 7 s hide the spinner first, then the whole splash.
        			mEvHandler.sendEmptyMessageDelayed(MSG_SPLASH_DISMISS_PROGRESS, 6000);
        			mEvHandler.sendEmptyMessageDelayed(MSG_SPLASH_HIDE, 7000);
        			break;
        		default:
        			break;
        		}
        	}
        }
        
        private class AfterLoadAction implements Runnable {

        	@Override
        	public void run() {
        		SharedPreferences prefs = getSharedPreferences(CaltedorActivity.PREFERENCES, Context.MODE_PRIVATE);
        		long lastOpenedDate = prefs.getLong("lastOpenedDate", 0);
        		// Asks the page script for its g_MajDate value.
        		loadUrl("javascript:returnGlobalDynamicVar(\"g_MajDate\")");
        		mSplashProgress.setVisibility(View.GONE);
    			mFrameLayout.getChildAt(1).setVisibility(View.GONE);
        		// A value of 0 means onPause has never run, so there is no earlier visit and no
        		// saved credentials to send.
        		if(lastOpenedDate!=0){
        			try{
        				loadUrl("javascript:showPastilleWORedirect(\""+lastOpenedDate+"\")");
        				String mail = getSharedPreferences(CaltedorActivity.PREFERENCES, Context.MODE_PRIVATE).getString("email", "");
        				String pass = getSharedPreferences(CaltedorActivity.PREFERENCES, Context.MODE_PRIVATE).getString("password", "");
        				// The stored email and password are placed between double quotes in the
        				// script string as they are.
        				loadUrl("javascript:setEmailPasswordSaved(\""+mail+"\",\""+pass+"\")");
        			}catch(Exception ex){
        				ex.printStackTrace();
        			}
        		}
        	}

        }
        
        private class PushNotifDispatchAction implements Runnable {

    		@Override
    		public void run() {
				Intent receivedIntent = getIntent();
				Intent internalIntent = new Intent();
				// Uses the same action as mNotifFilter, so IntentReceiver shows the dialog only if
				// it is registered when this runs.
				internalIntent .setAction("com.caltedor.android.notif");
				String message = receivedIntent.getStringExtra("alert");
				internalIntent.putExtra("alert",message);
				sendBroadcast(internalIntent);
    		}
        	
        }

		@Override
		public void onCancel() {
			// A cancelled download still schedules the splash to hide, the same as a finished one.
			mEvHandler.sendEmptyMessage(LoadHandler.MSG_UPLOAD_FINISH);
		}

		@Override
		public void onCompleate(boolean succes) {
			mEvHandler.sendEmptyMessage(LoadHandler.MSG_UPLOAD_FINISH);
			Log.i("CaltedorActivity", "Download  compleate "+(succes ? "OK!" : "NON OK!"));
			// The page is told to continue whether the download succeeded or not.
			appView.loadUrl("javascript:SavePathAndShowBackGroundOnIndex()");

			if(succes)
				getSharedPreferences(CaltedorActivity.PREFERENCES, Context.MODE_PRIVATE).edit().putLong("lastUpdate", mDowloadTask.getTimeLastUpdate()).commit();
		}
		
		private class GeolocationListener implements LocationListener{

			@Override
			public void onLocationChanged(Location location) {
				// A fix is copied into the shared Settings singleton; a null location is ignored
				// and the last stored position stays.
				if(location!=null){
					Settings.getInstance().setLatitude(location.getLatitude());
					Settings.getInstance().setLongitude(location.getLongitude());

				}
			}

			@Override
			public void onStatusChanged(String provider, int status, Bundle extras) {

			}

			@Override
			public void onProviderEnabled(String provider) {

			}

			@Override
			public void onProviderDisabled(String provider) {

			}
			
		}
}
