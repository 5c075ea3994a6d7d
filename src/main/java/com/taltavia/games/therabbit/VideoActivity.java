/*
 * Plays a video full screen from the url extra and finishes when playback completes or the skip
 * button is tapped. The skip button sits at the top right, hidden and disabled for the first five
 * seconds. finish stops playback and clears the static instance, and onDestroy then tells
 * TheRabbit's GL view that the video is over. TheRabbit starts this activity for a result, and its
 * onActivityResult marks the video as returned.
 */
package com.taltavia.games.therabbit;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.taltavia.games.theship.dd.R;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class VideoActivity extends Activity implements MediaPlayer.OnCompletionListener {

  private VideoView view = null;
  private ImageView iv = null;
  
  public static VideoActivity instance;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    instance = this;
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
    		WindowManager.LayoutParams.FLAG_FULLSCREEN);
    
    view = new VideoView(this);
    view.setOnCompletionListener(this);
    
    // getExtras must not be null here; playVideo4Android puts url and skip, and only url is read.
    String url = getIntent().getExtras().getString("url");
    
    view.setVideoURI(Uri.parse(url));
    view.start();

    RelativeLayout layout = new RelativeLayout(getBaseContext());

    //	Skip Button
    RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.WRAP_CONTENT,
            RelativeLayout.LayoutParams.WRAP_CONTENT);
    param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    
    iv = new ImageView(getBaseContext());
    iv.setImageDrawable(getResources().getDrawable(R.raw.skip_btn));
    iv.setClickable(true);
    iv.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View arg0) {
        	// finish sets view to null, so a tap after finishing does nothing.
        	if ( view != null )
        	{
        		finish();
        	}
        }
    });

    //	Scale the skip button down and keep it hidden and disabled until the delay below
    iv.setScaleX(0.6f);
    iv.setScaleY(0.6f);
    iv.setX(-10);
    iv.setY(-10);
    iv.setAlpha(0);
    iv.setEnabled(false);

    //	Adding the views to the layout
    layout.addView(view);
    layout.addView(iv, param);

    Runnable runnable = new Runnable()
    {
        @Override
        public void run() {

            Log.d("test", "test>>>>>>>> show imageView");
            iv.setAlpha(255);
            iv.setEnabled(true);
        }
    };
    
    Handler handler = new Handler();
    // After 5 * 1000 = 5000 ms on the main thread the skip button is shown and enabled, and until
    // then it ignores taps because it is disabled.
    handler.postDelayed(runnable, 5*1000);
    
    setContentView(layout);
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
	finish();
  }
  
  @Override
  public void finish ()
  {
	  instance = null;
	  // Both onCompletion and the skip tap arrive here, and playback is stopped before the view
	  // reference is dropped.
	  view.stopPlayback();
	  view.clearFocus();
	  view = null;
	  super.finish();
  }
  
  @Override
  public void onDestroy(){
  	super.onDestroy();
  	// Runs after super.onDestroy and tells the GL view that TheRabbit created in onCreateView that
  	// the video is over.
  	Cocos2dxGLSurfaceView cocosGlView = TheRabbit.instance.mGLSurfaceView;
  	if( cocosGlView != null )
  	{
  		cocosGlView.onVideoFinish();
  	}
  }
}
