/*
 * Shows one directory at a time in a RecyclerView, folders first and then files, each group sorted
 * by name, with a breadcrumb bar above it. Clicking a folder or a breadcrumb calls loadDirectory,
 * which rebuilds the bar, refills dirs and files through acceptFile, and clears the selection;
 * clicking a file toggles it in selected. Adapter positions span both lists, so entryAt and
 * toListIndex translate between a row and an index into dirs or files. Only files can be selected,
 * so counts and select-all work against files alone.
 */
package app.util;

import androidx.annotation.NonNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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

public class FileBrowser extends BrowserPage {
	/**
	 * dirs and files hold the current directory's entries in display order; selected only ever
	 * receives entries from files.
	 */
	private List<File> dirs = new ArrayList<>();
	private List<File> files = new ArrayList<>();
	private List<File> selected = new ArrayList<>();
	private View rootView;
	private RecyclerView recycler;
	private FileAdapter adapter;
	private LinearLayoutManager layoutManager;
	private LinearLayout pathContainer;
	
	public FileBrowser(@NonNull Context context, PageListener listener) {
		super(context, listener);
		initViews();
	}

	private <T extends View> T findView(int id) {
		return rootView.findViewById(id);
	}

	private void initViews() {
		rootView = LayoutInflater.from(getContext()).inflate(R.layout.file_browser, null);
		recycler = findView(R.id.files_recycler);
		
		layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
		recycler.setLayoutManager(layoutManager);
		
		DividerItemDecoration divider = new DividerItemDecoration(
			getContext(),
			LinearLayoutManager.VERTICAL);
		// A theme without dividerDrawable resolves to 0, leaving the divider's default drawable in
		// place.
		int drawableId = UiUtils.resolveThemeResourceId(
			getContext().getTheme(), R.attr.dividerDrawable, 0);
		if (drawableId != 0) {
			divider.setDrawable(getContext().getResources().getDrawable(drawableId));
		}
		recycler.addItemDecoration(divider);
		
		adapter = new FileAdapter();
		recycler.setAdapter(adapter);
		
		pathContainer = (LinearLayout)findView(R.id.path_container);
		
		// Runs last because loadDirectory needs the adapter and pathContainer set up above.
		loadDirectory(getRootDir());
	}
	
	private void loadDirectory(File dir) {
		try {
			// A null or non-directory argument leaves the current listing, bar and selection
			// untouched.
			if (dir == null) return;
			if (!dir.isDirectory()) {
				return;
			}
			buildPathBar(dir);
			dirs.clear();
			files.clear();
			selected.clear();
			List<File> dirs2 = new ArrayList<File>();
			List<File> files2 = new ArrayList<File>();
			File[] list = dir.listFiles();
			// listFiles gives null for a folder that can't be read, which yields an empty listing
			// rather than an error.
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
			// String.compareTo is case-sensitive, so for example "Zoo" sorts before "apple".
			Comparator<File> rule = new Comparator<File>(){
				@Override
				public int compare(File file1, File file2) {
					try {
						return file1.getName().compareTo(file2.getName());
					} catch (Throwable e) {}
					return 0;
				}
			};
			if (!dirs2.isEmpty()) {
				Collections.sort(dirs2, rule);
			}
			if (!files2.isEmpty()) {
				Collections.sort(files2, rule);
			}
			dirs.addAll(dirs2);
			files.addAll(files2);
			adapter.notifyDataSetChanged();
			notifyChanged();
		} catch (Throwable e) {
			Logger.error(e);
		}
	}
	
	@Override
	public int getCount() {
		// Counts selected files, not listed entries.
		return selected.size();
	}
	
	/**
	 * Walks from dir up through its parents, stopping at the root folder, labelled with
	 * root_folder instead of its name, or, if dir lies outside the root, at the top of the
	 * filesystem. Crumbs are collected child-first and added in reverse, so for root/a/b the bar
	 * reads root, a, b. The crumb for dir itself gets no click listener; each ancestor reloads its
	 * own folder. The old crumbs are removed only after all new ones are built.
	 */
	private void buildPathBar(File dir) {
		if (dir == null) return;
		try {
			List<View> list = new ArrayList<>();
			File current = dir;
			while (current != null) {
				boolean isRoot = current.equals(getRootDir());
				String parentName = isRoot ? getContext().getString(R.string.root_folder) : current.getName();
				View view = LayoutInflater.from(getContext()).inflate(R.layout.file_path_item, null);
				((TextView)view.findViewById(R.id.item_title)).setText(parentName);
				if (current != dir) {
					view.setTag(current);
					view.setOnClickListener(new DebouncedViewClickListener(){
							@Override
							public void onDebouncedClick(View v) {
								loadDirectory((File)v.getTag());
							}
						});
				}
				list.add(view);
				if (isRoot) {
					break;
				}
				current = current.getParentFile();
			}
			pathContainer.removeAllViews();
			for (int i = list.size() - 1; i >= 0; i--) {
				pathContainer.addView(list.get(i));
			}
		} catch (Throwable e) {
			Logger.error(e);}
	}

