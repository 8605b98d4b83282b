/*
 * Drives the reader's overlay menu. It has a top bar, a bottom bar and two panels that replace
 * each other: an options panel for brightness, font size and theme, and a progress panel for
 * moving between chapters. User actions go to the MenuListener, and brightness, theme and shelf
 * changes are also written to the BookManager singleton. The root view's visibility is the open
 * state: open() refreshes every control from the listener and the host before sliding the bars in,
 * and close() hides the panels and slides the bars out. setupListeners runs from the constructor
 * and assigns the view fields that every other method uses.
 */
package app.reader.page;

import androidx.annotation.NonNull;

import android.animation.Animator;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.DebouncedViewClickListener;
import app.theme.BookManager;
import app.theme.Theme;
import app.model.BookInfo;
import app.model.Chapter;
import app.model.ReaderEngine;
import app.ui.theme.ThemePicker;
import app.util.Logger;
import app.util.UiUtils;

import com.news.quwen.MenuButton;
import com.news.quwen.R;

public class ReaderMenu extends BasePageView {
    /**
     * The same listener is passed to the superclass. It receives every action and supplies the
     * current brightness and font size when the menu opens.
     */
    public MenuListener listener;

    public View topBar;
    public View optionsBar;
    public View bottomBar;
    public View progressBar;

    /**
     * Its selected state mirrors whether the current book is on the shelf, and updateFavorite
     * refreshes it.
     */
    public MenuButton favoriteButton;

    public SeekBar brightnessSeek;
    public SeekBar progressSeek;
    public SeekBar fontSeek;

    public ThemePicker themeBar;

    public ReaderMenu(@NonNull View root, MenuListener listener) {
        super(root, listener);
        this.listener = listener;
        setupListeners();
    }

