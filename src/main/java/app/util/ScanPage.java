/*
 * Lists files found by walking the root folder on a background thread, up to five levels below it,
 * and lets the user select any of them. restartScan bumps scanId and starts a thread; each batch
 * of results and the final done signal are posted to the main thread tagged with that id, and
 * anything tagged with an older id is dropped. Selection then works like a flat checklist over
 * found, with counts and select-all measured against it.
 */
package app.util;

import androidx.annotation.NonNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.DebouncedViewClickListener;
import app.recycler.NodeViewHolder;

import com.news.quwen.MenuButton;
import com.news.quwen.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ScanPage extends BrowserPage {
	private List<File> found = new ArrayList<>();
	private List<File> selected = new ArrayList<>();
	/**
	 * Generation counter: each restart increments it, and scan work carrying an older value stops
	 * or is ignored.
	 */
	private int scanId;
	private View rootView;
	private RecyclerView recycler;
	private ScanAdapter adapter;
	private View progressIcon;
	private LinearLayoutManager layoutManager;
	
	public ScanPage(@NonNull Context context, PageListener listener) {
		super(context, listener);
		initViews();
	}

	private void initViews() {
		try {
			rootView = LayoutInflater.from(getContext()).inflate(R.layout.file_scan, null);
			recycler = rootView.findViewById(R.id.scan_result_recycler);
			layoutManager = new LinearLayoutManager(
				getContext(), LinearLayoutManager.VERTICAL, false);
			recycler.setLayoutManager(layoutManager);
			DividerItemDecoration divider = new DividerItemDecoration(
				getContext(),
				LinearLayoutManager.VERTICAL);
			int drawableId = UiUtils.resolveThemeResourceId(
				getContext().getTheme(), R.attr.dividerDrawable, 0);
			if (drawableId != 0) {
				divider.setDrawable(getContext().getResources().getDrawable(drawableId));
			}
			recycler.addItemDecoration(divider);
			adapter = new ScanAdapter();
			recycler.setAdapter(adapter);
			progressIcon = rootView.findViewById(R.id.scan_progress_icon);
			restartScan();
		} catch (Throwable e) {
			Logger.error(e);
		}
	}

	/**
	 * Clears results and selection and shows the spinner before the worker starts, so old rows
	 * vanish at once.
	 */
	private void restartScan() {
		//last scan will end by id conflict
		++scanId;
		selected.clear();
		found.clear();
		adapter.notifyDataSetChanged();
		showProgress();
		// The worker gets this captured copy and compares it with the field, which later restarts
		// may change.
		final int scanId = this.scanId;
		new Thread(new Runnable(){
				@Override
				public void run() {
					startScan(scanId);
				}
			}).start();
	}

	private void showProgress() {
		try {
			progressIcon.setVisibility(View.VISIBLE);
			UiUtils.startSpinAnimation(progressIcon, 800L);
		} catch (Throwable e) {
			Logger.error(e);
		}
	}

	private void hideProgress() {
		try {
			progressIcon.clearAnimation();
			progressIcon.setVisibility(View.GONE);
		} catch (Throwable e) {
			Logger.error(e);
		}
	}

	private void startScan(final int scanId) {
		Logger.debug("in");
		try {
			// Depth 0 is the root and 5 the deepest level whose files are listed. The done signal
			// is posted even when the scan was superseded; onScanDone filters it.
			scanDir(scanId, getRootDir(), 0, 5);
			AppUtils.runOnMainThread(new Runnable(){
					@Override
					public void run() {
						onScanDone(scanId);
					}
				});
		} catch (Throwable e) {
			Logger.error(e);}
	}
	
	// recursive scan, descending at most maxLevel directories deep
	private void scanDir(final int scanId, File dir, int level, int maxLevel) {
		try {
			// The id is checked on entry and again after listing, so a superseded scan stops at
			// the next directory and posts nothing from the one it just listed.
			if (scanId != this.scanId) {
				return;
			}
			if (!dir.isDirectory()) {
				return;
			}
			List<File> files2 = new ArrayList<File>();
			List<File> dirs2 = new ArrayList<File>();
			File[] list = dir.listFiles();
			if (list != null) {
				for (File file : list) {
					if (!acceptFile(file)) {
						continue;
					}
					if (file.isDirectory()) {
						dirs2.add(file);
					} else {
						files2.add(file);
					}
				}
			}
			if (this.scanId != scanId) {
				return;
			}
			Comparator<File> rule = new Comparator<File>(){
				@Override
				public int compare(File file1, File file2) {
					try {
						return file1.getName().compareTo(file2.getName());
					} catch (Throwable e) {
						Logger.error(e);}
					return 0;
				}
			};
			// Each directory's own files are posted before its subfolders are entered, so
			// root/a.txt is posted before root/x/b.txt.
			if (!files2.isEmpty()) {
				Collections.sort(files2, rule);
				final List<File> files3 = files2;
				AppUtils.runOnMainThread(new Runnable(){
						@Override
						public void run() {
							appendResults(scanId, files3);
						}
					});
			}
			// Subfolders are entered only while level < maxLevel, so with maxLevel 5 folders at
			// level 5 are listed for files but not descended into.
			if (level < maxLevel && !dirs2.isEmpty()) {
				Collections.sort(dirs2, rule);
				for (File dir2 : dirs2) {
					scanDir(scanId, dir2, level + 1, maxLevel);
				}
			}
		} catch (Throwable e) {
			Logger.error(e);
		}
	}

	private void appendResults(int scanId, List<File> files2) {
		try {
			if (scanId != this.scanId) {
				return;
			}
			if (files2 == null || files2.isEmpty()) {
				return;
			}
			// New rows go after existing ones: with 4 found and 3 added, rows 4 to 6 are inserted.
			int index = found.size();
			found.addAll(files2);
			adapter.notifyItemRangeInserted(index, files2.size());
		} catch (Throwable e) {
			Logger.error(e);
		}
	}

	private void onScanDone(int scanId) {
		try {
			// A stale scan finishing late must not hide the spinner of the scan now running.
			if (scanId != this.scanId) {
				return;
			}
			hideProgress();
		} catch (Throwable e) {
			Logger.error(e);
		}
	}
	
	@Override
	public int getCount() {
		// Counts the selection, not the results.
		return selected.size();
	}

	@Override
	public boolean hasFiles() {
		return !found.isEmpty();
	}

	@Override
	public View getView() {
		return rootView;
	}

	@Override
	public List<File> getSelectedFiles() {
		return new ArrayList<>(selected);
	}

	@Override
	public boolean isAllSelected() {
		// An empty selection never counts as all, even with no results.
		return !selected.isEmpty() && selected.size() == found.size();
	}

	/**
	 * Walks backwards so removals don't shift unvisited indexes; rows map one-to-one to found, so
	 * i is also the adapter position. The listener is told only when a removed file was selected.
	 */
	@Override
	public void pruneMissing() {
		boolean changed = false;
		for (int i = found.size() - 1; i >= 0; i--) {
			File file = found.get(i);
			if (!acceptFile(file)) {
				found.remove(i);
				if (selected.remove(file)) {
					changed = true;}
				adapter.notifyItemRemoved(i);
			}
		}
		if (changed) {
			notifyChanged();
		}
	}

	@Override
	public void selectAll() {
		try {
			selected.clear();
			selected.addAll(found);
			adapter.notifyDataSetChanged();
		} catch (Throwable e) {
			Logger.error(e);
		}
	}

	@Override
	public void clearSelection() {
		try {
			selected.clear();
			adapter.notifyDataSetChanged();
		} catch (Throwable e) {
			Logger.error(e);
		}
	}

	private class ScanAdapter extends RecyclerView.Adapter<ScanAdapter.ScanViewHolder> {

		@NonNull
		@Override
		public ScanViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(getContext()).inflate(R.layout.file_chooser_item, null, false);
			return new ScanViewHolder(view);
		}

		@Override
		public void onBindViewHolder(@NonNull ScanViewHolder holder, int position) {
			holder.bind(position);
		}

		@Override
		public int getItemCount() {
			return found.size();
		}
		
		private class ScanViewHolder extends NodeViewHolder {
			private TextView nameText = (TextView)findViewById(R.id.file_name);
			private TextView subtitleText = (TextView)findViewById(R.id.file_subtitle);
			private MenuButton fileIcon = (MenuButton)findViewById(R.id.file_icon);
			private MenuButton checkIcon = (MenuButton)findViewById(R.id.file_check_icon);

			public ScanViewHolder(@NonNull View view) {
				super(view);
				view.setOnClickListener(new DebouncedViewClickListener(){
						@Override
						public void onDebouncedClick(View v) {
							toggleItem();
						}
					});
			}

			@Override
			public void onBind(int position) {
				try {
					File file = found.get(position);
					nameText.setText(file.getName());
					// Results come from many folders, so the subtitle shows the containing
					// folder's absolute path.
					File dir = file.getParentFile();
					if (dir != null) {
						subtitleText.setText(dir.getAbsolutePath());
					} else {
						subtitleText.setText("");}
					fileIcon.setIcon(R.drawable.ic_document);
					itemView.setSelected(selected.contains(file));
					checkIcon.setIcon(itemView.isSelected() ? R.drawable.ic_circle_checked_full: R.drawable.ic_circle);
				} catch (Throwable e) {
					Logger.error(e);
				}
			}
			
			private void toggleItem() {
				try {
					// Toggles membership and rebinds only this row before the listener hears of
					// the new count.
					int position = getAdapterPosition();
					File file = found.get(position);
					if (selected.contains(file)) {
						selected.remove(file);
					} else {
						selected.add(file);
					}
					adapter.notifyItemChanged(position);
					notifyChanged();
				} catch (Throwable e) {
					Logger.error(e);
				}
			}
			
		}
		
		
	}
	
}
