/*
 * A dialog shell whose every constructor runs init(), which loads the shared custom_dialog layout,
 * lets a subclass fill its content frame through onCreateContent(), sizes the window and wires the
 * OK and cancel buttons. OK runs confirm(), which asks the optional confirmListener, and the
 * dialog is dismissed only on approval. Cancel goes through cancel(). Subclasses change the size
 * by overriding getContentWidth() and getContentHeight(), which init() reads.
 */
package app.ui.dialog;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.DebouncedViewClickListener;
import app.util.Logger;
import app.util.UiUtils;

import com.news.quwen.R;

public class CustomDialog extends Dialog {

    public CustomDialog(@NonNull Context context) {
        super(context);
        init();
    }


    public CustomDialog(@NonNull Context context, int theme) {
        super(context, theme);
        init();
    }


    public CustomDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init();
    }


    /**
     * Valid only after init() has set the content view, so it is usable from onCreateContent().
     */
    public FrameLayout getContentFrame() {
        return findViewById(R.id.dialog_content);
    }



    /**
     * @see #onOkClicked()
     */
    public OnConfirmListener confirmListener;

    public void setConfirmListener(OnConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public int getContentHeight() {
        return WindowManager.LayoutParams.WRAP_CONTENT;
    }

    /**
     * 80% of the screen width with integer math, multiplying first; a 1080 px screen gives
     * 1080*8/10 = 864.
     */
    public int getContentWidth() {
        return UiUtils.getScreenWidth(getContext()) * 8 / 10;
    }

    /**
     * Order matters here: the content view must be set before onCreateContent() and the
     * findViewById calls, or those find nothing.
     */
    public void init() {
        setContentView(R.layout.custom_dialog);

        onCreateContent();

        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = getContentWidth();
        layoutParams.height = getContentHeight();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setAttributes(layoutParams);

        findViewById(R.id.dialog_btn_ok).setOnClickListener(new DebouncedViewClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                onOkClicked();
            }
        });

        // Only the OK button is put in the selected state; the cancel button keeps the default
        // state.
        findViewById(R.id.dialog_btn_ok).setSelected(true);

        findViewById(R.id.dialog_btn_cancel).setOnClickListener(new DebouncedViewClickListener() {
            @Override
            public void onDebouncedClick(View view) {
                // cancel() rather than dismiss(), so a cancel listener given to the constructor
                // still fires.
                CustomDialog.this.cancel();
            }
        });
    }

    /**
     * Called from inside the constructor, before any subclass field initializers have run.
     */
    public void onCreateContent() {

    }


    /**
     * @return true if you allow the dialog to be dismissed
     */
    public boolean confirm() {
        // With no listener, or when the listener throws, the answer is true and the dialog closes;
        // only an explicit false keeps it open.
        try {
            return confirmListener == null || confirmListener.onConfirm(this);
        }
        catch (Throwable ex) {
            Logger.error(ex);
            return true;
        }
    }


    public void onOkClicked() {
        if (confirm()) {
            dismiss();
        }
    }


    /**
     * Also makes the title view visible. Only this resource-id overload is overridden; errors such
     * as a missing view are logged, not thrown.
     */
    @Override
    public void setTitle(int titleResId) {
        try {
            TextView titleView = findViewById(R.id.dialog_title);
            titleView.setText(titleResId);
            titleView.setVisibility(View.VISIBLE);
        }
        catch (Throwable ex) {
            Logger.error(ex);
        }
    }

    public interface OnConfirmListener {
        /**
         * @return true if you allow the dialog to be dismissed
         */
        boolean onConfirm(CustomDialog dialog);
    }
}
