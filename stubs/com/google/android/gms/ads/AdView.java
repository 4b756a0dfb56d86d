/*
 * Stand-in for the ad service's banner view (not served; an ad service): a plain view that keeps
 * the last request and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
  public AdRequest lastRequest;

  public AdView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public void loadAd(AdRequest adRequest) {
    // Only keeps it, unlike AdView, which requests an ad.
    lastRequest = adRequest;
  }

  public void pause() {
  }

  public void resume() {
  }

  public void destroy() {
  }
}
