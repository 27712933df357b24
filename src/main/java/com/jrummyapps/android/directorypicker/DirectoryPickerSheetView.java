/*
 * Shows a browsable list of the subdirectories of one working directory, along with a title, a
 * new-folder button, and cancel and select buttons that report to a DirectoryPickerCallback. Every
 * navigation goes through list. On the main thread it saves the current scroll position under the
 * old path and switches workingDirectory. A background task then reads and sorts the
 * subdirectories. Back on the main thread, the result is shown only if no later navigation has
 * replaced it. An EventBus subscriber creates a requested folder inside the working directory and
 * then opens it. The view must be registered on the bus by its host.
 */
package com.jrummyapps.android.directorypicker;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jrummyapps.android.files.FileOperation;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.files.comparator.FileProxyComparator;
import com.jrummyapps.android.files.comparator.FileSortOrder;
import com.jrummyapps.android.permiso.Permiso;
import com.jrummyapps.android.storage.Storage;
import com.jrummyapps.android.util.ThemeEngine;
import com.jrummyapps.android.view.ViewHolder;
import com.jrummyapps.android.widget.jazzylistview.JazzyListView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The actual contents of the directory picker dialog.
 */
@SuppressLint("ViewConstructor")
public class DirectoryPickerSheetView extends FrameLayout {

  final JazzyListView gridView;
  final TextView titleText;
  final Adapter adapter;
  /**
   * Keyed by absolute path. Each value holds the first visible position and the top offset of the
   * first row.
   */
  final HashMap<String, Integer[]> scrollPositions = new HashMap<>();
  final FileThumbnailFactory thumbnailFactory;
  final DirectoryPickerCallback callback;
  /**
   * Null until the first list call. After that it is replaced in onPreExecute, so it can point at
   * a directory whose listing is still loading.
   */
  LocalFile workingDirectory;