    /**
     * Hides at once without animation. Alpha is reset to 1 so a fade left unfinished does not
     * carry over.
     */
    private void hideView(final View v) {
        try {
            v.setAlpha(1.0f);
            v.setVisibility(View.GONE);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Fades the view in from alpha 0 over 300 ms. The end and cancel callbacks both force alpha to
     * 1, so an interrupted fade still leaves the view fully opaque.
     */
    private void showView(final View v) {
        try {
            v.setVisibility(View.VISIBLE);

            int duration = 300;
            v.setAlpha(0.0f);
            v.animate().alpha(1.0f).setDuration(duration)
                    .setListener(new Animator.AnimatorListener() {

                        @Override
                        public void onAnimationStart(Animator animation) {
                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            v.setAlpha(1.0f);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            v.setAlpha(1.0f);
                        }
                    })
                    .start();
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Clamps the stepped value into the seek bar's range: 3 with delta -5 gives 0, and 253 with
     * delta 5 gives 255 when the max is 255. setProgress also fires this seek bar's
     * onProgressChanged, which forwards the value as well. onStopTrackingTouch does not fire for
     * programmatic changes, so the value is persisted here directly.
     */
    private void changeBrightness(int delta) {
        try {
            int progress = brightnessSeek.getProgress() + delta;
            if (progress < 0) {
                progress = 0;
            } else if (progress > brightnessSeek.getMax()) {
                progress = brightnessSeek.getMax();
            }
            Logger.debug("new progress: " + progress);
            brightnessSeek.setProgress(progress);
            listener.setBrightness(progress);
            // Sync with config;
            BookManager.getInstance().setBrightness(progress);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * The font size is the minimum size plus the clamped progress; for example, a minimum of 12
     * and progress 3 give 15. The font seek's onProgressChanged does nothing, so the listener must
     * be called here.
     */
    private void changeFontSize(int delta) {
        try {
            int progress = fontSeek.getProgress() + delta;
            if (progress < 0) {
                progress = 0;
            } else if (progress > fontSeek.getMax()) {
                progress = fontSeek.getMax();
            }
            fontSeek.setProgress(progress);
            listener.setFontSize(BookManager.getInstance().getMinFontSize() + progress);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * getItem may return null, and then the title is shown empty instead of throwing.
     */
    private void showTitle(int index) {
        try {
            Chapter item = getItem(index);
            final String title = item != null ? item.getTitle() : "";
            TextView titleText = (TextView) findViewById(R.id.book_progress_title);
            titleText.setText(title);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Only panels that are currently visible are hidden; the top and bottom bars are left to
     * close().
     */
    private void hideBars() {
        try {
            if (optionsBar.getVisibility() == View.VISIBLE) {
                hideView(optionsBar);
            }
            if (progressBar.getVisibility() == View.VISIBLE) {
                hideView(progressBar);
            }
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    private void setupListeners() {
        // Taps that reach the root backdrop close the menu. Each bar and panel registers its own
        // click listener so that taps on it are consumed and do not reach the root.
        getRootView().setOnClickListener(new DebouncedViewClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                listener.closeMenu();
            }
        });

        // The top padding view is sized to the status bar height, so the top bar's content starts
        // below the status bar.
        UiUtils.setViewSizeIfSet(findViewById(R.id.book_tool_top_padding), -200, UiUtils.getStatusBarHeight(getContextOf()));

        findViewById(R.id.book_btn_toc).setOnClickListener(new DebouncedViewClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                try {
                    listener.openToc();
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }
        });

        favoriteButton = (MenuButton) findViewById(R.id.book_btn_favorite);
        favoriteButton.setOnClickListener(new DebouncedViewClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                try {
                    final BookInfo b = getBookInfo();
                    // The favorite button only ever adds a book; tapping it while the book is
                    // already on the shelf does nothing.
                    if (!BookManager.getInstance().isOnShelf(b.getId())) {
                        BookManager.getInstance().addToShelf(b);
                        updateFavorite();
                    }
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }
        });

        findViewById(R.id.book_btn_options).setOnClickListener(new DebouncedViewClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                toggleOptionsBar();
            }
        });

        if (listener.isTtsEnabled()) {
            try {
                // Hide TTS button;
                final View view = findViewById(R.id.book_btn_tts);
                // The button's whole parent container is hidden, so anything else in that
                // container disappears with it.
                final ViewGroup parent = (ViewGroup) view.getParent();
                parent.setVisibility(View.GONE);
            } catch (Throwable e) {
                Logger.error(e);
            }
        } else {
            findViewById(R.id.book_btn_tts).setOnClickListener(new DebouncedViewClickListener() {
                @Override
                public void onDebouncedClick(View v) {
                    try {
                        listener.closeMenu();
                    } catch (Throwable e) {
                        Logger.error(e);
                    }
                }
            });
        }

        optionsBar = findViewById(R.id.book_options_bar);
        // Just block other views;
        optionsBar.setOnClickListener(new DebouncedViewClickListener() {
            @Override
            public void onDebouncedClick(View v) {
            }
        });
        progressBar = findViewById(R.id.book_progress_bar);
        topBar = findViewById(R.id.book_top_bar);
        bottomBar = findViewById(R.id.book_bottom_bar);
        // Just block other views;
        bottomBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        // The picker lists every theme from BookManager and marks the current one. A selection is
        // persisted to BookManager before the listener applies it, and a null theme is ignored.
        themeBar = new ThemePicker(getContextOf(), (LinearLayout) findViewById(R.id.book_themes_bar));
        // Setup themes;
        for (Theme theme : BookManager.getInstance().getThemes()) {
            themeBar.addTheme(theme);
        }
        final Theme currentTheme = BookManager.getInstance().getCurrentTheme();
        themeBar.markSelected(currentTheme);
        themeBar.setListener(new ThemePicker.OnThemeSelectedListener() {
            @Override
            public void onThemeSelected(Theme theme) {
                if (null == theme) {
                    return;
                }
                try {
                    Logger.debug("theme changed: " + theme);
                    BookManager.getInstance().setTheme(theme);
                    listener.setTheme(theme);
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }
        });

        // Just block other views;
        optionsBar.setOnClickListener(new DebouncedViewClickListener() {
            @Override
            public void onDebouncedClick(View v) {
            }
        });
        progressBar.setOnClickListener(new DebouncedViewClickListener() {
            @Override
            public void onDebouncedClick(View v) {
            }
        });

        // Setup configuration;
        progressSeek = (SeekBar) findViewById(R.id.book_progress_seek);
        // The seek value is a chapter index. Chapters change only when the drag is released, so
        // moving the thumb does not load every chapter it passes.
        progressSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    int index = seekBar.getProgress();
                    Logger.debug("in: " + index);
                    showTitle(index);
                    listener.setChapter(index);
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }
        });

        findViewById(R.id.book_progress_backward).setOnClickListener(new DebouncedViewClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                try {
                    // The step starts from the host's actual position, not the seek bar value. At
                    // index 0 a toast is shown and nothing changes.
                    int index = getHostPosition();
                    if (index > 0) {
                        --index;
                        progressSeek.setProgress(index);
                        showTitle(index);
                        listener.setChapter(index);
                    } else {
                        Logger.debug("can NOT go backward");
                        UiUtils.showToastResId(getContextOf(), R.string.warning_first_chapter);
                    }
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }
        });
        findViewById(R.id.book_progress_forward).setOnClickListener(new DebouncedViewClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                try {
                    final ReaderEngine e = getSource();
                    int index = getHostPosition();
                    // The upper bound comes from the engine's getChapterCount(). The step is taken
                    // only while index + 1 stays below it.
                    if (index < e.getChapterCount() - 1) {
                        // For example, with 10 chapters, index 8 moves to 9, while index 9 shows
                        // the last-chapter toast.
                        progressSeek.setProgress(++index);
                        showTitle(index);
                        listener.setChapter(index);
                    } else {
                        Logger.debug("can NOT go forward");
                        UiUtils.showToastResId(getContextOf(), R.string.warning_last_chapter);
                    }
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }
        });

        fontSeek = (SeekBar) findViewById(R.id.book_font_seek);
        // The seek range is offset by the minimum font size: a minimum of 12 and a maximum of 30
        // give progress 0 to 18.
        fontSeek.setMax(BookManager.getInstance().getMaxFontSize() - BookManager.getInstance().getMinFontSize());
        // syncSeekBars overwrites this default from the listener each time the menu opens.
        fontSeek.setProgress(1); // Just make as default;
        fontSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    int fontSize = BookManager.getInstance().getMinFontSize() + seekBar.getProgress();
                    Logger.debug("font size: " + fontSize);
                    listener.setFontSize(fontSize);
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }
        });

