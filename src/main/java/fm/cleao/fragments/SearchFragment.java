/*
 * Shows the results of a file search under a folder. startSearch stores the path and query,
 * records them for crash logs and tracking, then calls refresh. executeTask starts a
 * SearchFilesTask, which reads both fields from its worker thread. That task picks a root folder,
 * falling back to external storage, runs that folder's search, and sorts the hits. onPostExecute
 * then replaces the shared files list, updates the action bar title, and shows an error, an empty
 * view or the results.
 */
package fm.cleao.fragments;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.firebase.crash.FirebaseCrash;

import fm.cleao.MainActivity;
import fm.cleao.R;
import fm.cleao.activities.AbstractRadiantFragmentActivity;
import fm.cleao.storage.FileComparatorFactory;
import fm.cleao.storage.IFile;
import fm.cleao.storage.SearchProgressListener;
import fm.cleao.utils.Tools;

import java.util.ArrayList;
import java.util.Collections;

public class SearchFragment extends AbstractFilesListFragment {
	private String query;
	/**
	 * Kept so onDestroy can cancel a search that is still running.
	 */
	SearchFilesTask searchTask = null;
	private String path;

	@Override
	public void cleanFiles() {
		// After the base class runs, the title is rebuilt from the current files count and the
		// stored query.
		super.cleanFiles();
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.message_search_results, "" + files.size(), query));
	}

	@Override
	protected AsyncTask executeTask() throws Exception {
		searchTask = new SearchFilesTask();
		// On API 11 and later, local searches run on the thread pool, so they do not queue behind
		// other tasks on the serial executor; other paths and older devices use execute().
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && IFile.getFile(path).isLocal()) {
			searchTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			searchTask.execute();
		}
		return searchTask;
	}

	@Override
	protected int getLayout() {
		return R.layout.fragment_search;
	}

	@Override
	protected int getLayoutFooter() {
		return R.layout.footer_help_search;
	}

	@Override
	public String getPath() {
		return path;
	}

	@Override
	public void onDestroy() {
		Tools.log("onDestroy() in SearchFragment");
		super.onDestroy();
		try {
			if (searchTask != null) {
				// cancel(true) interrupts the worker, and isSearchCanceled lets the running search
				// see the cancellation and stop.
				searchTask.cancel(true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onFolderClick(IFile file) {
		Intent intent = new Intent(getActivity(), MainActivity.class);
		// MainActivity gets the folder's absolute path through this extra; the two flags bring an
		// existing instance forward instead of stacking a new one, and finish() closes the search
		// screen.
		intent.putExtra("fm.cleao.activities.EXTRA_PATH", file.getAbsolutePath());
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		getActivity().finish();
	}

	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.root_layout).setBackgroundColor(getRadiant().backgroundColor());
    }

	@Override
	public void renamed(IFile oldFile) {
		super.renamed(oldFile);
		// A rename can change which files match, so the search runs again.
		refresh();
	}

	public void startSearch(String path, String query) {
		this.query = query;
		this.path = path;
		try {
			// Logging and tracking failures are swallowed so they can never stop the search from
			// starting.
			FirebaseCrash.log("search_query: " + query);
			FirebaseCrash.log("search_path: " + path);
		} catch (Exception e) {}
		try {
			if (getActivity() instanceof AbstractRadiantFragmentActivity) {
				((AbstractRadiantFragmentActivity) getActivity()).trackSearch(query);
			}
		} catch (Exception e) {}
		refresh();
	}

	class SearchFilesTask extends AsyncTask<Void, Void, ArrayList<IFile>> implements SearchProgressListener {

		@Override
		protected ArrayList<IFile> doInBackground(Void... params) {
			ArrayList<IFile> results = new ArrayList<>();
			try {
				// Waits 600 ms before searching; an interrupt from cancel(true) only cuts the wait
				// short.
				Thread.sleep(600);
			} catch (InterruptedException e1) {
			}
			IFile root = null;
			try {
				if (path != null && !path.equals("apps://installed")) {
					root = IFile.getFile(path);
					root.update(getActivity());
				}
				// A root that does not exist or is not a directory is also replaced by the
				// external storage root.
				if (root == null || !root.exists() || !root.isDirectory()) {
					root = IFile.getFile(Environment.getExternalStorageDirectory().getAbsolutePath());
				}
			} catch (Exception e) {
				// a local folder that failed falls back to the external storage
				if (root != null && root.isLocal() && Environment.getExternalStorageDirectory().exists()) {
					// Only a local root falls back here; a remote failure, or missing storage,
					// returns null, which onPostExecute reports as an error.
					root = IFile.getFile(Environment.getExternalStorageDirectory().getAbsolutePath());
				} else {
					return null;
				}
			}

			if (root != null) {
				IFile[] foundFiles;
				try {
					if (root.exists()) {
						// The query is trimmed and lower-cased, and the task passes itself as the
						// listener so the search can poll isSearchCanceled.
						foundFiles = root.search(getActivity(), query.trim().toLowerCase(), null, this);
						if (foundFiles != null) {
							for (int i = 0; i < foundFiles.length; i++) {
								results.add(foundFiles[i]);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					return null;
				}
			}
			try {
				// The comparator is chosen for the requested path, even when the search ran on the
				// fallback root.
				Collections.sort(results, FileComparatorFactory.getFileComparator(getActivity(), path));
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			return results;
		}

		@Override
		public boolean isSearchCanceled() {
			return isCancelled();
		}

		@Override
		protected void onPostExecute(ArrayList<IFile> result) {
			try {
				// The list is cleared before the null check, so a failed search leaves it empty.
				files.clear();
				if (result != null) {
					files.addAll(result);
				}
				mFileAdapter.notifyDataSetChanged();
				// On failure the title shows 0 results, and the error message depends on whether
				// the device is online.
				if (result == null) {
					((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.message_search_results, "0", query));
					if (Tools.isOnline(getActivity())) {
						showError(R.string.message_error, -1);
					} else {
						showError(R.string.message_network_error, -1);
					}
				} else {
					((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.message_search_results, result.size() + "", query));
					if (result.size() == 0) {
						// show empty value view
						showEmpty();
					} else {
						showResults();
					}
				}
				// Reapplies the earlier selection to the reloaded list.
				restoreSelected();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onPreExecute() {
			showLoading();
			// The title is only set while the host activity is alive and not finishing.
			if (getActivity() != null && !getActivity().isFinishing()) {
				((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.message_searching_title, query));
			}
		}
	}
}
