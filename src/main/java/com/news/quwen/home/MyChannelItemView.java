/*
 * Builds a channel tab item by inflating a layout into this frame and keeping its title button and
 * pointer view. Every constructor runs initView, so both fields are set before getTitle, setTitle
 * or setActive forward calls to them.
 */
package com.news.quwen.home;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.news.quwen.MenuButton;
import com.news.quwen.R;

public class MyChannelItemView extends FrameLayout {
    public MenuButton menuButton;
    public View pointerView;
    
    public MyChannelItemView(@NonNull Context context) {
        super(context);
        initView(context);
    }

    public MyChannelItemView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public MyChannelItemView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public MyChannelItemView(@NonNull Context context, @Nullable AttributeSet attrs,
                             int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    /**
     * The layout is inflated with a null parent, so its root's own layout params are dropped and
     * replaced by wrap-content on both axes when added here. The two lookups expect views with
     * these ids and of these types inside the layout.
     */
    private void initView(Context context) {
        LinearLayout main = (LinearLayout) LayoutInflater.from(context).
                inflate(R.layout.mychannel_item, null);
        addView(main, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 
                ViewGroup.LayoutParams.WRAP_CONTENT));
        menuButton = (MenuButton) main.findViewById(R.id.mychannel_title);
        pointerView = main.findViewById(R.id.mychannel_pointer);
    }

    public String getTitle() {
        return menuButton.getLabel();
    }

    public void setActive(boolean isTrue) {
        menuButton.setActive(isTrue);
        // INVISIBLE rather than GONE keeps the pointer's space, so the item's size stays the same
        // whether it is active or not.
        pointerView.setVisibility(isTrue ? VISIBLE : INVISIBLE);
    }

    public void setTitle(String text) {
        menuButton.setLabel(text);
    }
}
