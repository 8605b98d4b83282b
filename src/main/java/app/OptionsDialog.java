/*
 * Dialog that lists string options as radio buttons and reports the user's choice as a zero-based
 * index. onCreateContent builds the radio group. setOptions then adds one button per option,
 * giving them ids that count up from 1, and checks the button at the selected index. A debounced
 * tap on a button goes to the click listener. Any change to the checked button goes to the confirm
 * listener. Both convert the button id back to an index.
 */
package app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.ui.dialog.CustomDialog;
import app.util.Logger;
import app.util.StringUtils;
import app.util.UiUtils;

import com.news.quwen.R;

import java.util.ArrayList;
import java.util.List;

public class OptionsDialog extends CustomDialog
{
 public RadioGroup optionGroup;
 public List<String> optionNames = new ArrayList<>();
 public OnOptionCheckedListener checkedListener;
 public OnOptionClickListener clickListener;
 public int checkedIndex = -1;
 /**
  * Last radio button id handed out. It is incremented before use, so the first button gets id 1
  * and ids never repeat across setOptions calls.
  */
 public int idCounter = 0;

 public OptionsDialog(@NonNull Context context)
 {
  super(context);
 }

 public OptionsDialog(@NonNull Context context, int themeResId)
 {
  super(context, themeResId);
 }

 public OptionsDialog(@NonNull Context context,
   boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener)
 {
  super(context, cancelable, cancelListener);
 }

 // radio button ids start at 1, option indexes at 0
 private int toIndex(int id)
 {
  return id - 1;
 }

 private int toId(int index)
 {
  return index + 1;
 }

 private void addOption(String title, boolean checked)
 {
  try{
   RadioButton radioButton = (RadioButton) LayoutInflater.from(getContext())
     .inflate(R.layout.radio_button, null);
   radioButton.setText(title);
   ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
     ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
   // The id is set before addView, so the group keeps it instead of generating one. Checking the
   // button after addView goes through the group, which unchecks any other button and calls its
   // checked-change listener.
   radioButton.setId(++idCounter);
   optionGroup.addView(radioButton, params);
   radioButton.setChecked(checked);
   radioButton.setOnClickListener(new DebouncedViewClickListener()
   {
    @Override
    public void onDebouncedClick(View view)
    {
     try{
      if (clickListener != null)
       clickListener.onOptionClick(OptionsDialog.this, toIndex(view.getId()));
     }catch (Throwable e){ Logger.error(e); }
    }
   });
  }catch (Throwable e) {Logger.error(e);}
 }

 /**
  * Needs onCreateContent to have created optionGroup first; otherwise each addOption call fails
  * and the error is logged. A null or empty array adds nothing. Null titles become empty strings.
  * A selected index outside the range, such as -1, leaves every button unchecked.
  */
 public OptionsDialog setOptions(String[] options, int selected)
 {
  if (options == null || options.length <= 0){
   Logger.warn("bad option names");
   return this;
  }

  int size = options.length;

  for (int i = 0; i < size; ++i){
   String title = options[i];

   title = StringUtils.orEmpty(title);
   addOption(title, i == selected);
  }

  checkedIndex = selected;
  return this;
 }

 public void setConfirmListener(OnOptionCheckedListener listener)
 {
  this.checkedListener = listener;
 }

 public void setClickListener(OnOptionClickListener clickListener)
 {
  this.clickListener = clickListener;
 }

 @Override
 public int getContentWidth()
 {
  // A 1080 px wide screen gives 756 px, because the multiplication happens before the division.
  int screenW = UiUtils.getScreenWidth(getContext());

  return screenW * 7/10;
 }

 @Override
 public void onCreateContent()
 {
  try {
   Context context = getContext();

   optionGroup = new RadioGroup(context);

   int padding = UiUtils.dpToPx(20);

   optionGroup.setPadding(padding, 0, padding, 0);
   getContentFrame().addView(optionGroup, new FrameLayout.LayoutParams(
     FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
   // Also fires for checks made by setOptions once this listener is set, and reports the
   // zero-based index.
   optionGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
   {
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
     try {
      Logger.debug("new checked id: " + checkedId);
     
      if (checkedListener != null)
       checkedListener.onOptionChecked(OptionsDialog.this, toIndex(checkedId));
     } catch (Throwable e) {Logger.error(e); }
    }
   });
  } catch (Throwable e) {Logger.error(e);}
 }

 /**
  * The group reports -1 when no button is checked, which becomes -2 here.
  */
 public int getSelectedIndex()
 {
  return toIndex(optionGroup.getCheckedRadioButtonId());
 }

 public interface OnOptionCheckedListener
 {
  void onOptionChecked(OptionsDialog dialog, int index);
 }

 public interface OnOptionClickListener
 {
  void onOptionClick(OptionsDialog dialog, int index);
 }
}
