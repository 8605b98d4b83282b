/*
 * Shows a full-screen dialog with three parts: a content list of city rows under letter header
 * rows, a side index of the letters, and a navigation-bar label naming the section currently at
 * the top. bindData groups a CityList by letter into the shared keys and items lists, which both
 * adapters read. An index tap scrolls the content to that letter's recorded position. A city tap
 * stores the name in selectedValue and dismisses the dialog, and dismiss reports selectedValue to
 * the listener. initViews runs in every constructor and must succeed before bindData, which uses
 * naviBar, label and both adapters.
 */
package app.channel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.DebouncedViewClickListener;
import app.util.Logger;
import app.util.StringUtils;
import app.util.UiUtils;

import com.news.quwen.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dialog listing cities grouped by their initial letter; the chosen city is reported on dismiss.
 */
public class CitySetupDialog extends Dialog {

    /**
     * View types returned by ContentAdapter.getItemViewType. TYPE_NONE covers out-of-range or
     * unknown rows, which are drawn as an empty frame.
     */
    public static final int TYPE_KEY = 1;
    public static final int TYPE_VALUE = 2;
    public static final int TYPE_NONE = 0;
    /**
     * Letters in the order they first appear in the data, not sorted. The index list shows one row
     * per entry.
     */
    public List<KeyItem> keys = new ArrayList<>();
    public Map<String, Integer> keyPositions = new HashMap<>();
    /**
     * The content rows, a mix of KeyItem headers and ValueItem cities. The first letter has no
     * header row.
     */
    public List<Object> items = new ArrayList<>();
    public IndexAdapter indexAdapter;
    public RecyclerView indexRecycler;
    public LinearLayoutManager indexLayoutManager;
    public RecyclerView contentRecycler;
    public LinearLayoutManager contentLayoutManager;
    public FrameLayout naviBar;
    public TextView label;
    public ContentAdapter contentAdapter;
    public OnSelectListener listener;

    /**
     * The value reported on dismiss. bindData seeds it with the preselected city, which may be
     * null, and a city tap replaces it.
     */
    public String selectedValue;

    public CitySetupDialog(@NonNull Context context) {
        super(context);
        initViews();
    }

