/*
 * Hosts a native game engine in an SDL activity and overlays a web view that the native side
 * opens, fills and hides on demand. Before the SDL superclass starts, onCreate hands the native
 * library the asset list from index.txt, the device metrics, a persistent hashed client id and the
 * default web view user agent, then registers the activity for form callbacks. showWebViewURL,
 * showWebViewHTML and hideWebView post messages to a handler that runs them in order on the UI
 * thread, creating the web view lazily first. Each finished page is reported back through
 * WebFormCallback, and in-app billing results are routed to IABService.
 */
package com.jalrozo.android;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.libsdl.app.SDLActivity;

public class RiverSlotsActivity extends SDLActivity {

	private static String TAG = "RiverSlotsActivity";
	
	static {
		// Runs when the class loads, so the native methods below resolve before onCreate first
		// calls them.
		System.loadLibrary("gshell"); 
	}
	
	/**
	 * Set in onCreate; the close button built inside the web view client uses it as its context.
	 */
	private Context                     context;
	private static native void          setAssetPaths(String aList);
	private static native void			setDeviceConfiguration(String osVersion,
															   String name,
															   String uuid,
															   int screenWidth,
															   int screenHeight,
															   float xdp,
															   float ydp,
															   String userAgent,
															   long mem);
	/**
	 * Gives the native side this activity, so it can call the public show/hide methods;
	 * WebFormCallback carries loaded URLs and the close command back to it.
	 */
	private static native void 			initModalFormFieldJNI(RiverSlotsActivity activity); 
	private static native void 			WebFormCallback(String dom); 

	// Webview control messages
	final int 	MSG_CREATE_WEBVIEW 			= 0; 
	final int 	MSG_SHOW_WEBVIEW_URL  		= 1; 
	final int 	MSG_SHOW_WEBVIEW_HTML  		= 2; 
	final int	MSG_HIDE_WEBVIEW  			= 3; 
	// Handle message content
	final String KEY_URL  = "URL"; 
	final String KEY_HTML = "HTML"; 
	
	/**
	 * Host part of the last URL passed to showWebViewURL, or empty when that URL has none. With an
	 * empty value indexOf returns 0, so onPageFinished treats every page as internal and shows no
	 * close button.
	 */
	String 		main_domain					= ""; 
	// Webview and UI elements which are created with it
	private WebView             view            = null; 
	private FrameLayout         frame           = null; 
	private Button 				closeButton 	= null; 
	
	private IABService 			iabservice		= null; 
	
	// Handle work in UI thread
	protected Handler handler = new Handler() 
	{
        @Override
        public void handleMessage(Message msg) 
		{
            switch (msg.what)
            {
            case MSG_CREATE_WEBVIEW:
      			// Two show calls made before the first CREATE is handled both post CREATE, so the
      			// second one must not build a second view.
      			if( view == null )
      			{
      				createWebView(); 
      			}
                break; 
            case MSG_SHOW_WEBVIEW_URL:
            {
            	Bundle b 			= msg.getData(); 
            	String url          = b.getString(KEY_URL); 
            	Map<String, String> extra_headers = new HashMap<String, String>(); 
            	// Sends the same id that setupDeviceConfiguration passed to the native side.
            	extra_headers.put("X-Client-ID", getUuid()); 
            	view.loadUrl(url, extra_headers); 
            }
            break; 
            case MSG_SHOW_WEBVIEW_HTML:
            {
            	Bundle b 			= msg.getData(); 
            	String html 		= b.getString(KEY_HTML); 
            	// With a null base URL, relative links in the HTML don't resolve against any site.
            	view.loadDataWithBaseURL(null, html, "text/html", "utf-8", null); 
            }
            break; 
            case MSG_HIDE_WEBVIEW:
            	// Only the frame is hidden; the view and its history stay, and the next finished
            	// page makes the frame visible again.
            	frame.setVisibility(View.GONE); 
            	break;
            } 
        }
    }; 
    
