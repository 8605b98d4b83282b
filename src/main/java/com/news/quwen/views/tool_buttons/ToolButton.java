/*
 * Builds a toolbar button as a relative layout that holds an icon-only menu button and a small
 * notice badge over the icon's corner. Taps are not wired here: notifyClick must be called by
 * whoever handles the tap, and it forwards to the single listener if one is set. Enabling or
 * disabling the button applies to every child, including any that a subclass adds.
 */
package com.news.quwen.views.tool_buttons;

import android.content.Context;
import android.widget.RelativeLayout;

import app.util.Logger;
import app.util.UiUtils;

import com.news.quwen.MenuButton;
import com.news.quwen.NoticeTag;
import com.news.quwen.R;

public class ToolButton extends RelativeLayout {
    public MenuButton menuButton;
    public NoticeTag noticeTag;

    public ToolButton(Context context) {
        super(context);
        initViews();
    }

    public static final int DEFAULT_ID = 1002;

    /**
     * Private, so a subclass's own initViews does not replace it; any failure is logged and can
     * leave menuButton or noticeTag null.
     */
    private void initViews() {
        try{
            Context context = getContext();
            MenuButton button = new MenuButton(context);
            button.setShowIcon(true);
            button.setShowLabel(false);
            // A result of 0 means the theme lacks the attribute, and the button keeps its default
            // background.
            int id = UiUtils.resolveThemeResourceId(context.getTheme(), R.attr.menuButtonBackground, 0);
            if (id != 0){
                button.setBackgroundResource(id);
            }
            else{
                Logger.error("background id NOT found");
            }
            int iconSize = UiUtils.dpToPx(24.0F);
            button.setIconSize(iconSize, iconSize);
            int padding = UiUtils.dpToPx(5.0F);
            button.setPadding(padding, padding, padding, padding);

            LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            addView(button, buttonParams);

            menuButton = button;

            NoticeTag tag = new NoticeTag(context);

            // The badge is 10dp square, placed 24dp from the start and 5dp from the top. With 5dp
            // padding around the 24dp icon, the icon spans 5 to 29dp, so the badge at 24 to 34dp
            // overlaps its top-end corner.
            int tagSize = UiUtils.dpToPx(10.0F);
            LayoutParams tagParams = new LayoutParams(tagSize, tagSize);
            tagParams.setMarginStart(UiUtils.dpToPx(24.0F));
            tagParams.topMargin = UiUtils.dpToPx(5.0F);
            addView(tag, tagParams);

            noticeTag = tag;
        }catch (Throwable e){
            Logger.error(e);
        }
    }

    public ToolButtonListener listener;

    /**
     * Returns this so creation and listener setup can be chained; replaces any earlier listener.
     */
    public ToolButton setListener(ToolButtonListener listener){
        this.listener = listener;
        return this;
    }

    public void notifyClick(){
        if (listener != null) {
            listener.onToolClick(this);
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        // Each child follows the parent's state, so the icon, the badge and any added views are
        // disabled too.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setEnabled(enabled);
        }
    }

    public void setIcon(int iconResId){
        try{
            menuButton.setIcon(iconResId);
        }catch (Throwable e){
            Logger.error(e);
        }
    }

    public void setNoticePath(String path){
        noticeTag.setNoticePath(path);
    }

    public interface ToolButtonListener{
        void onToolClick(ToolButton toolButton);
    }
}
