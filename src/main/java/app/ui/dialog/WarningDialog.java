/*
 * A CustomDialog whose content is one line of message text. onCreateContent() inflates the warning
 * layout into the parent's content frame and keeps its text view, which the setMessage overloads
 * then write to.
 */
package app.ui.dialog;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.util.Logger;

import com.news.quwen.R;

public class WarningDialog extends CustomDialog {

    public WarningDialog(@NonNull Context context) {
        super(context);
    }

    public WarningDialog(@NonNull Context context, int theme) {
        super(context, theme);
    }

    public WarningDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    /**
     * Has no initializer, so the value assigned during the super constructor's call to
     * onCreateContent() survives; an explicit initializer would run afterwards and reset it.
     */
    public TextView messageView;

    /**
     * If inflation failed in onCreateContent(), messageView is still null and both overloads
     * throw.
     */
    public void setMessage(int messageResId) {
        messageView.setText(messageResId);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    @Override
    public void onCreateContent() {
        try {
            // Inflated without a parent, so the layout params are supplied explicitly when it is
            // added below.
            ViewGroup content = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.dialog_content_warning, null);
            messageView = content.findViewById(R.id.dialog_warning_message);
            getContentFrame().addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        catch (Throwable ex) {
            Logger.error(ex);
        }
    }

}
