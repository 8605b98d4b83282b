/*
 * Builds a vertical text menu in menuView, inflated once in the constructor, to which addItem()
 * appends items separated by dividers. The same view is shown either in a PopupWindow at a
 * computed position (showAtOffset, showAtAnchor) or inside a Dialog (show). The popupWindow field
 * doubles as the "popup is showing" flag: each show call returns early while it is set, and
 * clearOnDismiss() resets it however the window closes. An item whose listener returns true closes
 * the menu through dismiss(). cancelListener is reached only when the dialog from show() is
 * cancelled.
 */
package app.ui.popup;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.DebouncedViewClickListener;
import app.util.Logger;
import app.util.UiUtils;

import com.news.quwen.R;

import java.util.ArrayList;
import java.util.List;

public class PopupMenu {
    public Context context;
    /**
     * One entry per added item, in display order; dividers are not counted.
     */
    public List<MenuItem2> items = new ArrayList<>();
    public LinearLayout menuView;
    /**
     * Non-null only while a popup shown by this menu is open.
     */
    public PopupWindow popupWindow;
    /**
     * Set by show(); dismissDialog() clears it, dismiss() does not.
     */
    public Dialog dialog;

    public PopupMenu(Context context) {
        this.context = context;
        inflateMenu();
    }

    /**
     * A full-width, 1 px high separator.
     */
    private void addDivider() {
        try {
            View view = LayoutInflater.from(context).inflate(R.layout.popup_menu_divider, null);
            menuView.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
        catch (Throwable ex) {
            Logger.error(ex);
        }
    }

    /**
     * If inflation fails, menuView stays null and later addItem() calls throw.
     */
    private void inflateMenu() {
        try {
            menuView = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.popup_menu, null);
        }
        catch (Throwable ex) {
            Logger.error(ex);
        }
    }

    /**
     * A divider goes before every item except the first, so n items get n-1 dividers. The item is
     * returned so a click listener can be chained on.
     */
    public MenuItem2 addItem(int textResId) {
        MenuItem2 item = new MenuItem2(textResId);

        if (!items.isEmpty()) {
            addDivider();
        }

        menuView.addView(item.itemView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        items.add(item);
        return item;
    }

    /**
     * Clears the field before cancelling, so a second call does nothing. cancel() triggers the
     * dialog's cancel listener, which forwards to cancelListener.
     */
    public void dismissDialog() {
        try {
            Dialog dialog = this.dialog;
            this.dialog = null;
            if (dialog != null) {
                dialog.cancel();
            }
        }
        catch (Throwable ex) {
            Logger.error(ex);
        }
    }

    /**
     * Shows the popup near point (x, y) in the anchor's window coordinates, keeping it inside the
     * anchor's bounds as the rules below describe.
     */
    public void showAtOffset(View anchorView, int x, int y) {
        PopupWindow popupWindow;

        try {
            // A non-null popupWindow means already shown. Closing the popup in any way clears it.
            if (this.popupWindow != null) {
                Logger.debug("(maybe)already shown");
                return;
            }

            Logger.debug(String.format("in: (%s, %s)", x, y));

            // The last argument makes the popup focusable.
            popupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // Registered before showing, so every way the window can close resets the popupWindow
            // field.
            clearOnDismiss(popupWindow);

            int[] loc = new int[] {-1, -1};
            anchorView.getLocationInWindow(loc);
            int width = anchorView.getWidth();
            int height = anchorView.getHeight();

            Logger.debug(String.format("parent: (%s, %s) %sx%s", loc[0], loc[1], width, height));

            // Both specs are UNSPECIFIED, so the measured size is the menu's natural size before
            // it is ever shown.
            menuView.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );

            int offsetX = 0;
            int offsetY = 0;

            // clamp to the anchor's start, or open towards the start when the menu would overflow its end
            if (x < loc[0] + offsetX) {
                x = loc[0] + offsetX;
            }
            else if (x + offsetX + menuView.getMeasuredWidth() > loc[0] + width) {
                // Example: anchor at x 100 with width 300 (ends at 400), menu 150 wide, tap at
                // 320; 320+150 = 470 > 400, so x becomes 170 and the menu ends at the tap point. A
                // tap at 50 would instead be clamped to 100.
                x = x - menuView.getMeasuredWidth();
            }

            // The same rule vertically: clamp to the anchor's top, or open upward when the menu
            // would run past its bottom.
            if (y < loc[1] + offsetY) {
                y = loc[1] + offsetY;
            }
            else if (y + offsetY + menuView.getMeasuredHeight() > loc[1] + height) {
                y = y - menuView.getMeasuredHeight();
            }

            // Set only after all position math succeeds; if anything above throws, the field stays
            // null and a later call can try again.
            this.popupWindow = popupWindow;

            Logger.debug(String.format("out: (%s, %s)", x, y));

            // TOP|LEFT gravity means x and y are measured from the top-left, the same origin as
            // getLocationInWindow().
            popupWindow.showAtLocation(anchorView, Gravity.TOP | Gravity.LEFT, x, y);
        }
        catch (Throwable ex) {
            Logger.error(ex);
        }
    }

