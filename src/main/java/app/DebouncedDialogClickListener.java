/*
 * Dialog click listener that passes a click to onDebouncedClick only when at least 500 ms have
 * passed since the last one it passed.
 */
package app;

import android.content.DialogInterface;
import android.os.SystemClock;

public abstract class DebouncedDialogClickListener implements
  DialogInterface.OnClickListener
{
 public long lastClickTime;

 @Override
 public final void onClick(DialogInterface dialog, int which)
 {
  try{
   // Uptime is not affected by changes to the wall clock.
   long now = SystemClock.uptimeMillis();

   // ignore clicks that follow the previous one within 500 ms
   if (now - lastClickTime < 500) return;

   lastClickTime = now;
   onDebouncedClick(dialog, which);
  } catch (Throwable e) {}
 }
 
 public abstract void onDebouncedClick(DialogInterface dialog, int which);
}
