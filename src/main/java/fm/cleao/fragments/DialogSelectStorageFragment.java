/*
 * Shows a themed dialog listing the cloud storage types the user can add. The list comes from a
 * string array, and each row's position picks both its icon and what a click does, so the array
 * order and the two position chains in StoreAdapter must match. A click first checks the account
 * limit: without full storage in Prefs, an existing cloud bookmark routes to the upgrade dialog.
 * Otherwise MainActivity is asked to start adding that account. Every path ends by dismissing this
 * dialog.
 */
package fm.cleao.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.jrummyapps.android.radiant.Radiant;

import fm.cleao.MainActivity;
import fm.cleao.R;
import fm.cleao.activities.AbstractRadiantFragmentActivity;
import fm.cleao.adapters.Bookmark;
import fm.cleao.utils.DialogUtils;
import fm.cleao.utils.Prefs;

import java.util.ArrayList;
import java.util.List;

public class DialogSelectStorageFragment extends DialogFragment implements
		DialogInterface.OnCancelListener {
	public static final String TAG = "storage_dialog";
	/**
	 * Holds the dialog built in onCreateDialog.
	 */
	private Dialog dialog;

	public static DialogSelectStorageFragment newInstance() {
		return new DialogSelectStorageFragment();
	}

	/**
	 * Tracks only when the host is an AbstractRadiantFragmentActivity; any exception is ignored,
	 * so tracking cannot break a click.
	 */
	private void trackEvent(String event, String value) {
		try {
			if (getActivity() != null
					&& getActivity() instanceof AbstractRadiantFragmentActivity)
				((AbstractRadiantFragmentActivity) getActivity()).trackEvent(
						event, value);
		} catch (Exception e) {
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		// Backgrounds come from the current Radiant theme: the light background color for the root
		// and the primary color for the top bar.
		View view = View.inflate(getActivity(), R.layout.dialog_add_store, null);
		view.findViewById(R.id.root_layout).setBackgroundColor(
				Radiant.getInstance().backgroundColorLight());
		view.findViewById(R.id.layout_top).setBackgroundColor(
				Radiant.getInstance().primaryColor());

		dialog = new Dialog(getActivity());
		dialog.setContentView(view);
		dialog.setCanceledOnTouchOutside(true);

		// The transparent window background and WRAP_CONTENT size let the layout's own colored
		// views set the dialog's look and size.
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(
						R.color.transparent)));
		dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.WRAP_CONTENT);

		ImageView closeImg = (ImageView) dialog.findViewById(R.id.btn_close);
		TextView title = (TextView) dialog.findViewById(R.id.textView4);
		ListView listView = (ListView) dialog.findViewById(R.id.listView);
		String[] allstore = getResources().getStringArray(R.array.cloud_storage);

		// On a light action bar theme, the title and close icon turn black so they stay visible on
		// the primary-colored top bar.
		if (Radiant.getInstance().isLightActionBar()) {
			title.setTextColor(Color.BLACK);
			closeImg.setColorFilter(Color.BLACK);
		}

		// The shorter array is used when getFacebookBookmarks finds at least one account among the
		// saved cloud bookmarks.
		if (Bookmark.getFacebookBookmarks(
				Bookmark.getCloudBookmarks(getActivity())).size() > 0) {
			// a Facebook account is already added, leave it out of the list
			allstore = getResources().getStringArray(
					R.array.cloud_storage_no_facebook);
		}

		// Copies the array into a list for the adapter.
		List<String> dataObjects = new ArrayList<String>();
		for (int i = 0; i < allstore.length; i++)
			dataObjects.add(allstore[i]);

		StoreAdapter adapter = new StoreAdapter(getActivity(), dataObjects);
		listView.setAdapter(adapter);

		// Closing with the icon dismisses without adding anything.
		closeImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissAllowingStateLoss();
			}
		});
		DialogUtils.hideDialogHeaderOnApiLower21(dialog);
		return dialog;
	}

	/**
	 * Inflates rows itself so that each row gets its icon and click handler from its position.
	 */
	private class StoreAdapter extends ArrayAdapter<String> {

		private List<String> lists;
		private Context ctx;

		public StoreAdapter(Context ctx, List<String> items) {
			super(ctx, R.layout.item_add_store, items);
			this.lists = items;
			this.ctx = ctx;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// convertView is reused when given, so the icon and listener below are set again on
			// every call to match the new position.
			LayoutInflater vi = (LayoutInflater) ctx
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (convertView == null)
				convertView = vi.inflate(R.layout.item_add_store, null);

			ImageView storeImage = (ImageView) convertView
					.findViewById(R.id.imageView);
			LinearLayout clickBtn = (LinearLayout) convertView
					.findViewById(R.id.btn_click);

			// Icon of the storage provider
			if (position == 0) {
				// Indexes 0 to 5 each pick one provider icon; the click chain below uses the same
				// indexes.
				storeImage.setImageDrawable(getResources().getDrawable(
						R.drawable.icon_googledrive_small));
			} else if (position == 1) {
				storeImage.setImageDrawable(getResources().getDrawable(
						R.drawable.icon_dropbox));
			} else if (position == 2) {
				storeImage.setImageDrawable(getResources().getDrawable(
						R.drawable.icon_amazondrive));
			} else if (position == 3) {
				storeImage.setImageDrawable(getResources().getDrawable(
						R.drawable.icon_onedrive));
			} else if (position == 4) {
				storeImage.setImageDrawable(getResources().getDrawable(
						R.drawable.icon_box));
			} else if (position == 5) {
				storeImage.setImageDrawable(getResources().getDrawable(
						R.drawable.icon_facebook));
			}

			// The listener captures this call's final position, so after recycling, a row acts for
			// the item it now shows.
			clickBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					trackEvent("StorageSelected", null);

					try {
						List<Bookmark> bookmarks = Bookmark
								.getCloudBookmarks(getActivity());

						// With any cloud bookmark saved and no full storage, every choice stops
						// here and opens the upgrade dialog. Without full storage, then, only one
						// cloud account in total can be added.
						if (bookmarks.size() >= 1) {
							if (!Prefs.isFullStorage(getActivity())) {
								showLimitReachedDialog(getString(R.string.dialog_upgrade_message));
								return;
							}
						}

						// Each branch repeats the limit test for its own provider, with a message
						// that names the provider through its string. It then asks MainActivity to
						// start adding that account; a host that is not MainActivity does nothing.
						if (position == 0) {
							List<Bookmark> driveBookmarks = Bookmark
									.getGoogleDriveBookmarks(bookmarks);
							if (driveBookmarks.size() >= 1) {
								if (!Prefs.isFullStorage(getActivity())) {
									showLimitReachedDialog(getString(
											R.string.dialog_upgrade_cloud_message,
											getString(R.string.storage_drive)));
									return;
								}
							}

							if (getActivity() instanceof MainActivity)
								((MainActivity) getActivity())
										.startAddingDriveAccount();
						} else if (position == 1) {
							List<Bookmark> driveBookmarks = Bookmark
									.getDropboxBookmarks(bookmarks);
							if (driveBookmarks.size() >= 1) {
								if (!Prefs.isFullStorage(getActivity())) {
									showLimitReachedDialog(getString(
											R.string.dialog_upgrade_cloud_message,
											getString(R.string.storage_dropbox)));
									return;
								}
							}

							if (getActivity() instanceof MainActivity)
								((MainActivity) getActivity())
										.startAddingDropboxAccount();
						} else if (position == 2) {
							List<Bookmark> driveBookmarks = Bookmark
									.getAmazonBookmarks(bookmarks);
							if (driveBookmarks.size() >= 1) {
								if (!Prefs.isFullStorage(getActivity())) {
									showLimitReachedDialog(getString(
											R.string.dialog_upgrade_cloud_message,
											getString(R.string.storage_amazon)));
									return;
								}
							}

							if (getActivity() instanceof MainActivity)
								((MainActivity) getActivity())
										.startAddingAmazonAccount();
						} else if (position == 3) {
							List<Bookmark> driveBookmarks = Bookmark
									.getOneDriveBookmarks(bookmarks);
							if (driveBookmarks.size() >= 1) {
								if (!Prefs.isFullStorage(getActivity())) {
									showLimitReachedDialog(getString(
											R.string.dialog_upgrade_cloud_message,
											getString(R.string.storage_onedrive)));
									return;
								}
							}

							if (getActivity() instanceof MainActivity)
								((MainActivity) getActivity())
										.startAddingOneDriveAccount();
						}else if (position == 4) {
							List<Bookmark> driveBookmarks = Bookmark
									.getBoxBookmarks(bookmarks);
							if (driveBookmarks.size() >= 1) {
								if (!Prefs.isFullStorage(getActivity())) {
									showLimitReachedDialog(getString(
											R.string.dialog_upgrade_cloud_message,
											getString(R.string.storage_box)));
									return;
								}
							}

							if (getActivity() instanceof MainActivity)
								((MainActivity) getActivity())
										.startAddingBoxDriveAccount();
						}else if (position == 5) {
							// This branch has no provider test of its own; only the general limit
							// above applies.
							if (getActivity() instanceof MainActivity)
								((MainActivity) getActivity())
										.startAddingFacebookAccount();
						}
					} catch (Exception e) {
						// A failure logs the stack trace and shows a toast; the dialog is then
						// closed below, as on success.
						e.printStackTrace();
						Toast.makeText(getActivity(),
								R.string.message_cannot_add_storage,
								Toast.LENGTH_SHORT).show();
					}
					// Reached after every branch except the early returns, which have already
					// dismissed through showLimitReachedDialog.
					dismissAllowingStateLoss();
				}
			});
			return convertView;
		}

	}

	/**
	 * Shows the upgrade dialog on the activity's fragment manager before closing this one, so the
	 * fragment must still be attached.
	 */
	public void showLimitReachedDialog(String message) {

		trackEvent("ShowStorageLimitReached", null);

		DialogLimitStorageReachedFragment.newInstance(message).show(
				getActivity().getSupportFragmentManager(), "limit_reached_dialog");
		dismissAllowingStateLoss();
	}
}