    @Override 
    public void onCreate(Bundle savedInstanceState)
    {
    	// The native calls come before super.onCreate, so the engine has its asset paths and
    	// device data before SDL starts it.
    	context 	  = this; 
    	
		// Pass main parameters
        setAssetPaths(GetAssets()); 
        setupDeviceConfiguration(); 
        initModalFormFieldJNI( this ); 
        
        super.onCreate(savedInstanceState);

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    
    public void CreateStore()
    {
    	// Repeated calls keep the first IABService instead of creating another.
    	if( iabservice == null )
    	{
    		Log.d(TAG, "Start creating iabservice"); 
    		iabservice = new IABService(this); 
    	}
    	else
    	{
    		Log.d(TAG, "iabservice already created");
    	}
    }
    
    public static final void GoHome()
    {
    	// mSingleton comes from SDLActivity. Launching the home screen moves the game to the
    	// background without finishing the activity.
    	if(mSingleton == null)
    	{
    		Log.d(TAG, "main activity is null."); 
    	}
    	else
    	{
    		Intent startMain = new Intent(Intent.ACTION_MAIN);
    		startMain.addCategory(Intent.CATEGORY_HOME);
    		startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		mSingleton.startActivity(startMain); 
    	}
    }

    @Override     
    public void onBackPressed() 
    {
    	// Back only walks the web view history; super is not called, so with no history the press
    	// does nothing.
    	if( view != null && view.canGoBack() )
    	{
    		view.goBack();
    	}
    }
    
	@Override
	public void onLowMemory(){
		// Any exception while building or showing the dialog is swallowed so that
		// super.onLowMemory still runs.
		try {
			AlertDialog.Builder builder = new AlertDialog.Builder(this); 
			builder.setMessage(R.string.no_memory_message); 
			builder.setTitle(getTopActivityStackName()); 
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			} );
			builder.setCancelable(false);
			AlertDialog dialog = builder.create();
			dialog.show(); 
		} catch (Exception e){
		}
		super.onLowMemory(); 
	}
    
    private void createWebView()
    {
    	view = new WebView(this); 
		view.getSettings().setJavaScriptEnabled(true); 
		view.getSettings().setDomStorageEnabled(true); 
		// mBrowser keeps links inside the view and controls the frame and close button once a page
		// finishes.
		view.setWebViewClient(new mBrowser()); 

		// Webview parent view
		frame = new FrameLayout(this); 
		
		// Add to parent
		frame.addView(view); 
		
	    // The frame covers the SDL content at full size and stays hidden until the first page
	    // finishes.
	    addContentView(frame, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)); 
		frame.setVisibility(View.GONE); 
		
    	CookieManager cookieManager = CookieManager.getInstance(); 
    	// Cookies and cache are wiped each time the view is created, so a new view carries no
    	// earlier session. removeAllCookies needs API 21; older releases use the older call.
    	if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP )
    	{
    		cookieManager.removeAllCookies(null); 
    	}
    	else
    	{
    		cookieManager.removeAllCookie(); 
    	}
    	view.clearCache(true); 
    	
    	String userAgent = view.getSettings().getUserAgentString(); 
		view.getSettings().setUserAgentString("RiverModal/1.0.0 " + userAgent); 
		view.getSettings().setLoadWithOverviewMode(true); 
		view.getSettings().setUseWideViewPort(true); 
		view.getSettings().setMinimumFontSize(5);
		view.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); 
    }
    
    public void showWebViewURL(String url)
    {
    	// Extract main domain from the url we should go to
		String domain[] = url.split("/"); 
		main_domain     = ""; 
		if( domain.length > 2 )
		{
			main_domain = domain[2]; 
		}
		else
		{
			Log.d(TAG, "incorrect main url domain, possibly problems with webview."); 
		}
		if( view == null )
		{
			// Posted before the load message, so the handler builds the view first.
			handler.sendEmptyMessage(MSG_CREATE_WEBVIEW); 
		}
		Message msg  = handler.obtainMessage(MSG_SHOW_WEBVIEW_URL); 
		Bundle  b    = new Bundle(); 
		b.putString(KEY_URL, url); 
		msg.setData(b); 
		handler.sendMessage(msg); 
    }
    
    public void showWebViewHTML(String html)
    {
		if( view == null )
		{
			handler.sendEmptyMessage(MSG_CREATE_WEBVIEW); 
		}
		Message msg  = handler.obtainMessage(MSG_SHOW_WEBVIEW_HTML); 
		Bundle  b    = new Bundle(); 
		b.putString(KEY_HTML, html); 
		msg.setData(b); 
		handler.sendMessage(msg); 
    }
    
    public void hideWebView()
    {
    	handler.sendEmptyMessage(MSG_HIDE_WEBVIEW); 
    }
    
    public void loadUrlExternalBrowser(String url)
    {
		// startActivity throws ActivityNotFoundException if no installed app handles the URL.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); 
    	this.startActivity(i); 
    }
    
    private class mBrowser extends WebViewClient
    {
    	@Override
    	public boolean shouldOverrideUrlLoading(WebView view, String url)
    	{
    		// Returning false lets the web view load each link itself instead of passing it to
    		// another app.
    		return false; 
    	}
    	
    	@Override
    	public void onPageFinished(WebView view, String url)
    	{
    		// Show parent view
    		frame.setVisibility(View.VISIBLE); 
    		// Pass loaded url to native side
    		WebFormCallback(url); 
    		// Show close button only for external urls
    		if( url.indexOf(main_domain) == -1 )
    		{
    			// Built once and reused. It is a square 5% of screen width in the top right
    			// corner: a 1080-pixel-wide screen gives 54 pixels, placed at x = 1026.
    			if( closeButton == null )
    			{
    				int screenWidth = getWindowManager().getDefaultDisplay().getWidth(); 
    				int buttonWidth = (int) (screenWidth * 0.05) ;  
    				closeButton = new Button(context); 
    				frame.addView(closeButton);
    				closeButton.getLayoutParams().width  = buttonWidth;
    				closeButton.getLayoutParams().height = buttonWidth;
    				closeButton.setX(screenWidth - buttonWidth);
    				closeButton.setY(0);
    				closeButton.setBackgroundResource(R.drawable.com_facebook_close);
    				closeButton.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
		    				// Closing goes to the native side through the same callback used for
		    				// loaded URLs; the overlay is not hidden here.
		    				WebFormCallback("#ng-command:{\"close\":\"true\"}"); 
						}
    				});
    			}
    			closeButton.setVisibility(View.VISIBLE); 
    		}
    		else
    		{
    			// On pages of main_domain an existing close button is hidden again.
    			if( closeButton != null )
    				closeButton.setVisibility(View.GONE); 
    		}
    	}
    }
    private String getTopActivityStackName() {
        ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
        PackageManager pm = this.getPackageManager();
        
        // Package of the top activity in the first running task; the dialog title is that app's
        // label.
        String activityName = am.getRunningTasks(1).get(0).topActivity.getPackageName();
        ApplicationInfo ai;         
        try {
                ai = pm.getApplicationInfo(activityName, 0);
        } catch (Exception e) {
                ai = null;
        }
        // Falls back to "(unknown)" when the package lookup throws.
        return (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
    }
    
    // Pass main configuration of device to native engine
	private void setupDeviceConfiguration()
	{
		Display display 	 = getWindowManager().getDefaultDisplay(); 
		DisplayMetrics metrics = new DisplayMetrics(); 
		display.getMetrics(metrics); 
		
		int width, height; 
		// getSize needs API 13; older releases use the display's own width and height getters.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2 )
		{
			Point size = new Point(); 
			display.getSize(size); 
			width  = size.x; 
			height = size.y; 
		}
		else
		{
			width  = display.getWidth(); 
			height = display.getHeight(); 
		}
		// Pixels divided by dots per inch gives the physical size in inches: 1080 pixels at 420
		// dpi is about 2.57.
		float xdp = width / metrics.xdpi;
		float ydp = height / metrics.ydpi; 
		
		// Memory 
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo(); 
		ActivityManager am                 = (ActivityManager) getSystemService(ACTIVITY_SERVICE); 
		am.getMemoryInfo(memInfo);
		// 1048576 is 1024 × 1024, so bytes become MiB: 3221225472 bytes gives 3072.
		long memMB = memInfo.totalMem / 1048576L;
		
		// Get web view user agent
		WebView view = new WebView(this); 
		String userAgent = view.getSettings().getUserAgentString(); 
		view.destroy(); 
		
		// Setup device configuration
		setDeviceConfiguration(Build.VERSION.RELEASE, 
							   getDeviceName(), 
							   getUuid(), 
							   width, 
							   height, 
							   xdp,
							   ydp,
							   userAgent, 
							   memMB);
	}

	private String getDeviceName()
	{
		  String manufacturer = Build.MANUFACTURER; 
		  String model        = Build.MODEL; 
		  // Avoids naming the maker twice: "Acme" with model "Acme X1" gives "Acme X1", and "Acme"
		  // with "X1" gives "Acme X1" too.
		  if (model.startsWith(manufacturer)) 
		  { 
		    return model; 
		  } 
		  else 
		  { 
		    return manufacturer + " " + model; 
		  } 
	}
	
	private String getUuid()
	{
        // The first call derives an id, hashes it with SHA-1 into 40 hex characters and stores it;
        // later calls return the stored value. If hashing throws, the raw id is returned unstored,
        // so the next call derives it again.
        SharedPreferences prefs = getSharedPreferences("default.settings", Context.MODE_PRIVATE);
        String uuid = prefs.getString("UUID", null);
        if (uuid == null) {
            // Not in prefs, check Settings.Secure
            uuid = Settings.Secure.getString( getContentResolver(), Settings.Secure.ANDROID_ID );
            // Falls back to a random UUID when ANDROID_ID is null or equals this listed value.
            if (uuid == null || uuid.equals("9774d56d682e549c")) {
                // Android ID is null or broken, generate an UUID.
                uuid = UUID.randomUUID().toString();
            }
            
            try 
            {
				MessageDigest messageDigest = MessageDigest.getInstance( "SHA-1" ); 
				byte[] bytes                = messageDigest.digest(uuid.getBytes()); 
				uuid						= byteArray2Hex(bytes); 
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("UUID", uuid);
				editor.commit();
			} catch (Exception e) {
				// Hashing failed, keep the unhashed id
			}
        }
        return uuid; 
	}
	
	private static String byteArray2Hex( final byte[] aHash ) 
	{
	    Formatter formatter = new Formatter();
	    for (byte b : aHash) 
	    {
	        // Formatter treats a byte as unsigned for %x, so -1 becomes "ff" and 10 becomes "0a".
	        formatter.format("%02x", b);
	    }
	    return formatter.toString();
	}

	// Get all game resources, based from assets folder
	private String GetAssets(AssetManager mgr) 
	{ 
	  String path = ""; 
	  // On IOException the native side receives an empty asset list.
	  try( InputStream is = mgr.open("index.txt", AssetManager.ACCESS_BUFFER) )
	  { 
		  path = readFile(is);
	  }
	  catch(IOException e)
	  { 
	    System.out.println("Exception while accessing assets: " + e.toString()); 
	    e.printStackTrace(); 
	  } 
	  return path; 
	} 

	private String GetAssets() 
	{ 
		return GetAssets(getResources().getAssets()); 
	} 

	private static String readFile(InputStream in) throws IOException 
	{ 
        // The buffer is sized from available() and filled by one read; the bytes are decoded with
        // the platform default charset.
        byte[] buffer = new byte[in.available()]; 
        in.read(buffer, 0, buffer.length); 
        return new String(buffer); 
	} 
	
    @Override 
    protected void onActivityResult (int requestCode, int resultCode, Intent data)
    {
    	// IABService sees the result first; when it reports the result as handled, the superclass
    	// is not called.
    	if( iabservice != null && iabservice.handleActivityResult(requestCode, resultCode, data) )
    	{
    		
    	}
    	else
    	{
    		super.onActivityResult(requestCode, resultCode, data); 
    	}
    }
	
}
