/*
 * Dialog anchored to the bottom of the screen that lays out menu items in a grid and closes when
 * the user touches outside it. The constructor inflates the layout and sets up the window, so
 * menuGrid exists before addItem is called.
 */
package app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.gridlayout.widget.GridLayout;

import app.util.Logger;
import app.util.UiUtils;

import com.news.quwen.R;

public class BottomMenuDialog extends Dialog
{
 public GridLayout menuGrid;

 public BottomMenuDialog(@NonNull Context context, int themeResId)
 {
  super(context, themeResId);
  Logger.debug("in");
  initWindow();
  setCanceledOnTouchOutside(true);
 }

 private void initWindow()
 {
  try {
   setContentView(R.layout.bottom_menu);
   menuGrid = findViewById(R.id.menu_grid);
   Logger.debug("grid: " + menuGrid);

   Window window = getWindow();

   window.setGravity(Gravity.BOTTOM);
   window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
   window.setWindowAnimations(R.style.pop_animation);

   // horizontalMargin is a fraction of the screen width. At 3x density, 5 dp is 15 px, and 15 /
   // 1080 is about 0.014.
   WindowManager.LayoutParams params = getWindow().getAttributes();

   params.width = ViewGroup.LayoutParams.MATCH_PARENT;
   params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
   params.horizontalMargin = (float) UiUtils.dpToPx(5) / getContext().getResources().getDisplayMetrics().widthPixels;
   window.setAttributes(params);
  } catch (Throwable e) {Logger.error(e);}
 }

 public void addItem(BottomMenuItem item)
 {
  try{
   Logger.debug("in");

   // Weight 1 on both the row and column spec lets the cells share any spare grid space evenly.
   GridLayout.LayoutParams clp = new GridLayout.LayoutParams(
     GridLayout.spec(GridLayout.UNDEFINED, 1f),
     GridLayout.spec(GridLayout.UNDEFINED, 1f));

   clp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
   clp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
   menuGrid.addView(item.getView(), clp);
   item.setCallback(this);
  } catch (Throwable e) {Logger.error(e); }
 }

 @Override
 public void onCreate(Bundle savedInstanceState)
 {
  super.onCreate(savedInstanceState);

  Logger.debug("in");
 }
}
