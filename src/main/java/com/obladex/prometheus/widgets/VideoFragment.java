/*
 * An abstract fragment that plays one video with no media controller, with subclasses supplying
 * the path through getVideoPath. onCreateView reads the required "position" argument, inflates the
 * layout and prepares the VideoView. play, resume and release use that VideoView, so they must run
 * only after onCreateView, since before it the field is null.
 */
package com.obladex.prometheus.widgets;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.obladex.prometheus.R;

public abstract class VideoFragment extends Fragment {

  private static final String TAG = "VideoFragment";

  protected Context context;

  protected int position;

  private VideoView videoView;

  public abstract String getVideoPath();

  public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
    context = getActivity();
    Bundle args = getArguments();
    // The fragment must be created with an arguments bundle, because a null bundle throws here; a
    // missing "position" key reads as 0.
    position = args.getInt("position");
    View root = inflater.inflate(R.layout.fragment_video, null);
    videoView = (VideoView) root.findViewById(R.id.fragment_videoview);
    videoView.setVideoPath(getVideoPath());
    videoView.setMediaController(null);
    videoView.requestFocus();
    return root;
  }

  public void play(){
    Log.d(TAG, "play");
    // start runs later from the view's message queue, and it is skipped when the video is already
    // playing.
    videoView.post(new Runnable() {
      @Override
      public void run() {
        Log.d(TAG, "start play");
        if(!videoView.isPlaying()){
          videoView.start();
        }
      }
    });
  }

  public void resume(){
    // resume reopens the video, and start then begins playback.
    videoView.resume();
    videoView.start();
  }

  public void release() {
    // Stops playback; play or resume can be called afterwards.
    videoView.stopPlayback();
  }

  @Override
  public void onResume() {
    super.onResume();
    Log.d(TAG, "onResume");
  }

}
