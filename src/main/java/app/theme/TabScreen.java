/*
 * Fragment base for tab screens: on creation it reads the typed "tab" argument as a ReaderTab,
 * which getTabModel then returns.
 */
package app.theme;

import app.fragment.BaseFragment;

public class TabScreen extends BaseFragment {
    public ReaderTab tabModel;

    public TabScreen() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.tabModel = getArguments().getTyped("tab", ReaderTab.class);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public ReaderTab getTabModel() {
        return tabModel;
    }
}