        brightnessSeek = (SeekBar) findViewById(R.id.book_brightness_seek);
        // Brightness from 0-255;
        brightnessSeek.setMax(255);
        brightnessSeek.setProgress(5); // Just make as default;
        // Every change, including each step of a drag, is sent to the listener so the screen
        // updates live. The value is persisted only when the drag is released.
        brightnessSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                try {
                    Logger.debug("onProgressChanged: " + progress);
                    listener.setBrightness(progress);
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try {
                    int progress = seekBar.getProgress();
                    Logger.debug("onStopTrackingTouch: " + progress);
                    // Sync with config;
                    BookManager.getInstance().setBrightness(progress);
                } catch (Throwable e) {
                    Logger.error(e);
                }
            }
        });

        findViewById(R.id.book_btn_back).setOnClickListener(new DebouncedViewClickListener() {
            @Override
            public void onDebouncedClick(View v) {
                listener.onBack();
            }

        });

        // These buttons use a plain click listener rather than the debounced one, so rapid taps
        // each step the size by 1.
        findViewById(R.id.book_font_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeFontSize(-1);
            }
        });

        findViewById(R.id.book_font_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeFontSize(1);
            }
        });

        findViewById(R.id.book_brightness_down).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Brightness buttons step by 5 on the 0 to 255 scale, and changeBrightness clamps
                // the result.
                changeBrightness(-5);
            }
        });

        findViewById(R.id.book_brightness_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeBrightness(5);
            }
        });
    }

    /**
     * After a toggle exactly one panel is showing: the other one is hidden at once and the target
     * fades in.
     */
    private void toggleOptionsBar() {
        try {
            final View targetView;
            if (optionsBar.getVisibility() == View.VISIBLE) {
                hideView(optionsBar);
                targetView = progressBar;
            } else {
                hideView(progressBar);
                targetView = optionsBar;
            }
            showView(targetView);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Pulls the current values from the listener. The font seek is set to the font size minus 12,
     * so a size of 18 puts the thumb at 6.
     */
    private void syncSeekBars() {
        try {
            brightnessSeek.setProgress(listener.getBrightness());
            fontSeek.setProgress(listener.getFontSize() - 12);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    private void updateProgressSeek() {
        try {
            // The max is the item count minus one, so the seek positions match chapter indexes
            // from 0.
            progressSeek.setMax(getItemCount() - 1);
            final int layoutIndex = getHostPosition();
            progressSeek.setProgress(layoutIndex);
            showTitle(getHostPosition());
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    private void updateFavorite() {
        try {
            // Update favorite status;
            favoriteButton.setSelected(BookManager.getInstance().isOnShelf(getBookId()));
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Run before the menu becomes visible, so no stale shelf state, settings or position shows
     * during the slide-in.
     */
    private void refreshAll() {
        try {
            updateFavorite();
            syncSeekBars();
            updateProgressSeek();
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    @Override
    public void bind(Theme theme) {
        try {
            final Context context = getContextOf();
            topBar.setBackgroundColor(theme.getPrimaryColor(context));
            bottomBar.setBackgroundColor(theme.getPrimaryColor(context));

            findViewById(R.id.book_tool_top_padding).setBackgroundColor(theme.getPrimaryColor(getContextOf()));

            // Config top buttons;
            theme.styleMenuButton(context, (MenuButton) findViewById(R.id.book_btn_toc));
            theme.styleMenuButton(context, (MenuButton) findViewById(R.id.book_btn_back));
            theme.styleMenuButton(context, (MenuButton) findViewById(R.id.book_btn_options));
            theme.styleMenuButton(context, (MenuButton) findViewById(R.id.book_btn_tts));
            theme.styleMenuButton(context, (MenuButton) findViewById(R.id.book_btn_favorite));

            // Setup buttons;
            theme.styleMenuButton(context, (MenuButton) findViewById(R.id.book_brightness_down));
            theme.styleMenuButton(context, (MenuButton) findViewById(R.id.book_brightness_up));
            theme.styleMenuButton(context, (MenuButton) findViewById(R.id.book_font_down));
            theme.styleMenuButton(context, (MenuButton) findViewById(R.id.book_font_up));

            // Setup seek bars;
            theme.styleSeekBar(context, brightnessSeek);
            theme.styleSeekBar(context, fontSeek);

            findViewById(R.id.book_options_bar).setBackground(theme.createBackground(context));

            theme.styleMenuButton(context, (MenuButton) findViewById(R.id.book_progress_backward));
            theme.styleMenuButton(context, (MenuButton) findViewById(R.id.book_progress_forward));

            theme.applyTextColor(context, (TextView) findViewById(R.id.book_progress_title));

            theme.styleSeekBar(context, progressSeek);

            findViewById(R.id.book_progress_bar).setBackground(theme.createBackground(context));

            findViewById(R.id.book_top_divider).setBackgroundColor(theme.getStrokeColor(context));
            findViewById(R.id.book_bottom_divider).setBackgroundColor(theme.getStrokeColor(context));
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    @Override
    public void onAttach() {
    }

    @Override
    public void onDetach() {
    }

    public void close() {
        try {
            // Closing an already closed menu is a no-op.
            if (!isOpen()) {
                Logger.debug("already close");
                return;
            }
            hideBars();

            UiUtils.slideOutView(topBar, 300, 0, 0, 0, -1, null);
            // The root becomes invisible only when the bottom bar's 300 ms slide finishes. Until
            // then isOpen stays true, so an open() call during the slide-out returns early.
            UiUtils.slideOutView(bottomBar, 300, 0, 0, 0, 1, new UiUtils.Callback2() {
                @Override
                public void onDone(View view) {
                    getRootView().setVisibility(View.INVISIBLE);
                }
            });
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    public boolean isOpen() {
        return getRootView().getVisibility() == View.VISIBLE;
    }

    public void refreshProgress() {
        updateProgressSeek();
    }

    /**
     * Opening an already open menu is a no-op. Otherwise every control is refreshed before the
     * root is shown.
     */
    public void open() {
        try {
            if (isOpen()) {
                Logger.debug("already open");
                return;
            }
            refreshAll();

            getRootView().setVisibility(View.VISIBLE);

            UiUtils.slideInView(topBar, 300, 0, 0, -1, 0, null);
            UiUtils.slideInView(bottomBar, 300, 0, 0, 1, 0, null);

            // Make sure that the progress status displayed at start point;
            optionsBar.setVisibility(View.GONE);
            showView(progressBar);
        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * The getters feed syncSeekBars when the menu opens, and the setters receive user changes.
     */
    public interface MenuListener extends BasePageView.PageHostSource {
        void setTheme(Theme theme);

        /**
         * Receives the same index the progress seek shows, from 0 to the chapter count minus one.
         */
        void setChapter(int index);

        void setBrightness(int value);

        void setFontSize(int fontSize);

        void onBack();

        boolean isTtsEnabled();

        void openToc();

        void closeMenu();

        int getFontSize();

        int getBrightness();
    }
}
