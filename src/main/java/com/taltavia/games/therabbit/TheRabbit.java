/*
 * Hosts the Cocos2d-x game activity and exposes static entry points that open browser links,
 * overlay web pages, play a video, restart the process and schedule local notifications. onCreate
 * stores the activity in the static instance and fills the managers and screen metrics that the
 * static methods read, so none of them may run before onCreate. Web overlays live in one
 * FrameLayout added over the GL view. openWebview and openHelpView parse a JSON layout into static
 * fields and then build a WebView on the UI thread, and removeWebView takes it down. Video state
 * flows through isVideoBack, which onActivityResult sets and isVideoFinish reads.
 */
package com.taltavia.games.therabbit;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.taltavia.games.theship.dd.R;

import java.util.Calendar;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class TheRabbit extends Cocos2dxActivity{
	/**
	 * The running activity, set first thing in onCreate; the static methods below dereference it,
	 * and restart sets it back to null before exiting.
	 */
	public static TheRabbit instance = null;
	/**
	 * True once a video has come back, set by onActivityResult or by the pre-ICS path of
	 * playVideo4Android; isVideoFinish reads it and setVideoState clears it.
	 */
	public static Boolean isVideoBack = false;
	public static WebView m_webView = null;
	public static ProgressDialog m_dialog = null;
	public static FrameLayout m_webLayout = null;
	public static LinearLayout m_topLayout = null;
	/**
	 * Layout params of m_webLayout, passed to addContentView in onCreate; the overlay methods
	 * resize and move that container by changing these fields in place rather than making new
	 * params.
	 */
	public static FrameLayout.LayoutParams m_lytp = null;
	public static JSONObject m_urlJsonStr = null;
	public static String m_urlStr;
	/**
	 * Screen size in pixels and the overlay geometry last parsed by openWebview or openHelpView;
	 * the UI runnables read these statics when they run, so a second call made before the first
	 * runnable runs changes what that runnable uses.
	 */
	public static float m_screenWidth;
	public static float m_screenHeight;
	public static float m_scaleX;
	public static float m_scaleY;
	public static float m_webOffX;
	public static float m_webOffY;
	public static float m_webW;
	public static float m_webH;
	
	public Cocos2dxGLSurfaceView mGLSurfaceView;
	private PowerManager.WakeLock mWakeLock; 
	private Boolean isInit = false; //第一次启动
	private Boolean luaInit = false;//lua初始化
	
	/**
	 * Filled in onCreate and used by send and cancel, which therefore need the activity to have
	 * been created.
	 */
	private static NotificationManager nm;
	private static AlarmManager am;
	public static String app_name;
	private static String package_name;
	
	static {
		// Loads the native library named game once, when the class is first loaded and before
		// onCreate runs.
		System.loadLibrary("game");
	}
	
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before getApplicationName below, which reads the label through instance.
		instance = this;
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
    	// The screen-bright wake lock keeps the display on while the game is in front; onPause
    	// releases it and onResume acquires a new one.
    	mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getCanonicalName());
    	mWakeLock.acquire();
    	m_webLayout = new FrameLayout(this);
		// Starts as a centered 100 by 100 container, and the overlay methods later resize it to
		// the web view's size.
		m_lytp = new FrameLayout.LayoutParams(100, 100);
		m_lytp.gravity = Gravity.CENTER;
    	addContentView(m_webLayout, m_lytp);
    	
    	WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		m_screenWidth  = display.getWidth();
		m_screenHeight = display.getHeight();
		// Scale is the screen size divided by 1136 and 640; a 1920 by 1080 screen gives about
		// 1.690 and 1.6875.
		m_scaleX = m_screenWidth/1136;
		m_scaleY = m_screenHeight/640;
		
		nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears notifications this app left showing, so opening the game removes reminders
		// already posted; alarms scheduled by send stay in place.
		nm.cancelAll();
		am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
		app_name = getApplicationName();
		package_name = getPackageName();
	}
    
    @Override
    public void onPause() {
		super.onPause();		 
		// Pairs with onResume, which acquires only when the field is null, so a lock is never
		// released twice.
		if (mWakeLock != null)
		{
			mWakeLock.release();
			mWakeLock = null;
		}	
	}
    
    @Override
	public void onResume()
	{
		super.onResume();
		if (mWakeLock == null) {
	    	PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
	    	mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, getClass().getCanonicalName());
	    	mWakeLock.acquire();
		}
		// Calls onWindowFocusChanged(true) on each resume, whatever the real focus state.
		onWindowFocusChanged(true);	
	}

	@Override
	public boolean isVideoFinish()
    {
        // Returns true only when a video has come back and isInit is false; once the pre-ICS path
        // of playVideo4Android sets isInit, this returns false from then on, since that path
        // reports completion to Lua itself.
        if ( isVideoBack == false || isInit == true )
        {
            return false;
        }
        
        return true;
    }
	
	@Override
    public boolean isLuaInit()
    {
        return luaInit;
    }

    @Override
    public void setVideoState()
    {
        isVideoBack = false;
    }
    
    public static String getApplicationName() {
        // labelRes is the string resource of the application label, and getString resolves it for
        // the current locale.
        int stringId = instance.getApplicationContext().getApplicationInfo().labelRes;
        return instance.getApplicationContext().getString(stringId);
    }
    
    public static String getUUID()
	{
		return UUID.randomUUID().toString();
	}
    
    public static String getDeviceName()
    {
        return Build.MODEL;
    }
    
    public static void turnToPage( String url )
	{
		m_urlStr = url;
		// The runnable reads m_urlStr when it runs on the UI thread, so it opens whatever url was
		// stored last.
		instance.runOnUiThread( new Runnable() {
			public void run() {
				Uri uri = Uri.parse(m_urlStr);
				Intent it = new Intent(Intent.ACTION_VIEW, uri);
				instance.startActivity(it);
			}
		});
	}
    
    public static void openWebview( String jsonUrl ) throws JSONException
	{
		// Invalid JSON makes the JSONObject constructor throw JSONException, which goes to the
		// caller; without a url key the method logs and returns without touching the layout.
		m_urlJsonStr = new JSONObject( jsonUrl );
		if ( m_urlJsonStr == null )
		{
			Log.d("openWebView","json string is empty");
			return;
		}
		if ( !m_urlJsonStr.has("url") )
		{
			Log.d("openWebView","json string url is empty");
			return;
		}
		m_urlStr = m_urlJsonStr.getString("url");
		// Each setting is taken only when both keys of its pair are present, and otherwise the
		// pair falls back to defaults, so sx alone is ignored.
		if ( m_urlJsonStr.has("sx") && m_urlJsonStr.has("sy") )
		{
			m_scaleX = (float)m_urlJsonStr.getDouble("sx");
			m_scaleY = (float)m_urlJsonStr.getDouble("sy");
		} else {
			// Recomputes the screen scale so values left by an earlier call with sx and sy do not
			// carry over.
			m_scaleX = m_screenWidth/1136;
			m_scaleY = m_screenHeight/640;
		}
		if ( m_urlJsonStr.has("offx") && m_urlJsonStr.has("offy"))
		{
			m_webOffX = (float)m_urlJsonStr.getDouble("offx");
			m_webOffY = (float)m_urlJsonStr.getDouble("offy");
		} else {
			m_webOffX = 0;
			m_webOffY = -5;
		}
		if ( m_urlJsonStr.has("w") && m_urlJsonStr.has("h"))
		{
			m_webW = (float)m_urlJsonStr.getDouble("w");
			m_webH = (float)m_urlJsonStr.getDouble("h");
		} else {
			m_webW = 712;
			m_webH = 472;
		}
		Log.d("openWebView","url="+m_urlStr + " sx="+m_scaleX+" sy="+m_scaleY+" w="+m_webW+" h="+m_webH+" offx="+m_webOffX+" offy="+m_webOffY);
		
		instance.runOnUiThread( new Runnable() {
			public void run() {
				m_lytp.leftMargin = (int)m_webOffX;
				// Left margin is used unscaled while top margin, width and height are scaled; with
				// defaults on a 1920 by 1080 screen, topMargin is (int)(1.6875 * -5) = -8 after
				// truncation toward zero, width (int)(1.690 * 712) = 1203 and height (int)(1.6875
				// * 472) = 796.
				m_lytp.topMargin = (int)(m_scaleY*m_webOffY);
				m_lytp.width = (int)(m_scaleX * m_webW);
				m_lytp.height = (int)(m_scaleY * m_webH);
				m_webView = new WebView( instance );
				m_webView.getSettings().setJavaScriptEnabled(true);
				m_webView.getSettings().setSupportZoom(true);
				m_webView.getSettings().setBuiltInZoomControls(true);
				m_webView.setBackgroundColor(Color.TRANSPARENT);
				// Clears the cache, disk files included, on every open so the page is fetched
				// fresh.
				m_webView.clearCache(true);
				// setInitialScale takes a percentage, so a scale of 1.690 becomes 169.
				m_webView.setInitialScale((int)(m_scaleX*100));
				m_webView.loadUrl(m_urlStr);
				m_webView.requestFocus();
				// Keep navigation inside this WebView; tel: links are ignored
				m_webView.setWebViewClient( new WebViewClient()
				{
					@Override
					public boolean shouldOverrideUrlLoading( WebView view, String url )
					{
						// Returning true for every URL stops the WebView from handling navigation
						// itself; indexOf matches tel: anywhere in the URL, not only at its start.
						if ( url.indexOf("tel:") < 0 )
						{
							view.loadUrl( url );
						}
						return true;
					}
					
					@Override  
					public void onPageFinished(WebView view, String url){
					}
				});
				
				// The WebView is wrapped in a vertical LinearLayout, and that wrapper is what
				// removeWebView later detaches from m_webLayout.
				m_topLayout = new LinearLayout(instance);
				m_topLayout.setOrientation(LinearLayout.VERTICAL);
				m_topLayout.addView(m_webView);
				m_webLayout.addView(m_topLayout); 
			}
		});
	}
    
    /**
     * Same flow as openWebview with its own defaults of offy 2, width 870 and height 472, and no
     * initial scale set on the WebView.
     */
    public static void openHelpView( String jsonUrl ) throws JSONException
	{
		m_urlJsonStr = new JSONObject( jsonUrl );
		if ( m_urlJsonStr == null )
		{
			Log.d("openHelpView","json string is empty");
			return;
		}
		
		if ( !m_urlJsonStr.has("url") )
		{
			Log.d("openHelpView","json string url is empty");
			return;
		}
		m_urlStr = m_urlJsonStr.getString("url");
		if ( m_urlJsonStr.has("sx") && m_urlJsonStr.has("sy") )
		{
			m_scaleX = (float)m_urlJsonStr.getDouble("sx");
			m_scaleY = (float)m_urlJsonStr.getDouble("sy");
		} else {
			m_scaleX = m_screenWidth/1136;
			m_scaleY = m_screenHeight/640;
		}
		if ( m_urlJsonStr.has("offx") && m_urlJsonStr.has("offy"))
		{
			m_webOffX = (float)m_urlJsonStr.getDouble("offx");
			m_webOffY = (float)m_urlJsonStr.getDouble("offy");
		} else {
			m_webOffX = 0;
			m_webOffY = 2;
		}
		if ( m_urlJsonStr.has("w") && m_urlJsonStr.has("h"))
		{
			m_webW = (float)m_urlJsonStr.getDouble("w");
			m_webH = (float)m_urlJsonStr.getDouble("h");
		} else {
			m_webW = 870;
			m_webH = 472;
		}
		Log.d("openWebView","url="+m_urlStr + " sx="+m_scaleX+" sy="+m_scaleY+" w="+m_webW+" h="+m_webH+" offx="+m_webOffX+" offy="+m_webOffY);
		
		instance.runOnUiThread( new Runnable() {
			public void run() {
				m_lytp.leftMargin = (int)m_webOffX;
				m_lytp.topMargin = (int)(m_scaleY*m_webOffY);
				m_lytp.width = (int)(m_scaleX * m_webW);
				m_lytp.height = (int)(m_scaleY * m_webH);
				m_webView = new WebView( instance );
				m_webView.getSettings().setJavaScriptEnabled(true);
				m_webView.getSettings().setSupportZoom(true);
				m_webView.getSettings().setBuiltInZoomControls(true);
				m_webView.setBackgroundColor(Color.TRANSPARENT);
				m_webView.clearCache(true);
				m_webView.loadUrl(m_urlStr);
				m_webView.requestFocus();
				// Keep navigation inside this WebView; tel: links are ignored
				m_webView.setWebViewClient( new WebViewClient()
				{
					@Override
					public boolean shouldOverrideUrlLoading( WebView view, String url )
					{
						if ( url.indexOf("tel:") < 0 )
						{
							view.loadUrl( url );
						}
						return true;
					}
					
					@Override  
					public void onPageFinished(WebView view, String url){
					}
				});
				
				m_topLayout = new LinearLayout(instance);
				m_topLayout.setOrientation(LinearLayout.VERTICAL);
				m_topLayout.addView(m_webView);
				m_webLayout.addView(m_topLayout); 
			}
		});
	}
    
    public static void removeWebView()
	{
		instance.runOnUiThread( new Runnable(){
			@Override
			public void run() {
				// Hands focus back to the GL view before the overlay is taken down.
				getGLSurfaceView().requestFocus();
				if ( m_topLayout != null ) {
					// Detaches the wrapper from the container first, then removes the WebView from
					// the wrapper and destroys it.
					m_webLayout.removeView(m_topLayout);
					m_topLayout.destroyDrawingCache();
				}
				if ( m_webView != null )
				{
					m_topLayout.removeView(m_webView);
					m_webView.destroy();
				}
			}
		});
	}
    
    public static void playVideo4Android(String url, String skipName) {
    	// API 14 and later play the video in VideoActivity with request code 1, which
    	// onActivityResult matches; older versions skip playback, mark the video as returned, set
    	// isInit and call the Lua global movieCallBack with "1".
    	if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH )
        {
        	Intent intent = new Intent(instance, VideoActivity.class);
	        intent.putExtra("url", url);
	        intent.putExtra("skip", skipName);
	        instance.startActivityForResult(intent, 1);
        }else 
        {
            isVideoBack = true;
            instance.isInit = true;
            Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString("movieCallBack", "1");
        }
	}
    
    public static void restart()
    {
    	// Schedules a RestartReceiver broadcast 100 ms ahead and then ends the process; the alarm
    	// is held by the system and so outlives System.exit, which is why it must be set first.
    	Intent in = new Intent(instance, RestartReceiver.class);
    	
    	PendingIntent pi = PendingIntent.getBroadcast(instance, 0, in, 0);
    	
        Calendar c = Calendar.getInstance();
        // 100 ms from now
        c.setTimeInMillis(System.currentTimeMillis());
        c.add(Calendar.MILLISECOND, 100);
        
        AlarmManager am = (AlarmManager)instance.getSystemService(Context.ALARM_SERVICE);
        // RTC does not wake the device, so if it is asleep the relaunch waits until it wakes.
        am.set(AlarmManager.RTC, c.getTimeInMillis(), pi);
        
    	// Clearing instance first makes setLuaInit treat the activity as gone.
    	instance = null;
        Cocos2dxActivity.restart();
        System.exit(0);
    }
    
    public static void setLuaInit()
    {
        // The null check keeps calls made after restart from throwing.
        if (instance != null)
        {
            instance.luaInit = true;
        }
    }
    
    
    // Judge whether support OpenGL ES 2.0.
  	private static boolean detectOpenGLES20() {
  		ActivityManager am = (ActivityManager)instance.getSystemService(Context.ACTIVITY_SERVICE);
  		ConfigurationInfo info = am.getDeviceConfigurationInfo();
  		// reqGlEsVersion packs the major version in the upper 16 bits, so 0x20000 is version 2.0.
  		return (info.reqGlEsVersion >= 0x20000);
  	}
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // Request code 1 is the video launch, and any result code, skip or completion alike, marks
	    // the video as returned.
	    switch(requestCode) {
	        case 1:
	            isVideoBack = true;
	        default:
	            break;
	    }
	}
	
	@Override
	protected void onStart()
	{
	    super.onStart();
	}
	
	@Override
	protected void onStop()
	{
	    super.onStop();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
		// Back skips super, so the activity's default back handling is not started from here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Builds a broadcast with the extras DelayNotificationReceiver reads, all as strings, and
	 * schedules it by id: integer division id / 1000 picks the mode, so 1000 to 1999 fire today at
	 * hour:00, 2000 to 2999 today at hour:min, and any other id, 0 to 999 included, fires delay
	 * seconds from now.
	 */
	public static void send(String message, int id, int delay, int hour, int min) {
    	
    	Intent in = new Intent("TUISONG");
    	in.putExtra("msg", message);
    	in.putExtra("id", String.valueOf(id));
    	in.putExtra("app_name", app_name);
    	in.putExtra("package_name", package_name);
    	in.putExtra("icon", String.valueOf(R.drawable.icon));
    	
    	if(id/1000 == 1)
        {
	    	// The PendingIntent request code is the id, so each id has its own alarm, and sending
	    	// the same id again replaces the earlier alarm and its extras.
	    	PendingIntent pi = PendingIntent.getBroadcast(instance, id, in, PendingIntent.FLAG_UPDATE_CURRENT);
	        Calendar c = Calendar.getInstance();
	        // Today at the given hour, only if that time is still ahead
	        c.setTimeInMillis(System.currentTimeMillis());
	        c.set(Calendar.HOUR_OF_DAY, hour);
	        c.set(Calendar.MINUTE, 0);
	        c.set(Calendar.SECOND, 0);
	        c.set(Calendar.MILLISECOND, 0);
	        // With hour 20 at 15:30 the alarm is set for 20:00 today; with hour 9 that time has
	        // passed and nothing is scheduled, not even for tomorrow.
	        if(System.currentTimeMillis()<=c.getTimeInMillis())
	        {
	        	am.set(AlarmManager.RTC, c.getTimeInMillis(), pi);
	        }
        }else if(id/1000 == 2)
        {
        	PendingIntent pi = PendingIntent.getBroadcast(instance, id, in, PendingIntent.FLAG_UPDATE_CURRENT);
	        Calendar c = Calendar.getInstance();
	        // Today at the given hour and minute, only if that time is still ahead
	        c.setTimeInMillis(System.currentTimeMillis());
	        c.set(Calendar.HOUR_OF_DAY, hour);
	        c.set(Calendar.MINUTE, 0);
	        c.set(Calendar.SECOND, 0);
	        c.set(Calendar.MILLISECOND, 0);
	        // min is applied after the minute was zeroed, so hour 18 and min 45 give 18:45:00.000
	        // today.
	        c.set(Calendar.MINUTE, min);
	        if(System.currentTimeMillis()<=c.getTimeInMillis())
	        {
	        	am.set(AlarmManager.RTC, c.getTimeInMillis(), pi);
	        }
        }else
        {
	    	PendingIntent pi = PendingIntent.getBroadcast(instance, id, in, PendingIntent.FLAG_UPDATE_CURRENT);
	        
	        Calendar c = Calendar.getInstance();
	        // delay seconds from now
	        c.setTimeInMillis(System.currentTimeMillis());
	        // delay is in seconds, so 600 fires ten minutes ahead; 0 or a negative value puts the
	        // time at or before now, and AlarmManager then delivers it right away.
	        c.add(Calendar.SECOND, delay);
	        
	        am.set(AlarmManager.RTC, c.getTimeInMillis(), pi);
        }
    }
	public static void cancel(int id)
	{
		// Removes only a notification already posted under this id; an alarm that send scheduled
		// for the same id is not cancelled here.
		nm.cancel(id);
	}
	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		// The view is kept in mGLSurfaceView so getGLSurfaceView and VideoActivity can reach it.
		mGLSurfaceView = new Cocos2dxGLSurfaceView(this);
		// RGB565 with 16-bit depth and 8-bit stencil buffer
		mGLSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		
		return mGLSurfaceView;
	}
	public static Cocos2dxGLSurfaceView getGLSurfaceView () {
    	// Needs instance to be set; it returns the view built in onCreateView.
    	return instance.mGLSurfaceView;
    }
}
