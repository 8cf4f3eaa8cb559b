/*
 * Plays a collar setup video chosen by the collar_type extra, streaming it into a VideoView behind
 * a non-cancelable buffering dialog. The playback position is kept in stopPosition: it is saved to
 * the state bundle, restored in onCreate, and used to seek once the player is prepared and on
 * resume. Touching the video shows overlay controls that hide again after two seconds. The play
 * control toggles pause, and the rewind control jumps back ten seconds. When the video ends the
 * screen finishes with RESULT_OK; the back key leaves early only when can_exit was passed as true.
 */
package tordevik.com.android.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;
import android.widget.VideoView;

import tordevik.com.android.R;
import tordevik.com.android.common.Constants;

public class VideoViewActivity extends Activity implements View.OnClickListener
{

    VideoView videoview;
    ProgressDialog pDialog;
    RelativeLayout controlsLayout;
    ImageView playIV, backIV;
    String videoURL;
    Handler mHandler = new Handler();
    /**
     * One stream address for each collar_type value, 1, 2 and 3.
     */
    String videoURLSmall = Constants.COLLAR_VIDEO_URL + "collar_setup_01.mp4";
    String videoURLMedium = Constants.COLLAR_VIDEO_URL + "collar_setup_02.mp4";
    String videoURLLarge = Constants.COLLAR_VIDEO_URL + "collar_setup_03.mp4";

    /**
     * Playback position in milliseconds, as given by VideoView.getCurrentPosition.
     */
    private int stopPosition = 0;


    /**
     * When false, the back key only shows a toast, so the user has to watch to the end.
     */
    private boolean canExit;

    
    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.videoview_main);

        if (savedInstanceState != null)
        {
            stopPosition = savedInstanceState.getInt("VIDEO_DURATION");
        }

        // Defaults to 1, and any unlisted value also falls back to the first video.
        final int collarType = getIntent().getIntExtra("collar_type", 1);
        canExit = getIntent().getBooleanExtra("can_exit", false);

        switch (collarType)
        {
            case 1:
                videoURL = videoURLSmall;
                break;
            case 2:
                videoURL = videoURLMedium;
                break;
            case 3:
                videoURL = videoURLLarge;
                break;
            default:
                videoURL = videoURLSmall;
        }

        videoview = (VideoView) findViewById(R.id.video_view);
        controlsLayout = (RelativeLayout) findViewById(R.id.controls_layout);
        playIV = (ImageView) findViewById(R.id.play);
        backIV = (ImageView) findViewById(R.id.back_10);

        // Creating Object of ProgressDialog
        pDialog = new ProgressDialog(this);
        // Set Progress Dialog Title
        pDialog.setTitle(R.string.video_buffer_title);
        pDialog.setMessage(getString(R.string.video_buffer));
        pDialog.setIndeterminate(false);
        pDialog.setCancelable(false);

        // Shown before the path is set so it covers buffering; only the prepared listener
        // dismisses it.
        pDialog.show();
        try
        {
            videoview.setVideoPath(videoURL);

        } catch (Exception e)
        {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
        }
        videoview.requestFocus();
        videoview.setOnPreparedListener(mediaPlayer -> {
            // close the progress bar and play the video
            pDialog.dismiss();
            // Seeking here makes playback after a restore resume from the saved position instead
            // of restarting.
            videoview.seekTo(stopPosition);
            videoview.start();
        });

        videoview.setOnCompletionListener(mediaPlayer -> {
            // Reports RESULT_OK whether or not can_exit is set, since only reaching the end leads
            // here.
            setResult(RESULT_OK);
            finish();
        });

        videoview.setOnTouchListener((view, motionEvent) -> {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN)
            {
                // Removing the pending hide before posting a new one keeps the controls up for
                // 2000 ms after the latest touch, not the first.
                mHandler.removeCallbacks(hideControlsRunnable);
                controlsLayout.setVisibility(View.VISIBLE);
                mHandler.postDelayed(hideControlsRunnable, 2000);
            }
            // Returning false leaves the touch event unconsumed, so the view's own handling still
            // runs.
            return false;
        });

        controlsLayout.setOnClickListener(this);
        playIV.setOnClickListener(this);
        backIV.setOnClickListener(this);
    }

    private Runnable hideControlsRunnable = new Runnable()
    {
        
        @Override
        public void run()
        {
            controlsLayout.setVisibility(View.GONE);
        }
    };


    
    @Override
    public void onBackPressed()
    {
        if (canExit)
        {
            finish();
        } else
        {
            Toast.makeText(this, R.string.complete_video, Toast.LENGTH_SHORT).show();
        }
    }

    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (videoview != null)
        {
            // Pausing before reading the position keeps the saved value from drifting past what
            // the user saw.
            videoview.pause();
            stopPosition = videoview.getCurrentPosition();
            outState.putInt("VIDEO_DURATION", stopPosition);
        }


    }

    
    @Override
    protected void onPause()
    {
        super.onPause();

    }

    
    @Override
    protected void onResume()
    {
        super.onResume();
        // Restarts only if not already playing, seeking to the last saved position.
        if (videoview != null && !videoview.isPlaying())
        {
            videoview.seekTo(stopPosition);
            videoview.start();
        }
    }

    
    @Override
    public void onClick(View v)
    {
        Log.d("VideoViewActivity", "OnClick listener " + v);
        int id = v.getId();
        switch (id)
        {
            case R.id.video_view:
                controlsLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.controls_layout:
                controlsLayout.setVisibility(View.GONE);
                break;
            case R.id.play:
            {
                // The icon shows the action the next tap will perform: play while paused, pause
                // while playing.
                if (videoview.isPlaying())
                {
                    videoview.pause();
                    playIV.setImageResource(R.drawable.video_play);
                } else
                {
                    videoview.start();
                    playIV.setImageResource(R.drawable.video_pause);
                }
            }
            break;
            case R.id.back_10:
            {
                int currentPos = videoview.getCurrentPosition();
                // Rewinds 10 s but never below zero: at 7000 ms it seeks to 0, and at 25000 ms it
                // seeks to 15000.
                if (currentPos < 10000)
                {
                    videoview.seekTo(0);
                } else
                {
                    videoview.seekTo(currentPos - 10000);
                }
            }
        }
    }
}
