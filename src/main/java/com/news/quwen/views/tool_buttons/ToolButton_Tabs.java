/*
 * Tool button that shows a tab count as text centred over its frame icon. The count is refreshed
 * from the tab manager every time notifyClick runs, after the listener has been notified, and once
 * when the manager is set in the constructor.
 */
package com.news.quwen.views.tool_buttons;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.tabs.TabManager;
import app.util.Logger;
import app.util.UiUtils;

import com.news.quwen.R;

public class ToolButton_Tabs extends ToolButton {
    public TextView numberView;
    public TabManager tabManager;

    public ToolButton_Tabs(Context context, TabManager tabManager) {
        super(context);
        // Runs this class's own private initViews; the parent's already ran in super, so the
        // number view is added on top of the button and badge.
        initViews();
        setTabManager(tabManager);
    }

    private void initViews() {
        try{
            setIcon(R.drawable.ic_frame);

            Context context = getContext();
            TextView textView = new TextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
            // The text colour is applied only when the theme defines the attribute; otherwise the
            // default colour stays.
            int foreground = UiUtils.resolveThemeResourceId(context.getTheme(), R.attr.buttonForeground, 0);
            if (foreground != 0){
                UiUtils.setTextColorCompat(context, textView, foreground);
            }
            textView.setSingleLine();
            textView.setGravity(Gravity.CENTER);

            LayoutParams tvParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            tvParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            addView(textView, tvParams);

            numberView = textView;

            // Shows 0 until a tab manager supplies a count.
            setNumber(0);
        }catch (Throwable e){
            Logger.error(e);
        }
    }

    @SuppressLint("SetTextI18n")
    public void setNumber(int number){
        numberView.setText("" + number);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void notifyClick() {
        try{
            super.notifyClick();
            if (tabManager != null) {
                // The count is read after the listener returns, so tab changes the listener makes
                // during the call are shown.
                numberView.setText("" + tabManager.getTabCount());
            }
        }catch (Throwable e){
            Logger.error(e);
        }
    }

    public void setTabManager(TabManager tabManager){
        this.tabManager = tabManager;
        // At construction no listener is set yet, so this only updates the count; a later call
        // also fires the listener.
        notifyClick();
    }

}
