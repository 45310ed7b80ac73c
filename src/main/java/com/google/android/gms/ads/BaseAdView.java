/*
 * Lays out an ad container that measures and centres only its first child, and falls back to the
 * configured ad size when that child is missing or GONE. Listener, size and unit id are not kept
 * in fields of this class but read and written through the AdViewState instance, so each getter
 * returns only what the matching setter stored there.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.internal.AdViewState;
import com.google.android.gms.internal.AdsLogger;

/**
 * ViewGroup that hosts at most one child, centred, and passes the listener, size and unit id
 * through to its state.
 */
public class BaseAdView
  extends ViewGroup
{
  private AdViewState state = new AdViewState();
  
  protected BaseAdView(Context context)
  {
    super(context);
  }
  
  public AdListener getAdListener()
  {
    return state.getAdListener();
  }
  
  public AdSize getAdSize()
  {
    return state.getAdSize();
  }
  
  public String getAdUnitId()
  {
    return state.getAdUnitId();
  }
  
  @Override
  protected void onLayout(boolean changed, int left, int top, int right, int bottom)
  {
    View child = getChildAt(0);
    // A gone child gets no layout pass.
    if ((child != null) && (child.getVisibility() != View.GONE))
    {
      int childWidth = child.getMeasuredWidth();
      int childHeight = child.getMeasuredHeight();
      // Child coordinates are relative to this view, so halving the spare space centres the child:
      // a parent 400 pixels wide and a child 320 wide give childLeft = (400 - 320) / 2 = 40.
      int childLeft = (right - left - childWidth) / 2;
      int childTop = (bottom - top - childHeight) / 2;
      child.layout(childLeft, childTop, childLeft + childWidth, childTop + childHeight);
    }
  }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
  {
    int height = 0;
    View child = getChildAt(0);
    int width;
    if ((child != null) && (child.getVisibility() != View.GONE))
    {
      measureChild(child, widthMeasureSpec, heightMeasureSpec);
      width = child.getMeasuredWidth();
      height = child.getMeasuredHeight();
    }
    else
    {
      // without a visible child, fall back to the configured ad size
      AdSize adSize;
      // A NullPointerException from getAdSize is logged and treated like an unset size, which
      // leaves width and height at 0, so only the suggested minimum counts.
      try
      {
        adSize = getAdSize();
      }
      catch (NullPointerException e)
      {
        AdsLogger.warning("Unable to retrieve ad size.", e);
        adSize = null;
      }
      if (adSize != null)
      {
        Context context = getContext();
        width = adSize.getWidthInPixels(context);
        height = adSize.getHeightInPixels(context);
      }
      else
      {
        width = 0;
      }
    }
    int measuredWidth = Math.max(width, getSuggestedMinimumWidth());
    int measuredHeight = Math.max(height, getSuggestedMinimumHeight());
    // resolveSize lets an EXACTLY spec replace the wanted size and an AT_MOST spec cap it.
    setMeasuredDimension(View.resolveSize(measuredWidth, widthMeasureSpec), View.resolveSize(measuredHeight, heightMeasureSpec));
  }
  
  public void setAdListener(AdListener adListener)
  {
    state.setAdListener(adListener);
  }
  
  public void setAdSize(AdSize adSize)
  {
    // Only one size is kept; it is wrapped in a one-element array for the state.
    state.setAdSizes(new AdSize[] { adSize });
  }
  
  public void setAdUnitId(String adUnitId)
  {
    state.setAdUnitId(adUnitId);
  }
}
