/*
 * A dialog whose content is one EditText, which onCreateContent inflates into the content frame of
 * CustomDialog. On creation it focuses the field and shows the keyboard. It hides the keyboard
 * when the field loses focus or the dialog is dismissed, and it treats any editor action as an OK
 * click. editText is assigned only in onCreateContent, so setText, focusEditText and getText
 * depend on that having run.
 */
package app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.ui.dialog.CustomDialog;
import app.util.Logger;
import app.util.UiUtils;

import com.news.quwen.R;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class EditDialog extends CustomDialog
{

	// attributes
		public EditText 	editText;

	// ctor

	public EditDialog(@NonNull Context context)
	{
		super(context);
	}

	public EditDialog(@NonNull Context context, int themeRes)
	{
		super(context, themeRes);
	}

	public EditDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
	}

	// methods

		// textbox

			public EditDialog		setText(String text, boolean selectAll){
				// selectAll runs after setText so that the new text, not the old text, becomes the
				// selection.
				this.editText.setText(text);
				if(selectAll){
					this.editText.selectAll();
				}

				return this;
			}

			/**
			 * The field must have focus before selectAll and the keyboard request, because the
			 * keyboard targets the focused view.
			 */
			public void			focusEditText(boolean selectAll){
				this.editText.requestFocus();
				if(selectAll){
					this.editText.selectAll();
				}

				UiUtils.showKeyboardDefault(this.editText);
			}

		// base

			@Override
			public void 		dismiss(){
				try{
					// The keyboard is hidden while the field is still attached. If hiding throws,
					// the error is logged and super.dismiss is not reached.
					UiUtils.hideKeyboard(getContext(), this.editText);
					super.dismiss();
				}catch(Throwable thr){
					Logger.error(thr);
				}
			}

		// callbacks

			@Override
			public void 		onCreateContent(){

				LayoutInflater inflater = LayoutInflater.from(getContext());
				ViewGroup content = (ViewGroup) inflater.inflate(R.layout.dialog_content_edit, null);

				// edittext
				this.editText = (EditText)content.findViewById(R.id.dialog_content_edit);
				ViewGroup contentView = this.getContentFrame();
				// The content fills the frame's width and takes only the height the field needs.
				contentView.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

				this.editText.requestFocus();

				this.editText.setOnFocusChangeListener(new View.OnFocusChangeListener()
				{
					@Override
					public void onFocusChange(View view, boolean hasFocus)
					{
						// Only losing focus hides the keyboard, and errors from that call are
						// swallowed. Gaining focus is left to the explicit showKeyboardDefault
						// calls.
						if(!hasFocus){
							try{
								UiUtils.hideKeyboard(getContext(), view);
							}catch(Throwable thr){
								// ignores
							}
						}

					}
				});

				this.editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
				{
					@Override
					public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent)
					{
						// Any editor action is handled, whatever its action id or key event.
						// Clearing focus first fires the focus listener, which hides the keyboard,
						// and then onOkClicked runs. Returning true consumes the action.
						getEditText(EditDialog.this).clearFocus();

						onEditDone(EditDialog.this);

						return true;
					}
				});

				UiUtils.showKeyboardDefault(this.editText);

			}

	// properties

		public String		getText(){
			return this.editText.getText().toString();
		}

		public static EditText 	getEditText(EditDialog dialog){
			return dialog.editText;
		}

		public static void		onEditDone(EditDialog dialog){
			dialog.onOkClicked();
		}
}