	@Override
	public View getView() {
		return rootView;
	}

	@Override
	public List<File> getSelectedFiles() {
		return new ArrayList<>(selected);
	}

	/**
	 * Ignores folders: a directory holding only subfolders reports false.
	 */
	@Override
	public boolean hasFiles() {
		Logger.debug("files: " + files.size());
		return !files.isEmpty();
	}

	@Override
	public boolean isAllSelected() {
		// An empty selection never counts as all, even when files is empty.
		return !selected.isEmpty() && selected.size() == files.size();
	}

	/**
	 * Rechecks only files, not folders, against acceptFile. Walking backwards keeps unvisited
	 * indexes valid after each removal, and toListIndex shifts the file index past the folders,
	 * e.g. with 2 folders file 3 is row 5. The listener is told only when a removed file was
	 * selected.
	 */
	@Override
	public void pruneMissing() {
		try {
			boolean changed = false;
			for (int i = files.size() - 1; i >= 0; i--) {
				File file = files.get(i);
				if (!acceptFile(file)) {
					files.remove(i);
					if (selected.remove(file)) {
						changed = true;}
					adapter.notifyItemRemoved(toListIndex(i));
				}
			}
			if (changed) {
				notifyChanged();
			}
		} catch (Throwable e) {
			Logger.error(e);
		}
	}

	@Override
	public void selectAll() {
		try {
			selected.clear();
			selected.addAll(files);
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

	/**
	 * Rows below dirs.size() index dirs; the rest index files after subtracting it, e.g. with 3
	 * folders row 4 is files.get(1).
	 */
	private File entryAt(int index) {
		List<File> list2 = index < dirs.size() ? dirs : files;
		index = index < dirs.size() ? index : index - dirs.size();
		return list2.get(index);
	}
	
	private int countEntries() {
		return dirs.size() + files.size();
	}
	
	// directories are listed before files
	private int toListIndex(int index) {
		// Inverse of entryAt for files: file index 1 with 3 folders maps to row 4.
		return dirs.size() + index;
	}
	
	private class FileAdapter extends RecyclerView.Adapter<FileAdapter.FileViewHolder> {

		@Override
		public void onBindViewHolder(@NonNull FileViewHolder holder, int position) {
			holder.bind(position);
		}

		@NonNull
		@Override
		public FileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
			View view = LayoutInflater.from(getContext()).inflate(R.layout.file_chooser_item, parent, false);
			return new FileViewHolder(view);
		}

		@Override
		public int getItemCount() {
			return countEntries();
		}
		
		private class FileViewHolder extends NodeViewHolder {
			private MenuButton fileIcon = (MenuButton)findViewById(R.id.file_icon);
			private MenuButton checkIcon = (MenuButton)findViewById(R.id.file_check_icon);
			private TextView nameText = (TextView)findViewById(R.id.file_name);
			private TextView subtitleText = (TextView)findViewById(R.id.file_subtitle);
			
			public FileViewHolder(@NonNull View view) {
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
					File file = entryAt(position);
					nameText.setText(file.getName());
					// Only regular files get a subtitle and a check icon; anything else is shown
					// unselected with the check icon hidden.
					if (file.isFile()) {
						subtitleText.setText(StringUtils.describeFile(file));
						fileIcon.setIcon(R.drawable.ic_document);
						checkIcon.setVisibility(View.VISIBLE);
						itemView.setSelected(selected.contains(file));
						checkIcon.setIcon(itemView.isSelected() ? R.drawable.ic_circle_checked_full: R.drawable.ic_circle);
					} else {
						subtitleText.setText("");
						fileIcon.setIcon(R.drawable.ic_folder2);
						itemView.setSelected(false);
						checkIcon.setVisibility(View.GONE);
					}
				} catch (Throwable e) {
					Logger.error(e);}
			}
			
			private void toggleItem() {
				try {
					// A folder row navigates instead of toggling; a file row is rebound alone
					// before the listener hears of the new count. A position of -1 makes entryAt
					// throw, which is logged here.
					int position = getAdapterPosition();
					File file = entryAt(position);
					if (file.isDirectory()) {
						loadDirectory(file);
					} else {
						if (selected.contains(file)) {
							selected.remove(file);
						} else {
							selected.add(file);}
						adapter.notifyItemChanged(position);
						notifyChanged();
					}
				} catch (Throwable e) {
					Logger.error(e);
				}
			}
			
		}
	}
	
}
