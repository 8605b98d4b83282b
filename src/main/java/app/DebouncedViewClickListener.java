/*
 * View click listener that passes clicks to onDebouncedClick at most once per interval, 300 ms by
 * default. Exceptions thrown by the handler are swallowed.
 */
package app;

import android.os.SystemClock;
import android.view.View;

public abstract class DebouncedViewClickListener implements View.OnClickListener
{
 public long lastClickTime;
 /**
  * Minimum gap in milliseconds. Clicks that come sooner are dropped, not delayed.
  */
 public long intervalMillis;

 public DebouncedViewClickListener()
 {
  this(300);
 }

 public DebouncedViewClickListener(long intervalMillis)
 {
  this.intervalMillis = intervalMillis;
 }

 @Override
 public final void onClick(View v)
 {
  try {
   long now = SystemClock.uptimeMillis();

   // ignore clicks that follow the previous one within the interval
   if (now - lastClickTime < intervalMillis) return;

   lastClickTime = now;
   onDebouncedClick(v);
  } catch (Throwable e) {}
 }
 
 public abstract void onDebouncedClick(View view);
}
