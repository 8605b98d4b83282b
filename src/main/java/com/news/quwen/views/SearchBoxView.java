/*
 * Builds a search field with a suggestion drop-down and optional start and end buttons, all
 * inflated from one layout inside this RelativeLayout. Every constructor runs initViews, which
 * looks up the child views, attaches a SuggestionAdapter and wires the listeners; an exception
 * there is logged, so later fields may stay null. Queries reach the registered SearchEventListener
 * through search, either from the keyboard action or from a tapped suggestion. Focus changes go to
 * the same listener, start a new adapter session and refresh the clean button, while text edits
 * toggle that button's visibility.
 */
package com.news.quwen.views;

import androidx.annotation.RequiresApi;

import android.content.Context;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.DebouncedViewClickListener;
import app.SuggestionAdapter;
import app.util.Logger;
import app.util.StringUtils;
import app.util.UiUtils;

import com.news.quwen.MenuButton;
import com.news.quwen.R;

public class SearchBoxView extends RelativeLayout {
    /**
     * Callback for the owner: onSearch receives the submitted text, and onFocusChange2 receives
     * this view together with the input's new focus state.
     */
    public interface SearchEventListener {
        void onSearch(String text);
        void onFocusChange2(SearchBoxView self, boolean hasFocus);
    }

    /**
     * Public so owners can reach the child views directly; each is assigned in initViews from an
     * id in the search_box layout.
     */
    public AutoCompleteTextView inputView;
    public MenuButton cleanButton;
    public SuggestionAdapter adapter;
    public View  endButtonContainer;
    public MenuButton endButton1;
    public MenuButton endButton2;

    public LinearLayout startButtonContainer;
    public MenuButton startButton;
    /**
     * Null until setOnSearchEventListener runs; both search and the focus listener check for null,
     * so events before that are dropped.
     */
    public SearchEventListener searchListener;

    /**
     * Each constructor defers to the matching super constructor, then builds the children the same
     * way.
     */
    public SearchBoxView(Context context) {
        super(context);
        initViews();
    }