    public CitySetupDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        initViews();
    }

    public CitySetupDialog(@NonNull Context context,
                           boolean cancelable,
                           @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        initViews();
    }

    private void initViews() {
        try {
            setContentView(R.layout.city_setup);

            UiUtils.setDialogSize(this, -1, -1);

            contentRecycler = findViewById(R.id.citysetup_content_recycler);
            contentLayoutManager =
                    new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            contentRecycler.setLayoutManager(contentLayoutManager);
            contentAdapter = new ContentAdapter();
            contentRecycler.setAdapter(contentAdapter);

            // The navigation bar reuses the key row layout, so its floating label looks like a
            // section header. The params (-1, -2) mean full width and wrapped height.
            naviBar = findViewById(R.id.citysetup_navi_bar);
            LayoutInflater inflater = LayoutInflater.from(getContext());
            View view2 = inflater.inflate(R.layout.cs_content_item_key, null);
            label = view2.findViewById(R.id.csc_label);
            FrameLayout.LayoutParams params =
                    new FrameLayout.LayoutParams(-1, -2);
            naviBar.addView(view2, params);

            indexRecycler = findViewById(R.id.citysetup_index_recycler);
            indexLayoutManager =
                    new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
            indexRecycler.setLayoutManager(indexLayoutManager);
            indexAdapter = new IndexAdapter();
            indexRecycler.setAdapter(indexAdapter);

        } catch (Throwable e) {
            Logger.error(e);
        }
    }

    /**
     * Points the navigation label at the section of the row at
     * contentLayoutManager.findFirstVisibleItemPosition(). Runs each time a key or city row binds.
     */
    private void updateLabel() {

        try {

            int position = contentLayoutManager.findFirstVisibleItemPosition();

            if (position < 0 || position >= items.size()) {
                return;
            }

            // Row 0 is always the first letter's first city, because that letter has no header
            // row. Items can only be non-empty when keys is non-empty, so keys.get(0) exists.
            if (position == 0) {
                final KeyItem key = keys.get(0);
                label.setText(key.name);
                return;
            }

            Object object = items.get(position);

            // A header row names its own letter, and a city row names the letter it was grouped
            // under.
            if (object instanceof KeyItem) {

                final KeyItem key = (KeyItem) object;

                label.setText(key.name);

            } else if (object instanceof ValueItem) {

                final ValueItem value = (ValueItem) object;

                label.setText(value.key);

            }

        } catch (Throwable e) {

            Logger.error(e);

        }

    }

    public void setListener(OnSelectListener listener) {
        this.listener = listener;
    }

    /**
     * Passes either the preselected city given to bindData or the last tapped city, which may be
     * null.
     */
    private void notifySelected() {

        if (listener != null) {

            listener.onSelect(selectedValue);

        }

    }

    /**
     * Worked example: cities Beijing (B), Shanghai (S), Baoding (B) give keys [B, S] and items
     * [Beijing, Baoding, header S, Shanghai], with B.position 0 and S.position 3. Cities with an
     * empty letter or name are dropped. If the selected name appears more than once, the last
     * match sets selectedPosition.
     */
    public void bindData(CityList data, String selected) {

        try {

            if (data == null) {
                Logger.warn("bad data");
                return;
            }

            int selectedPosition = -1;

            // init keys
            final int count = data.getCount();
            final Map<String, List<String>> m = new HashMap<>();

            for (int i=0; i<count; i++) {

                final City city = data.getCity(i);

                if (city == null) {
                    continue;
                }

                final String letter = city.getLetter();

                if (!StringUtils.isNotEmpty(letter)) {
                    continue;
                }

                final String cityName = city.getName();

                if (!StringUtils.isNotEmpty(cityName)) {
                    continue;
                }

                // The map only collects city names per letter. keys keeps the first-seen order of
                // letters, and each list keeps the data order of its cities.
                List<String> cities = m.get(letter);

                if (cities == null) {
                    cities = new ArrayList<>();

                    m.put(letter, cities);

                    keys.add(new KeyItem(letter));
                }

                cities.add(cityName);
            }

            for (int i=0; i<keys.size(); i++) {

                KeyItem key = keys.get(i);

                // the first key gets no header row; the navigation bar shows it
                if (i > 0) {
                    items.add(key);
                }

                // Recorded after the header is added, so position points at the section's first
                // city, not at its header.
                key.position = items.size();

                List<String> cities = m.get(key.name);
                if (cities == null) {
                    continue;
                }

                for (String city : cities) {

                    if (selected != null && selected.equals(city)) {

                        selectedPosition = items.size();

                    }

                    items.add(new ValueItem(city, key.name));

                }

            }

            selectedValue = selected;

            Logger.debug("selected: " + selected);

            if (!keys.isEmpty()) {

                naviBar.setVisibility(View.VISIBLE);
                label.setText(keys.get(0).name);

            } else {

                naviBar.setVisibility(View.GONE);

            }

            contentAdapter.notifyDataSetChanged();
            indexAdapter.notifyDataSetChanged();

            Logger.debug("selected pos: "+selectedPosition);

            // -1 means the selected city was not found. Position 0 is already at the top, so no
            // scroll is needed.
            if (selectedPosition > 0) {

                contentRecycler.scrollToPosition(selectedPosition);

            }

        } catch (Throwable e) {

            Logger.error(e);

        }

    }

    /**
     * Notifies before closing, so the listener fires on every close that goes through dismiss, not
     * only after a city tap.
     */
    @Override
    public void dismiss() {

        notifySelected();

        super.dismiss();

    }

    public interface OnSelectListener {
        void onSelect(String value);
    }

    /**
     * position is the index in items of this letter's first city, which selectKey scrolls to.
     */
    public class KeyItem {
        public String name;
        public int position;

        public KeyItem(String name) {
            this.name = name;
        }
    }

    public class ValueItem {
        public String value;
        /**
         * The letter this city was grouped under, which updateLabel shows.
         */
        public String key;

        public ValueItem(String value, String key) {
            this.value = value;
            this.key = key;
        }
    }

    public class ContentAdapter
            extends RecyclerView.Adapter<ContentAdapter.BaseViewHolder> {

        @NonNull
        @Override
        public ContentAdapter.BaseViewHolder onCreateViewHolder(
                @NonNull ViewGroup parent,
                int viewType)
        {
            switch (viewType) {

                case TYPE_KEY: {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    View view = inflater.inflate(R.layout.cs_content_item_key,
                            parent, false);
                    return new KeyViewHolder(view);
                }

                case TYPE_VALUE: {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    View view = inflater.inflate(R.layout.cs_content_item_value,
                            parent, false);
                    return new ValueViewHolder(view);
                }

                // An empty frame has no csc_label child, so its holder's label is null.
                // setLabelText guards for that.
                default: {
                    FrameLayout layout = new FrameLayout(getContext());
                    layout.setLayoutParams(new RecyclerView.LayoutParams(-2, -2));
                    return new EmptyViewHolder(layout);
                }

            }

        }

        @Override
        public void onBindViewHolder(
                @NonNull ContentAdapter.BaseViewHolder holder,
                int position)
        {

            holder.bind(position);

        }

        @Override
        public int getItemViewType(int position) {

            if (position >= 0 && position < items.size()) {

                Object item = items.get(position);

                if (item instanceof KeyItem) {

                    return TYPE_KEY;

                } else if (item instanceof ValueItem){

                    return TYPE_VALUE;

                }

            }

            return TYPE_NONE;

        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public abstract class BaseViewHolder
                extends RecyclerView.ViewHolder {

            public TextView label;

            public BaseViewHolder(@NonNull View itemView) {
                super(itemView);

                label = itemView.findViewById(R.id.csc_label);
            }

            /**
             * Typed lookup into items that returns null when the position is out of range or the
             * row has a different class. The unchecked cast runs only after the isInstance check.
             */
            public <T> T itemAt (int position, Class<T> cls) {

                try {

                    if (position < 0 || position >= items.size()) {
                        return null;
                    }

                    Object item = items.get(position);

                    if (!cls.isInstance(item)) {
                        return null;
                    }

                    return (T) item;

                } catch (Throwable e) {

                    Logger.error(e);

                }

                return null;
            }

            public void setLabelText(String text) {

                try {

                    if (label != null) {

                        label.setText(text);

                    }

                } catch (Throwable e) {

                    Logger.error(e);

                }

            }

            /**
             * Each bind refreshes the navigation label from the first visible row, so the label
             * follows scrolling as new rows bind. Subclasses call this first. The empty holder
             * overrides it, so it skips the refresh.
             */
            public void bind(int position) {

                updateLabel();

            }
        }

        public class EmptyViewHolder
                extends BaseViewHolder {

            public EmptyViewHolder(@NonNull View itemView) {

                super(itemView);

            }

            @Override
            public void bind(int position) {

            }

        }

        public class KeyViewHolder
                extends BaseViewHolder {

            public KeyViewHolder(@NonNull View itemView) {
                super(itemView);


            }

            @Override
            public void bind(int position) {

                try {

                    super.bind(position);

                    KeyItem key = itemAt(position, KeyItem.class);

                    if (key == null) {

                        Logger.warn("no key at " + position);

                        return;

                    }

                    setLabelText(key.name);

                } catch (Throwable e) {

                    Logger.error(e);

                }

            }
        }

        public class ValueViewHolder
                extends BaseViewHolder {

            public ValueViewHolder(@NonNull View view) {

                super(view);

                view.setOnClickListener(new DebouncedViewClickListener() {

                    @Override
                    public void onDebouncedClick(View v) {

                        selectValue();

                    }

                });

            }

            /**
             * Reads the adapter position at click time rather than keeping the bind-time one. A
             * row with no position (-1) is rejected by itemAt.
             */
            private void selectValue() {

                try {

                    ValueItem value = itemAt(getAdapterPosition(), ValueItem.class);

                    if (value == null) {

                        return;

                    }

                    final String city = value.value;

                    if (!StringUtils.isNotEmpty(city)) {
                        return;
                    }

                    selectedValue = city;

                    Logger.debug("new selected: " + selectedValue);

                    CitySetupDialog.this.dismiss();

                } catch (Throwable e) {

                    Logger.error(e);

                }

            }

            @Override
            public void bind(int position) {

                try {

                    super.bind(position);

                    ValueItem item = itemAt(position, ValueItem.class);

                    if (item == null) {

                        Logger.warn("no value at " + position);

                        return;

                    }

                    String city = item.value;

                    setLabelText(city);

                    // Both branches are needed because recycled holders carry the selected state
                    // of the row they showed before.
                    if (city != null && city.equals(selectedValue)) {

                        label.setSelected(true);

                    } else {

                        label.setSelected(false);

                    }


                } catch (Throwable e) {

                    Logger.error(e);

                }

            }

        }

    }

    /**
     * Shows one row per letter in keys. Tapping a row jumps the content list to that letter.
     */
    public class IndexAdapter
            extends RecyclerView.Adapter<IndexAdapter.IndexViewHolder> {

        @NonNull
        @Override
        public IndexViewHolder onCreateViewHolder(
                @NonNull ViewGroup parent,
                int viewType
        ) {

            LayoutInflater inflater = LayoutInflater.from(getContext());
            View v = inflater.inflate(R.layout.cs_index_item,
                    parent, false);

            return new IndexViewHolder(v);

        }

        @Override
        public void onBindViewHolder(
                @NonNull IndexViewHolder holder,
                int position
        ) {
            holder.bindLabel(position);
        }

        @Override
        public int getItemCount() {

            return keys.size();

        }

        public class IndexViewHolder
                extends RecyclerView.ViewHolder {

            public TextView label;

            public IndexViewHolder(@NonNull View v) {
                super(v);

                label = v.findViewById(R.id.csi_label);

                v.setOnClickListener(new DebouncedViewClickListener() {

                    @Override
                    public void onDebouncedClick(View v) {

                        selectKey();

                    }

                });

            }

            private void selectKey() {

                try {

                    final int position = getAdapterPosition();

                    // The position can be -1 when the row is no longer bound, so it is
                    // range-checked before use.
                    if (position < 0 || position >= keys.size()) {

                        Logger.warn("bad position: " + position);

                        return;

                    }

                    final KeyItem key = keys.get(position);

                    int keyPosition = key.position;

                    if (keyPosition < 0 || keyPosition >= items.size()) {

                        return;

                    }

                    // Scrolls to the letter's first city, so for letters after the first the
                    // header row sits just above that city.
                    contentRecycler.scrollToPosition(keyPosition);

                } catch (Throwable e) {

                    Logger.error(e);

                }

            }

            private void bindLabel(int position) {

                try {

                    // An out-of-range position throws from keys.get, and the catch below logs it.
                    KeyItem key = keys.get(position);

                    label.setText(key.name);

                } catch (Throwable e) {

                    Logger.error(e);

                }

            }

        }

    }
}