    /**
     *
     * @param gravity checked for {@link Gravity#RIGHT} or {@link Gravity#CENTER_HORIZONTAL} and
     *                {@link Gravity#BOTTOM} or {@link Gravity#CENTER_VERTICAL}; otherwise the menu is
     *                placed at the anchor's left and top.
     * @see #showAtOffset
     */
    public void showAtAnchor(View anchorView, int gravity, final Rect offset) {
        PopupWindow popupWindow;

        try {
            if (this.popupWindow != null) {
                Logger.debug("(maybe)already shown");
                return;
            }

            popupWindow = new PopupWindow(menuView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
            clearOnDismiss(popupWindow);

            int[] loc = new int[] {-1, -1};
            anchorView.getLocationInWindow(loc);
            int width = anchorView.getWidth();
            int height = anchorView.getHeight();

            Logger.debug(String.format("parent: (%s, %s) %sx%s", loc[0], loc[1], width, height));

            menuView.measure(
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            );

            final int menuWidth = menuView.getMeasuredWidth();
            final int menuHeight = menuView.getMeasuredHeight();
            Logger.debug(String.format("content: %sx%s", menuWidth, menuHeight));

            // A null offset behaves as all zeros.
            final Rect offset2 = offset == null ? new Rect(0, 0, 0, 0) : offset;
            int x, y;

            // horizontal
            if (UiUtils.hasFlag(gravity, Gravity.RIGHT)) {
                Logger.debug("RIGHT");
                // Right-aligned with the anchor, inset by offset.right. Example: anchor at 100,
                // width 300, menu 120, right 10: x = 100+300-120-10 = 270. RIGHT is tested first,
                // so it wins if CENTER_HORIZONTAL is also set.
                x = loc[0] + width - menuWidth - offset2.right;
            }
            else if (UiUtils.hasFlag(gravity, Gravity.CENTER_HORIZONTAL)) {
                Logger.debug("CENTER_HORIZONTAL");
                // The offset is ignored when centering. Example: (300-120)/2 = 90, so x = 190. The
                // result is negative relative to the anchor when the menu is wider than the
                // anchor.
                x = loc[0] + ((width - menuWidth) / 2);
            }
            else {
                // Default: the anchor's left edge plus offset.left.
                x = loc[0] + offset2.left;
            }

            // vertical
            if (UiUtils.hasFlag(gravity, Gravity.BOTTOM)) {
                Logger.debug("BOTTOM");
                // Bottom-aligned, inset by offset.bottom; BOTTOM is checked before
                // CENTER_VERTICAL.
                y = loc[1] + height - menuHeight - offset2.bottom;
            }
            else if (UiUtils.hasFlag(gravity, Gravity.CENTER_VERTICAL)) {
                Logger.debug("CENTER_VERTICAL");
                // Centered vertically; the offset is ignored.
                y = loc[1] + ((height - menuHeight) / 2);
            }
            else {
                // Default: the anchor's top plus offset.top.
                y = loc[1] + offset2.top;
            }

            this.popupWindow = popupWindow;

            Logger.debug(String.format("out: (%s, %s)", x, y));

            popupWindow.showAtLocation(anchorView, Gravity.TOP | Gravity.LEFT, x, y);
        }
        catch (Throwable ex) {
            Logger.error(ex);
        }
    }

    /**
     * Called only when the dialog from show() is cancelled; the popup paths never call it.
     */
    public OnCancelListener cancelListener;

    public void setCancelListener(OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    /**
     * The identity check keeps a late dismiss callback from an earlier window from clearing the
     * field once it refers to a newer popup.
     */
    private void clearOnDismiss(final PopupWindow popupWindow) {
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (PopupMenu.this.popupWindow == popupWindow) {
                    PopupMenu.this.popupWindow = null;
                }
            }
        });
    }

    public int getItemCount() {
        return items.size();
    }

    /**
     * An inner class, so each item is bound to the menu that created it. The item layout's root
     * must be a TextView, because it is cast to one.
     */
    public class MenuItem2 {

        public OnItemClickListener clickListener;
        public View itemView;
        public TextView textView;

        public MenuItem2(int textResId) {
            itemView = LayoutInflater.from(getContext(PopupMenu.this)).inflate(R.layout.popup_menu_item, null);
            textView = (TextView) itemView;
            textView.setText(textResId);

            itemView.setOnClickListener(new DebouncedViewClickListener() {
                @Override
                public void onDebouncedClick(View view) {
                    try {
                        // A true return closes the menu; false, or no listener, leaves it open.
                        if (MenuItem2.this.clickListener != null && MenuItem2.this.clickListener.onItemClick(MenuItem2.this)) {
                            PopupMenu.this.dismiss();
                        }
                    }
                    catch (Throwable ex) {
                        Logger.error(ex);
                    }
                }
            });
        }

        public MenuItem2 setClickListener(OnItemClickListener clickListener) {
            this.clickListener = clickListener;
            return this;
        }
    }

    /**
     * Closes both the popup and the dialog, each in its own try block so a failure with one still
     * lets the other close. The popup field is cleared first, so its dismiss callback finds
     * nothing to reset. Dialog.dismiss() does not fire the cancel listener.
     */
    public void dismiss() {
        try {
            PopupWindow popupWindow = this.popupWindow;
            this.popupWindow = null;
            if (popupWindow != null) {
                Logger.debug("dismiss popup");
                popupWindow.dismiss();
            }
        }
        catch (Throwable ex) {
            Logger.error(ex);
        }

        try {
            Dialog dialog = this.dialog;
            if (dialog != null) {
                Logger.debug("dismiss dialog");
                dialog.dismiss();
            }
        }
        catch (Throwable ex) {
            Logger.error(ex);
        }
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public static Context getContext(PopupMenu o) {
        return o.context;
    }

    public static OnCancelListener getCancelListener(PopupMenu o) {
        return o.cancelListener;
    }

    /**
     * Creates a new Dialog on each call, with menuView as its content, sized to wrap the menu on a
     * transparent window background.
     */
    public void show() {
        try {
            Logger.debug("in");

            Dialog dialog = new Dialog(context);

            dialog.setContentView(menuView);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // The listener is looked up when the cancel happens, so one set after show()
                    // is still used.
                    if (getCancelListener(PopupMenu.this) != null) {
                        getCancelListener(PopupMenu.this).onCancel();
                    }
                }
            });

            Window window = dialog.getWindow();
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setAttributes(layoutParams);

            // Stored before show(), so dismiss() can reach the dialog even if showing throws.
            this.dialog = dialog;

            dialog.show();
        }
        catch (Throwable ex) {
            Logger.error(ex);
        }
    }

    public interface OnItemClickListener {
        /**
         * Return true to have the menu close after this click.
         */
        boolean onItemClick(MenuItem2 item);
    }

    public interface OnCancelListener {
        void onCancel();
    }
}
