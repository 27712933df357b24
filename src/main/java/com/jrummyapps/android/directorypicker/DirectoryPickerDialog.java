package com.jrummyapps.android.directorypicker;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import com.jrummyapps.android.files.FileProxy;
import com.jrummyapps.android.files.LocalFile;
import com.jrummyapps.android.radiant.Radiant;

import org.greenrobot.eventbus.EventBus;

/**
 * A dialog for picking a directory.
 * <p>
 * Example usage:
 * </p>
 * <pre class="prettyprint">
 * DirectoryPickerDialog.show(getActivity(), new FileThumbnailFactory() {
 *   public Drawable getThumbnail(FileProxy file) {
 *     return drawable;
 *   }
 * });</pre>
 */
public class DirectoryPickerDialog extends RetainedDialogFragment implements DirectoryPickerSheetView.DirectoryPickerCallback {

  public static final int DEFAULT_EVENT_ID = -1;
  private DirectoryPickerSheetView sheet;
  private FileThumbnailFactory fileThumbnailFactory;
  private boolean picked;

  /**
   * Show a {@link DirectoryPickerDialog} and start listening for results via {@link OnDirectorySelectedListener}.
   *
   * @param activity the activity.
   */
  public static void show(Activity activity) {
    show(activity, new LocalFile(Environment.getExternalStorageDirectory()), null);
  }

  /**
   * Show a {@link DirectoryPickerDialog} and start listening for results via {@link OnDirectorySelectedListener}.
   *
   * @param activity the activity.
   */
  public static void show(Activity activity, FileThumbnailFactory fileThumbnailFactory) {
    show(activity, new LocalFile(Environment.getExternalStorageDirectory()), fileThumbnailFactory);
  }

  /**
   * Show a {@link DirectoryPickerDialog} and start listening for results via {@link OnDirectorySelectedListener}.
   */
  public static void show(Activity activity, LocalFile directory) {
    show(activity, directory, DEFAULT_EVENT_ID, null);
  }

  /**
   * Show a {@link DirectoryPickerDialog} and start listening for results via {@link OnDirectorySelectedListener}.
   *
   * @param activity the activity.
   * @param eventId  the ID to associate with the posted {@link DirectorySelectedEvent}.
   */
  public static void show(Activity activity, LocalFile directory, int eventId, FileThumbnailFactory factory) {
    DirectoryPickerDialog dialog = new DirectoryPickerDialog();
    dialog.setFileThumbnailFactory(factory);
    Bundle args = new Bundle();
    args.putParcelable("directory", directory);
    args.putInt("event_id", eventId);
    dialog.setArguments(args);
    dialog.show(activity.getFragmentManager(), "DirectoryPickerDialog");
  }

  /**
   * Show a {@link DirectoryPickerDialog} and start listening for results via {@link OnDirectorySelectedListener}.
   *
   * @param activity            the activity.
   * @param fileThumbnailFactory {@link FileThumbnailFactory} to get thumbnails for the listed directories.
   */
  public static void show(Activity activity, LocalFile directory, FileThumbnailFactory fileThumbnailFactory) {
    show(activity, directory, DEFAULT_EVENT_ID, fileThumbnailFactory);
  }

  @Override
  public void dismiss() {
    // Routes dismissal through the slide-out animation whenever the dialog is a bottom sheet;
    // slideOut dismisses the Dialog itself later.
    if (getDialog() instanceof BottomSheetDialog) {
      ((BottomSheetDialog) getDialog()).slideOut();
    } else {
      super.dismiss();
    }
  }

  /**
   * Cancel from the sheet goes through dismiss so it animates like a selection.
   */
  @Override
  public void onCancel() {
    dismiss();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Theme follows the Radiant light or dark setting.
    int theme = Radiant.getInstance(getActivity()).isDark()
        ? R.style.Radiant_Dark_NoActionBar_SlidineUpDialog
        : R.style.Radiant_Light_NoActionBar_SlidineUpDialog;

    LocalFile workingDirectory = getArguments().getParcelable("directory");
    // A missing or deleted start directory falls back to external storage.
    if (workingDirectory == null || !workingDirectory.exists()) {
      workingDirectory = new LocalFile(Environment.getExternalStorageDirectory());
    }

    // Thumbnail source order: the one passed to show, then the hosting activity if it implements
    // the interface, then a plain folder icon. The activity is not kept in the retained fragment,
    // so a recreated activity is asked again.
    FileThumbnailFactory thumbnailFactory = fileThumbnailFactory;
    if (thumbnailFactory == null && getActivity() instanceof FileThumbnailFactory) {
      thumbnailFactory = (FileThumbnailFactory) getActivity();
    }

    if (thumbnailFactory == null) {
      thumbnailFactory = new FileThumbnailFactory() {
        @Override
        public Drawable getThumbnail(FileProxy file) {
          return ContextCompat.getDrawable(getActivity(), R.drawable.ic_folder_white_24dp);
        }
      };
    }

    sheet = new DirectoryPickerSheetView(getActivity(), this, workingDirectory, thumbnailFactory);
    final BottomSheetDialog dialog = new BottomSheetDialog(getActivity(), theme);
    dialog.setContentView(sheet);
    // The sheet is registered here and unregistered in onDestroyView so it receives new-folder
    // events only while the view exists.
    EventBus.getDefault().register(sheet);
    return dialog;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    EventBus.getDefault().unregister(sheet);
  }

  @Override
  public void onDirectorySelected(LocalFile directory) {
    // Set before dismiss so onDismiss does not report a cancellation.
    picked = true;
    // Results go both to EventBus subscribers, tagged with the event ID, and to the activity if it
    // is a listener.
    int eventId = getArguments().getInt("event_id", DEFAULT_EVENT_ID);
    EventBus.getDefault().post(new DirectorySelectedEvent(directory, eventId));
    if (getActivity() instanceof OnDirectorySelectedListener) {
      ((OnDirectorySelectedListener) getActivity()).onDirectorySelected(directory);
    }
    dismiss();
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    // The cancelled callback fires on any dismissal without a prior selection, including back
    // press and outside tap.
    if (!picked && getActivity() instanceof OnDirectoryPickerCancelledListener) {
      ((OnDirectoryPickerCancelledListener) getActivity()).onDirectoryPickerCancelledListener();
    }
    super.onDismiss(dialog);
  }

  @Override
  public void onShowNewFolderDialog(LocalFile workingDirectory) {
    new NewFolderDialog().show(getFragmentManager(), "NewFolderDialog");
  }

  public DirectoryPickerDialog setFileThumbnailFactory(FileThumbnailFactory fileThumbnailFactory) {
    this.fileThumbnailFactory = fileThumbnailFactory;
    return this;
  }

  /**
   * Interface responsible for receiving the callback from the DirectoryPickerDialog.
   */
  public interface OnDirectorySelectedListener {
    /**
     * Called when an directory was selected by the user.
     *
     * @param directory the directory which was selected.
     */
    void onDirectorySelected(LocalFile directory);
  }

  /**
   * Interface responsible for receiving the callback from the DirectoryPickerDialog.
   */
  public interface OnDirectoryPickerCancelledListener {
    /**
     * Called when the directory picker was cancelled.
     */
    void onDirectoryPickerCancelledListener();
  }

  /**
   * Posted on the default EventBus; id is the eventId given to show, or DEFAULT_EVENT_ID.
   */
  public static class DirectorySelectedEvent {

    public final LocalFile directory;
    public final int id;

    DirectorySelectedEvent(LocalFile directory, int id) {
      this.directory = directory;
      this.id = id;
    }
  }
}
