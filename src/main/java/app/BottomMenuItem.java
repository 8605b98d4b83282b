/*
 * Wraps one bottom-menu entry. The constructor inflates a layout holding a menu button and a
 * notice tag, and chainable setters forward to those views. The button's tag is set to this
 * object, so fromView can recover the item from the button view a click listener receives.
 * Inflation errors are only logged, which leaves the view fields null.
 */
package app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import app.util.Logger;

public class BottomMenuItem {

    public RelativeLayout rootView;
    public com.news.quwen.MenuButton menuButton;
    public com.news.quwen.NoticeTag noticeTag;
    public BottomMenuDialog callback;


    public BottomMenuItem(Context context){
        try{
            inflateView(context);

        }catch(Throwable thr){
            Logger.error(thr);
        }
    }

    /**
     * Returns the item only when the view's tag is a BottomMenuItem, and null for a null view or
     * any other tag. inflateView sets this tag on the menu button, not on the root layout.
     */
    public static BottomMenuItem fromView(View view){
        if(view == null){
            return null;
        }

        Object item = view.getTag();
        if(item instanceof BottomMenuItem){
            return (BottomMenuItem)item;
        }else{
            return null;
        }
    }


    private void inflateView(Context context){
        try{
            LayoutInflater inflater =LayoutInflater.from(context);
            // Inflated with no parent, so the caller must attach getView() to a container before
            // the layout params from the XML root take effect.
            this.rootView = (RelativeLayout)inflater.inflate(com.news.quwen.R.layout.bottom_menu_item, null);
            // The button is looked up before its tag is set and before the notice tag is looked
            // up. If the id is missing, the tag call throws, the error is logged, and noticeTag
            // stays unset.
            this.menuButton = rootView.findViewById(com.news.quwen.R.id.menu_button);

            // set tag
            menuButton.setTag(this);

            this.noticeTag = (com.news.quwen.NoticeTag) this.rootView.findViewById(com.news.quwen.R.id.menu_item_notice_tag);
            Logger.log("notice tag: " + noticeTag);

        }catch(Throwable thr){
            Logger.error(thr);
        }
    }


    public BottomMenuDialog getCallback() {
        return callback;
    }

    /**
     * Each setter returns this so calls can be chained. Each one dereferences menuButton or
     * noticeTag, so it needs inflation to have succeeded.
     */
    public BottomMenuItem setIconRes(int resId){
        this.menuButton.setIcon(resId);
        return this;
    }

    public BottomMenuItem setOnClickListener(View.OnClickListener listener){
        this.menuButton.setOnClickListener(listener);
        return this;
    }


    public BottomMenuItem setNoticePath(String noticePath){
        this.noticeTag.setNoticePath(noticePath);
        return this;
    }

    public BottomMenuItem setActive(boolean active){
        this.menuButton.setActive(active);
        return this;
    }

    public void setCallback(BottomMenuDialog callback) {

        this.callback = callback;
    }

    public View getView(){
        return this.rootView;
    }

    public BottomMenuItem setLabel(int label){
        this.menuButton.setLabel(label);
        return this;
    }

    public BottomMenuItem setEnabled(boolean enabled){
        this.menuButton.setEnabled(enabled);
        return this;
    }

    public boolean isActive(){
        return this.menuButton.isActive();
    }

    public boolean isEnabled(){
        return this.menuButton.isEnabled();
    }
}
