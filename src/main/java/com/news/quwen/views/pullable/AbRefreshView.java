/*
 * Base for refresh header or footer views whose visible size is the height of a single content
 * view. Subclasses build that view in createContentView and set it up in initContent, both called
 * from the constructor before the view is added. Height is read from and written to the content
 * view's LinearLayout params, and animateToHeight steps it over 300 ms.
 */
package com.news.quwen.views.pullable;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * 刷新视图
 */
public abstract class AbRefreshView extends LinearLayout {
    public Context context;
    public View contentView;

    public AbRefreshView(Context context) {
        this(context, null);
    }

    public AbRefreshView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbRefreshView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.init(context);
    }

    /**
     * 初始化内容
     */
    public abstract void initContent();

    /**
     * Runs during construction, so subclass overrides execute before the subclass's own fields are
     * initialised; contentView is assigned before initContent, so initContent can use
     * findContentView.
     */
    public void init(Context context) {
        this.context = context;

        contentView = this.createContentView(context);
        this.initContent();
        this.addView(this.contentView);
    }

    public abstract View createContentView(Context context);

    /**
     * 渐变动画调整可见高度
     */
    public void animateToHeight(int height) {
        // Animates from the current params height; for example, going from 0 to 120 passes
        // intermediate heights to setVisibleHeight on each frame.
        ValueAnimator animator = ValueAnimator.ofInt(this.getVisibleHeight(), height);
        animator.setDuration(300).start();

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                int newHeight = (Integer)valueAnimator.getAnimatedValue();
                AbRefreshView.this.setVisibleHeight(newHeight);
            }
        });

        animator.start();
    }

    /**
     * 获取可见高度
     */
    public int getVisibleHeight() {
        // Returns the raw params height, which may be a negative constant such as WRAP_CONTENT if
        // no pixel height has been set yet.
        LayoutParams lp = (LayoutParams) contentView.getLayoutParams();
        return lp.height;
    }

    /**
     * 设置可见高度
     */
    public void setVisibleHeight(int height) {
        // Negative values clamp to 0, so the view collapses instead of receiving a params constant
        // such as WRAP_CONTENT.
        if (height < 0) {
            height = 0;
        }
        LayoutParams lp = (LayoutParams) this.contentView.getLayoutParams();
        lp.height = height;
        this.contentView.setLayoutParams(lp);
    }

    public final View findContentView(int id) {
        return this.contentView.findViewById(id);
    }
}
