/*
 * Shows the bookmark list and keeps it current. Calls to requestUpdate are debounced by a static
 * Handler into an EventRefresh posted on EventBus. The fragment, registered on the bus from
 * onCreate to onDestroy, then reloads the bookmarks in a LoadBookmarksTask and starts
 * BookmarkUpdateService, whose EventFinished redraws the rows. Loaded items replace the contents
 * of the single bookmarks list that the adapter wraps. A click on a special item opens an upgrade,
 * storage or audio dialog, any other click relaunches MainActivity with the bookmark path and logs
 * an analytics event, and a long click offers deletion, USB unlinking or a failure toast.
 */
package fm.cleao.fragments;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.jrummyapps.android.radiant.Radiant;

import de.greenrobot.event.EventBus;

import fm.cleao.MainActivity;
import fm.cleao.R;
import fm.cleao.activities.AbstractRadiantFragmentActivity;
import fm.cleao.adapters.Bookmark;
import fm.cleao.adapters.BookmarksAdapter;
import fm.cleao.services.BookmarkUpdateService;
import fm.cleao.storage.FileTools;
import fm.cleao.utils.BackgroundUtils;
import fm.cleao.utils.Constants;
import fm.cleao.utils.DialogUtils;
import fm.cleao.utils.Prefs;
import fm.cleao.utils.Tools;
import fm.cleao.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class BookmarksFragment extends RadiantListFragment implements AdapterView.OnItemLongClickListener {
    /**
     * Boolean extra, set to true on each MainActivity intent this fragment starts.
     */
    public static final String EXTRA_FROM_BOOKMARKS_FRAGMENT = "fm.cleao.activities.EXTRA_FROM_BOOKMARKS_FRAGMENT";

    private ListView listView;

    private BookmarksAdapter mBookmarkAdapter;
    private LinearLayout loadingLayout;
    /**
     * The adapter wraps this exact list instance, so it must be changed in place with clear and
     * addAll; assigning a new list would leave the adapter showing the old one.
     */
    protected ArrayList<Bookmark> bookmarks = new ArrayList<>();

    private MyReceive receive;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_bookmarks, container, false);
        view.findViewById(R.id.root_layout).setBackgroundColor(BackgroundUtils.getSecondaryBackgroundColor());
        view.findViewById(R.id.transparent_layout).setBackgroundColor(BackgroundUtils.getTransparentBackgroundColor());
        loadingLayout = (LinearLayout) view.findViewById(R.id.layoutLoading);
        listView = (ListView) view.findViewById(android.R.id.list);
        // The adapter is created only here, together with listView, so both stay null until the
        // view exists.
        mBookmarkAdapter = new BookmarksAdapter(getActivity(), bookmarks);
        listView.setAdapter(mBookmarkAdapter);

        listView.setOnItemLongClickListener(this);

        return view;
    }

    /**
     * Static, so it is shared by all instances of this fragment. The no-argument Handler binds to
     * the looper of the thread that first initialises this class. Every message, whatever its
     * content, turns into one EventRefresh for every registered subscriber.
     */
    private static Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            EventBus.getDefault().post(new EventRefresh());
        }
    };

    /**
     * Debounce: pending messages are dropped and one is re-queued 200 ms later. Example: calls at
     * 0, 100 and 150 ms produce a single EventRefresh at about 350 ms.
     */
    public static void requestUpdate(Context ctx) {
        Tools.log("Requesting bookmarks update...");

        handler.removeCallbacksAndMessages(null);
        handler.sendEmptyMessageDelayed(0, 200);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The first load happens here rather than in onCreateView, because the background task
        // reads getActivity().
        refresh();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered in onCreate and unregistered in onDestroy, so events keep arriving while the
        // view is torn down and rebuilt; hence the null checks in the handlers.
        EventBus.getDefault().register(this, 0);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);

        super.onDestroy();
    }

    /**
     * The refresh is skipped while the fragment is being removed or has no view or activity; the
     * update service is started whenever there is an activity to start it from.
     */
    public void onEventMainThread(final BookmarksFragment.EventRefresh event) {
        Tools.log("EventRefresh in BookmarksFragment");

        // listView is set only in onCreateView, so null means no view has been created yet.
        if (isRemoving() || listView == null) {
            /*
             * The fragment has been destroyed or has not been created. We don't
             * need to refresh the data.
             */
        } else if (getActivity() == null) {
            /*
             * The fragment has not attached to an activity.
             */
        } else {
            refresh();
        }

        if (getActivity() == null) return;
        final Intent intent = new Intent(getActivity(), BookmarkUpdateService.class);

        getActivity().startService(intent);

    }

    /**
     * Only re-binds the rows from the existing Bookmark objects; the list itself is not reloaded
     * here.
     */
    public void onEventMainThread(final BookmarkUpdateService.EventFinished event) {
        Tools.log("EventFinished in BookmarksFragment");

        if (mBookmarkAdapter != null) {
            mBookmarkAdapter.notifyDataSetChanged();
        }
    }

    public static class EventRefresh {
    }

    /**
     * Volatile because the field is read and written on the main thread, while the task it points
     * to runs on a worker thread; it holds the single load in flight, or null.
     */
    volatile LoadBookmarksTask loadingTask = null;

    public class LoadBookmarksTask extends AsyncTask<Void, Void, List<Bookmark>> {

        @Override
        protected List<Bookmark> doInBackground(Void... none) {

            try {
                // If the fragment has detached meanwhile, getActivity() is null. The exception is
                // caught and null is returned, which leaves the current list in place.
                return Bookmark.getBookmarks(getActivity().getApplicationContext(), true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            // loadingLayout is null until onCreateView has run, so failures here are ignored.
            try {
                loadingLayout.setVisibility(View.VISIBLE);
            } catch (Exception e) {
            }

        }

        @Override
        protected void onPostExecute(final List<Bookmark> items) {

            try {
                // A null result (failed load) keeps the previous items but still hides the loading
                // layout.
                if (items != null) {
                    bookmarks.clear();
                    bookmarks.addAll(items);
                }
                mBookmarkAdapter.notifyDataSetChanged();
                loadingLayout.setVisibility(View.GONE);
            } catch (Exception e) {
            }
            // A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a superseded
            // task never overwrites the list or clears the reference to the task that replaced it.
            loadingTask = null;
        }

    }

    public void refresh() {
        if (loadingTask != null) {
            // cancel(true) also interrupts the worker thread; the old task's result is then
            // discarded.
            loadingTask.cancel(true);
            loadingTask = null;
        }
        try {
            // If execution is refused, the error is swallowed, loadingTask stays null and no load
            // happens until the next refresh.
            loadingTask = (LoadBookmarksTask) new LoadBookmarksTask().execute();
        } catch (RejectedExecutionException | NoClassDefFoundError ignored) {
        }

    }

    class MyReceive extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reacts only to the "Change Screen" action.
            if (intent.getAction().equals("Change Screen")) {
                changeScreen();
            }
        }
    }

    private void changeScreen() {
        for (Bookmark bookmark : bookmarks) {
            if ("apps://installed".equals(bookmark.getPath())) {
                Intent lIntent = new Intent(getActivity(), MainActivity.class);
                lIntent.putExtra("fm.cleao.activities.EXTRA_PATH", bookmark.getPath());
                lIntent.putExtra(EXTRA_FROM_BOOKMARKS_FRAGMENT, true);
                lIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(lIntent);

                // Analytics Tracking
                ((AbstractRadiantFragmentActivity) getActivity()).trackEvent("BookmarkClick", "Apps");
            }
        }

    }

    /**
     * A new dialog is built on each call, and the analytics event is logged when the dialog is
     * built, not when it is shown.
     */
    private Dialog createAudioDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.dialog_audio);
        DialogUtils.hideDialogHeaderOnApiLower21(dialog);

        dialog.findViewById(R.id.root_layout).setBackgroundColor(Radiant.getInstance().backgroundColorLight());
        dialog.findViewById(R.id.layout_top).setBackgroundColor(Radiant.getInstance().primaryColor());
        ImageView btn_close = (ImageView) dialog.findViewById(R.id.btn_close);
        TextView textView = (TextView) dialog.findViewById(R.id.textView4);
        Answers.getInstance().logCustom(
                new CustomEvent(Constants.AUDIO_POPUP).putCustomAttribute("Device ID", Utils.getDeviceID()));
        Button btn_upgrade = (Button) dialog.findViewById(R.id.btn_upgrade);
        // Under a light action bar, the title text and close icon are turned black.
        if (Radiant.getInstance().isLightActionBar()) {
            textView.setTextColor(Color.BLACK);
            btn_close.setColorFilter(Color.BLACK);
        }
        // The upgrade button sets the ready-buy pref before showing the upgrade dialog, then
        // closes this one.
        btn_upgrade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof AbstractRadiantFragmentActivity) {
                    // Analytic
                    ((AbstractRadiantFragmentActivity) getActivity()).trackEvent(
                            "OpenStoreFromBookmarkUpgrade", null);
                }
                Prefs.setReadyBuy(true, getContext());
                DialogUpgradeVersion.show(getActivity());
                dialog.dismiss();
            }
        });
        btn_close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        return dialog;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // Everything runs inside a catch-all, so any failure, such as a null path or a detached
        // activity, makes the click do nothing.
        try {
            final Bookmark bookmark = (Bookmark) l.getAdapter().getItem(position);
            // The special items are checked first and each returns early, so they never start
            // MainActivity.
            if (bookmark.isUpgrade()) {
                if (getActivity() instanceof AbstractRadiantFragmentActivity) {
                    // Analytic
                    ((AbstractRadiantFragmentActivity) getActivity()).trackEvent(
                            "OpenStoreFromBookmarkUpgrade", null);
                }
                Answers.getInstance().logCustom(new CustomEvent("Upgrade Version Yellow Star")
                        .putCustomAttribute("Device ID", Utils.getDeviceID()));
                DialogUpgradeVersion.show(getActivity());
                return;
            } else if (bookmark.isAddStorage()) {
                // The flag is cleared before notifyDataSetChanged, so the re-bind hides the "new"
                // badge that BookmarksAdapter draws for this item.
                Prefs.setShowAddCloud(false, getActivity());
                final DialogSelectStorageFragment dialog = DialogSelectStorageFragment.newInstance();
                // The transaction is skipped for a finishing activity, and commitAllowingStateLoss
                // lets it go through even after the activity has saved its state.
                if (!getActivity().isFinishing()) {
                    getActivity().getSupportFragmentManager().beginTransaction().add(dialog, "storage_dialog")
                            .commitAllowingStateLoss();
                }
                // Analytic
                if (getActivity() instanceof AbstractRadiantFragmentActivity) {
                    ((AbstractRadiantFragmentActivity) getActivity()).trackEvent(
                            "OpenDialogSelectStorage", null);
                }
                mBookmarkAdapter.notifyDataSetChanged();
                return;
            } else if (bookmark.isAudioPlayer()) {
                Prefs.setShowAudio(false, getActivity());
                createAudioDialog().show();
                mBookmarkAdapter.notifyDataSetChanged();
                return;
            }

            final Intent lIntent = new Intent(getActivity(), MainActivity.class);
            lIntent.putExtra("fm.cleao.activities.EXTRA_PATH", bookmark.getPath());
            lIntent.putExtra(EXTRA_FROM_BOOKMARKS_FRAGMENT, true);
            // With SINGLE_TOP, a MainActivity already at the top of the task receives this intent
            // itself instead of a new instance being stacked.
            lIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(lIntent);
            // Analytics Tracking
            if (getActivity() instanceof AbstractRadiantFragmentActivity) {
                if (bookmark.getPath().startsWith("usb")) {
                    ((AbstractRadiantFragmentActivity) getActivity()).trackEvent("BookmarkClick",
                            "USBFolder");
                } else if (bookmark.getPath().startsWith("facebook")) {
                    ((AbstractRadiantFragmentActivity) getActivity()).trackEvent("BookmarkClick",
                            "FacebookFolder");
                } else if (bookmark.getPath().startsWith("drive")) {
                    ((AbstractRadiantFragmentActivity) getActivity()).trackEvent("BookmarkClick",
                            "DriveFolder");
                } else if (bookmark.getPath().startsWith("dropbox")) {
                    ((AbstractRadiantFragmentActivity) getActivity()).trackEvent("BookmarkClick",
                            "DropboxFolder");
                } else if (bookmark.getPath().startsWith("amazon")) {
                    ((AbstractRadiantFragmentActivity) getActivity()).trackEvent("BookmarkClick",
                            "AmazonFolder");
                } else if (bookmark.getPath().startsWith("boxdrive")) {
                    ((AbstractRadiantFragmentActivity) getActivity()).trackEvent("BookmarkClick",
                            "BoxFolder");
                } else if (bookmark.getPath().startsWith("onedrive")) {
                    ((AbstractRadiantFragmentActivity) getActivity()).trackEvent("BookmarkClick",
                            "OneDriveFolder");
                } else if ("apps://installed".equals(bookmark.getPath())) {
                    ((AbstractRadiantFragmentActivity) getActivity()).trackEvent("BookmarkClick",
                            "Apps");
                } else if (bookmark.isSDCard()) {
                    ((AbstractRadiantFragmentActivity) getActivity()).trackEvent("BookmarkClick",
                            "SDCardFolder");
                } else {
                    ((AbstractRadiantFragmentActivity) getActivity()).trackEvent("BookmarkClick",
                            "LocalFolder");
                }
            }
        } catch (Exception e) {
        }

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {

        // Returns true in every case, which consumes the long press.
        final Bookmark bookmark = (Bookmark) parent.getAdapter().getItem(position);

        // Deletable bookmarks get a confirmation dialog. USB paths with a non-empty tree URI from
        // FileTools get the unlink dialog. Any other item whose icon is not -1 gets a failure
        // toast, and items with icon -1 are ignored.
        if (bookmark.canDelete()) {
            // Show Dialog
            final DialogDeleteBookmarkFragment dialog = DialogDeleteBookmarkFragment.newInstance(bookmark.getPath(),
                    bookmark.getName());
            if (!getActivity().isFinishing()) {
                getActivity().getSupportFragmentManager().beginTransaction().add(dialog, "delete_bookmark_dialog")
                        .commitAllowingStateLoss();
            }
        } else if (bookmark.getPath().startsWith("usb:")
                && !TextUtils.isEmpty(FileTools.getTreeUri(bookmark.getPath(), getActivity()))) {
            DialogUnlinkUSBFragment.show(getActivity().getSupportFragmentManager(), bookmark.getPath(),
                    bookmark.getSubtitle(getActivity()));
        } else if (bookmark.getIconResource() != -1) {
            Toast.makeText(getActivity(), R.string.message_deleted_fail, Toast.LENGTH_SHORT).show();
        }
        return true;
    }

}