    public SearchBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SearchBoxView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }


    /**
     * This form needs API 21 because the superclass constructor it calls does.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public SearchBoxView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews();
    }

    /**
     * Catches every Throwable so that a layout or lookup failure is logged instead of failing the
     * constructor; any steps after the failing one are skipped.
     */
    private void initViews() {
        try {
            Context context = getContext();
            // Inflating with a null parent ignores the root's XML layout params, so the explicit
            // params make the root fill the width and wrap its height.
            addView(LayoutInflater.from(context).inflate(R.layout.search_box, null),
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT));

            inputView = findViewById(R.id.searchbox_input);

            cleanButton = findViewById(R.id.searchbox_btn_clean);
            startButton = findViewById(R.id.searchbox_start_button);
            endButton1 = findViewById(R.id.searchbox_end_button_1);
            endButton2 = findViewById(R.id.searchbox_end_button_2);
            endButtonContainer = findViewById(R.id.searchbox_end_button_container);
            startButtonContainer = findViewById(R.id.searchbox_start_button_container);

            // The same adapter backs the drop-down and is read by the focus and item-click
            // handlers below.
            adapter = new SuggestionAdapter(context);

            inputView.setAdapter(adapter);

            cleanButton.setOnClickListener(new DebouncedViewClickListener() {
                @Override
                public void onDebouncedClick(View view) {
                    try {
                        // Clearing the text triggers afterTextChanged, which then hides this
                        // button because the length is zero.
                        getInput().setText("");
                    } catch (Throwable e) {
                        Logger.error(e);
                    }
                }
            });

            // 聚焦时只选中已有文本，而不是delete掉
            inputView.setDropDownVerticalOffset(0);
            // Order matters: the owner is told first, then the adapter starts a new session, then
            // updateCleanButton selects all text on gain or hides the clean button on loss.
            inputView.setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    Logger.debug(String.format("in: %s/%s", hasFocus, v.hasFocus()));

                    if (getSearchListener() != null) {
                        getSearchListener().onFocusChange2(SearchBoxView.this, hasFocus);
                    }

                    getAdapter().nextSession();
                    updateCleanButton();

                    Logger.debug("out: " + hasFocus);
                }
            });

            inputView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    try {
                        // Shown only while the input is focused and non-empty; for example, typing
                        // "a" in a focused box shows it, and clearing back to "" hides it.
                        getCleanButton().setVisibility(getInput().hasFocus() && editable.length() > 0 ? VISIBLE : GONE);
                    } catch (Throwable tr) {
                        Logger.error(tr);
                    }
                }
            });

            // 回车
            inputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    // Runs for any editor action, whatever the action id or key event; the cast
                    // assumes the source is the EditText input.
                    EditText in = (EditText)textView;
                    final String text = in.getText().toString();

                    UiUtils.hideKeyboard(getContext(), textView);
                    SearchBoxView.this.search(text);
                    // Returning true marks the action as consumed, so the IME's default handling
                    // does not run.
                    return true;
                }
            });

            // When the theme attribute resolves to 0, the widget keeps its default drop-down
            // background.
            int resId = UiUtils.resolveThemeResourceId(context.getTheme(), R.attr.colorPrimary, 0);
            if (resId != 0) {
                inputView.setDropDownBackgroundResource(resId);
            }

            // The drop-down spans the full screen width rather than the input's width, and a
            // threshold of 1 shows suggestions after the first typed character.
            inputView.setDropDownWidth(UiUtils.getScreenWidth(context));
            inputView.setThreshold(1);

            inputView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    try {
                        // Suggestions are read back as Strings by position; null or empty entries
                        // are ignored.
                        String sug = (String)getAdapter().getItem(i);
                        if (!StringUtils.isNotEmpty(sug)) return;

                        // Clearing focus runs the focus listener, so the owner sees the focus loss
                        // before onSearch arrives.
                        getInput().clearFocus();
                        UiUtils.hideKeyboard(getContext(), getInput());

                        SearchBoxView.this.search(sug);
                    } catch (Throwable e) {
                        Logger.error(e);
                    }
                }
            });

            // Fills the box with a chosen suggestion without searching and moves the cursor to its
            // end; for example, "news" sets the selection to 4.
            adapter.setSelectionListener(new SuggestionAdapter.OnSuggestionSelectedListener() {
                @Override
                public void onSuggestionSelected(String sug) {
                    if (!StringUtils.isNotEmpty(sug)) return;

                    getInput().setText(sug);
                    getInput().setSelection(sug.length());
                }
            });
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    private AutoCompleteTextView getInput() {
        return inputView;
    }

    /**
     * Single exit to the owner; an exception thrown by the listener is logged rather than
     * propagated into the input callbacks.
     */
    private void search(String key) {
        try {
            if (searchListener != null) searchListener.onSearch(key);
        } catch (Throwable t) {
            Logger.error(t);
        }
    }

    /**
     * The input padding accounts for the new button only after adjustInputPadding runs again.
     */
    public void addStartButton(MenuButton menuButton, ViewGroup.LayoutParams layoutParams) {
        startButtonContainer.addView(menuButton, layoutParams);
    }

    public boolean hasInputFocus() {
        return inputView.hasFocus();
    }

    public void selectInputText() {
        inputView.selectAll();
    }

    /**
     * With focus, it selects all existing text so typing replaces it, and visibility is left to
     * afterTextChanged; without focus, it hides the clean button.
     */
    public void updateCleanButton() {
        try {
            if (inputView.hasFocus()) {
                inputView.selectAll();
            } else {
                cleanButton.setVisibility(GONE);
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Reserves room on each side so text does not run under the button containers: right is the
     * end container's measured width plus 36dp, and left is 8dp plus the start container's width.
     * For example, a 96px end container at 3x density gives right = 96 + 108 = 204px.
     */
    public void adjustInputPadding() {
        int top = inputView.getPaddingTop();
        int bottom = inputView.getPaddingBottom();

        UiUtils.measureView(endButtonContainer);
        Logger.debug("end button container width: " + endButtonContainer.getMeasuredWidth());
        int right = endButtonContainer.getMeasuredWidth() + UiUtils.dpToPx(36.0F);

        UiUtils.measureView(startButtonContainer);
        Logger.debug("start width: " + UiUtils.dpToPx(startButtonContainer.getMeasuredWidth()));
        int left = UiUtils.dpToPx(8.0F) + startButtonContainer.getMeasuredWidth();

        inputView.setPadding(left, top, right, bottom);
    }

    public MenuButton getEndButton1() {
        return endButton1;
    }

    public MenuButton getEndButton2() {
        return endButton2;
    }

    public MenuButton getStartButton() {
        return startButton;
    }

    public void setDropDownAnchor(int anchorId) {
        inputView.setDropDownAnchor(anchorId);
    }

    public void setInputGravity(int gravity) {
        inputView.setGravity(gravity);
    }

    public void setOnSearchEventListener(SearchEventListener listener) {
        searchListener = listener;
    }

    /**
     * Passing false as the filter flag means setting text in code does not start suggestion
     * filtering.
     */
    public void setText(CharSequence text) {
        this.inputView.setText(text, false);
    }

    private SuggestionAdapter getAdapter() {
        return adapter;
    }

    private MenuButton getCleanButton() {
        return cleanButton;
    }

    private SearchEventListener getSearchListener() {
        return searchListener;
    }
}