  /**
   * Starts the first listing before it returns. The adapter is attached to the list only later, in
   * onAttachedToWindow.
   */
  public DirectoryPickerSheetView(Context context, @NonNull DirectoryPickerCallback callback, @NonNull LocalFile directory, @NonNull FileThumbnailFactory thumbnailFactory) {
    super(context);

    this.thumbnailFactory = thumbnailFactory;
    this.callback = callback;

    // Inflates straight into this view, which the findViewById calls below rely on.
    inflate(context, R.layout.dp_sheet, this);
    gridView = (JazzyListView) findViewById(android.R.id.list);
    titleText = (TextView) findViewById(R.id.title);
    ImageButton buttonAddFolder = (ImageButton) findViewById(R.id.add_folder);
    Button buttonCancel = (Button) findViewById(R.id.button_cancel);
    Button buttonSelect = (Button) findViewById(R.id.button_select);
    adapter = new Adapter(thumbnailFactory);

    buttonAddFolder.setColorFilter(ThemeEngine.radiant().subMenuItemColor());

    buttonAddFolder.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View view) {
        DirectoryPickerSheetView.this.callback.onShowNewFolderDialog(workingDirectory);
      }
    });
    buttonCancel.setOnClickListener(new OnClickListener() {
      @Override public void onClick(View view) {
        DirectoryPickerSheetView.this.callback.onCancel();
      }
    });
    buttonSelect.setOnClickListener(new OnClickListener() {
      @Override public void onClick(final View view) {
        // Reports the directory currently being shown or loaded, not any item the user tapped.
        DirectoryPickerSheetView.this.callback.onDirectorySelected(workingDirectory);
      }
    });

    // A long press shows the button's label as a toast placed near the button.
    buttonAddFolder.setOnLongClickListener(new OnLongClickListener() {
      @Override public boolean onLongClick(View view) {
        int[] loc = new int[2];
        Rect r = new Rect();
        view.getLocationOnScreen(loc);
        view.getWindowVisibleDisplayFrame(r);

        Context context = getContext();
        int width = view.getWidth();
        int height = view.getHeight();
        int midy = loc[1] + height / 2;
        int midx = loc[0] + width / 2;

        // With END gravity in a left-to-right layout the x offset is measured from the right edge
        if (ViewCompat.getLayoutDirection(view) == ViewCompat.LAYOUT_DIRECTION_LTR) {
          // The x offset becomes the distance from the right screen edge. On a 1080 px wide
          // screen, a midpoint at 1000 gives 80.
          midx = context.getResources().getDisplayMetrics().widthPixels - midx;
        }

        Toast cheatSheet = Toast.makeText(context, getContext().getString(R.string.new_folder), Toast.LENGTH_SHORT);
        // When the button's vertical midpoint is less than the visible frame's height, the toast
        // goes just below the button. For a button at y = 100 that is 48 tall, with a frame top of
        // 24, the y offset is 124.
        if (midy < r.height()) {
          // Show along the top
          cheatSheet.setGravity(Gravity.TOP | Gravity.END, midx, loc[1] + height - r.top);
        } else {
          // Show along the bottom center
          cheatSheet.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, height);
        }
        cheatSheet.show();
        return true;
      }
    });

    list(directory);
    gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        LocalFile file = adapter.getItem(position);
        // The ".." row is built as a child of the listed directory, so its parent is that
        // directory and the parent's parent is the level above it. From /storage/emulated/0, this
        // leads to /storage/emulated.
        if (file.getName().equals("..")) {
          file = file.getParentFile().getParentFile();
          // Above the top level, the listing falls back to the file system root.
          if (file == null) file = new LocalFile("/");
        }

        list(file);
      }
    });
  }

  /**
   * Each call runs its own task on the shared thread pool. Several calls can overlap, and only the
   * listing for the latest directory is shown.
   */
  void list(final LocalFile directory) {
    new AsyncTask<LocalFile, Void, List<LocalFile>>() {

      // Called from onPostExecute, where workingDirectory equals the listed directory. A storage
      // root is shown by its label alone. A folder below a primary, removable or USB root, checked
      // in that order, has the root's path replaced by the label. If the label is L and the root
      // is /storage/emulated/0, then /storage/emulated/0/DCIM shows as L/DCIM. Any other path is
      // shown unchanged.
      String getTitleText() {
        String absolutePath = workingDirectory.getAbsolutePath();
        if (Storage.isPrimaryStorage(workingDirectory)
            || Storage.isRemovableStorage(workingDirectory)
            || Storage.isUsbDrive(workingDirectory)) {
          return Storage.getStorageLabel(workingDirectory);
        }
        if(Storage.isOnPrimaryStorage(workingDirectory)) {
          File parent = workingDirectory.getParentFile();
          while (parent != null) {
            if(Storage.isPrimaryStorage(parent)) {
              String storageLabel = Storage.getStorageLabel(parent);
              return absolutePath.replace(parent.getAbsolutePath(), storageLabel);
            }
            parent = parent.getParentFile();
          }
        }

        if (Storage.isOnRemovableStorage(workingDirectory)) {
          File parent = workingDirectory.getParentFile();
          while (parent != null) {
            if (Storage.isRemovableStorage(parent)) {
              String storageLabel = Storage.getStorageLabel(parent);
              return absolutePath.replace(parent.getAbsolutePath(), storageLabel);
            }
            parent = parent.getParentFile();
          }
        }

        if (Storage.isOnUsbDrive(workingDirectory)) {
          File parent = workingDirectory.getParentFile();
          while (parent != null) {
            if (Storage.isUsbDrive(parent)) {
              String storageLabel = Storage.getStorageLabel(parent);
              return absolutePath.replace(parent.getAbsolutePath(), storageLabel);
            }
            parent = parent.getParentFile();
          }
        }

        return absolutePath;
      }

      @Override protected List<LocalFile> doInBackground(LocalFile... params) {
        // Works on a copy of the requested directory, off the main thread.
        LocalFile root = new LocalFile(params[0]);
        if (Storage.isPrimaryStorage(root) || Storage.isOnPrimaryStorage(root)) {
          // A write-permission request is made whenever the target is primary storage or lies on
          // it.
          Permiso.getInstance().request(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }

        List<LocalFile> paths = new ArrayList<>();
        // A null result, such as from an unreadable directory, leaves the list empty apart from
        // the ".." row.
        LocalFile[] files = root.listFiles();
        if (files != null) {
          for (LocalFile file : files) {
            if (file.isDirectory()) {
              paths.add(file);
            }
          }
        }

        FileProxyComparator.sort(paths, FileSortOrder.NAME_ASC, true);
        // The ".." row is added after sorting so it always comes first. It is left out when the
        // directory has no parent, as at "/".
        if (root.getParent() != null) {
          paths.add(0, new LocalFile(root, ".."));
        }
        return paths;
      }

      @Override protected void onPostExecute(List<LocalFile> paths) {
        // A listing that another folder's tap has overtaken is dropped.
        if (workingDirectory != directory) {
          return;
        }
        titleText.setText(getTitleText());
        adapter.setFiles(paths);
        // Restoring the position is deferred to a later main-thread message, after the adapter has
        // been given the new rows.
        gridView.post(new Runnable() {
          @Override
          public void run() {
            // Only the saved index is restored. A directory not seen before opens at the top.
            Integer[] positions = scrollPositions.get(directory.path);
            if (positions != null) {
              gridView.setSelection(positions[0]);
            } else {
              gridView.setSelection(0);
            }

            // Shows the list again, after onPreExecute hid it for the load.
            gridView.setVisibility(View.VISIBLE);
          }
        });
      }

      @Override protected void onPreExecute() {
        // The position is saved only for a listing that is shown, then the new directory is set
        // here on the main thread, before the listing starts.
        if (workingDirectory != null && gridView.getVisibility() == View.VISIBLE) {
          int first = gridView.getFirstVisiblePosition();
          int childCount = gridView.getChildCount();
          // The first row's top is read only when more than one child is laid out. Otherwise it is
          // stored as 0.
          int top = (childCount > 1) ? gridView.getChildAt(0).getTop() : 0;
          scrollPositions.put(workingDirectory.path, new Integer[]{first, top});
          // Because the list stays hidden until the listing arrives, a second tap during a load
          // skips the save and keeps the position already stored.
          gridView.setVisibility(View.INVISIBLE);
        }
        workingDirectory = directory;
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, directory);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // The adapter is attached here rather than in the constructor.
    gridView.setAdapter(adapter);
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(NewFolderDialog.CreateFolderFromDirectoryPickerEvent event) {
    // The folder name is resolved against the directory shown when the event arrives.
    final LocalFile file = new LocalFile(workingDirectory, event.filename);
    new AsyncTask<LocalFile, Void, Boolean>() {
      @Override protected Boolean doInBackground(LocalFile... params) {
        return FileOperation.mkdir(params[0]);
      }

      @Override protected void onPostExecute(Boolean created) {
        // After a successful mkdir, the picker opens the new folder. On failure, the listing stays
        // as it is.
        if (created) {
          list(file);
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, file);
  }

  public interface DirectoryPickerCallback {

    void onCancel();

    void onShowNewFolderDialog(LocalFile workingDirectory);

    void onDirectorySelected(LocalFile directory);
  }

  final static class Adapter extends BaseAdapter {

    private final List<LocalFile> files = new ArrayList<>();
    private final FileThumbnailFactory thumbnailFactory;

    Adapter(FileThumbnailFactory thumbnailFactory) {
      this.thumbnailFactory = thumbnailFactory;
    }

    /**
     * Copies the rows into the adapter's own list and then refreshes the views.
     */
    private void setFiles(List<LocalFile> files) {
      this.files.clear();
      this.files.addAll(files);
      notifyDataSetChanged();
    }

    @Override public int getCount() {
      return files.size();
    }

    @Override public LocalFile getItem(int position) {
      return files.get(position);
    }

    @Override public long getItemId(int position) {
      return position;
    }

    /**
     * A new row is inflated with a tinted folder icon. A recycled row takes its holder from the
     * view's tag.
     */
    @Override public View getView(int position, View convertView, ViewGroup parent) {
      LocalFile file = files.get(position);
      ViewHolder holder;
      if (convertView == null) {
        convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.dp_list_item_iconic, parent, false);
        holder = new ViewHolder(convertView);
        ImageView imageView = holder.imageView(R.id.image);
        imageView.setImageResource(R.drawable.ic_folder_white_24dp);
        imageView.setColorFilter(ThemeEngine.radiant().primaryColor());
      } else {
        holder = ((ViewHolder) convertView.getTag());
      }

      // The factory's drawable replaces the icon on every bind. The color filter set at inflation
      // stays on the ImageView.
      holder.imageView(R.id.image).setImageDrawable(thumbnailFactory.getThumbnail(file));
      holder.setText(R.id.title, file.getName());
      return convertView;
    }
  }
}
