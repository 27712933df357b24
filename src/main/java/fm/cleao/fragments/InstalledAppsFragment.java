/*
 * Lists the device's installed apps with ad rows mixed in for users who are neither ad-free nor
 * premium, and lets the user select apps to launch, open in the market, back up, uninstall, share
 * or inspect. LoadAppsTask fetches and sorts the apps off the main thread, then rebuilds the
 * static sInstalledApps list that AppsAdapter shows and reapplies any saved selection. Selection
 * state is split across the ListView's checked positions, startSelection and mActionMode:
 * selectItem starts ModeAppSelected, updateItemInSelection recounts the checks and adjusts the
 * menu, and ending the mode clears all three. A package broadcast receiver reloads the list when
 * apps change, and mAppsToUninstall queues extra uninstalls that onResume issues one at a time.
 */
package fm.cleao.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.ads.formats.NativeContentAd;

import fm.cleao.MainActivity;
import fm.cleao.R;
import fm.cleao.adapters.AppsAdapter;
import fm.cleao.objects.EntityObject;
import fm.cleao.utils.ActionModeUtils;
import fm.cleao.utils.AppsComparatorFactory;
import fm.cleao.utils.Prefs;
import fm.cleao.utils.Tools;
import fm.cleao.utils.Utils;
import fm.cleao.utils.ads.AdsFetcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class InstalledAppsFragment extends DirFragment implements AdapterView.OnItemLongClickListener
        , AppsAdapter.OnIconClickListener {


    private AppsAdapter appsAdapter;
    /**
     * Static, so every instance of this fragment shares it; it holds app entries and ad entries
     * together, is cleared and rebuilt in onPostExecute, and is the same list the adapter wraps,
     * so changes show after notifyDataSetChanged.
     */
    private static final List<EntityObject> sInstalledApps = new ArrayList<>();
    private BroadcastReceiver appChangeReceiver;
    /**
     * Checked positions read back from saved state in onViewCreated and reapplied by
     * restoreSelected once a load finishes.
     */
    private ArrayList<Integer> selectedIndexes;

    /**
     * Non-null only while the selection action mode is showing; onDestroyActionMode sets it back
     * to null.
     */
    ActionMode mActionMode;
    /**
     * True while multi-select is active; isSelected reports false whenever this is false, whatever
     * the ListView holds.
     */
    private boolean startSelection = false;
    /**
     * Package names still waiting for uninstall after the first selected one; onResume removes and
     * uninstalls the head on each resume.
     */
    private ArrayList<String> mAppsToUninstall = new ArrayList<String>();


    public InstalledAppsFragment() {
        super();
        // Retaining the instance keeps fields such as mAppsToUninstall across configuration
        // changes, and the options-menu flag is needed for onCreateOptionsMenu to be called.
        setRetainInstance(true);
        setHasOptionsMenu(true);
    }

    /**
     * Unchecks every row, empties selectedIndexes and sets startSelection to the given state; it
     * does nothing while the fragment is being removed.
     */
    private void cleanSelections(boolean state){
        if(!isRemoving()) {
            startSelection = state;
            if (listView != null) {
                for(int i = 0; i< listView.getCount(); i++) {
                    listView.setItemChecked(i, false);
                }
            }
            if(selectedIndexes != null && selectedIndexes.size()>0) {
                selectedIndexes.clear();
            }
        }
    }

    public static InstalledAppsFragment newInstance() {
        return new InstalledAppsFragment();
    }

    /**
     * On Gingerbread and later this opens the system app-details screen with a package: URI; on
     * older versions it targets the settings app's details activity directly, and the extra key
     * carrying the package name differs on Froyo. Any exception, such as no matching activity, is
     * swallowed, so the tap simply does nothing.
     */
    private void openAppInfo(ApplicationInfo info) {
        try {
            int currentapiVersion = Build.VERSION.SDK_INT;
            if (currentapiVersion >= Build.VERSION_CODES.GINGERBREAD) {
                Intent intent = new Intent();
                intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                Uri uri = Uri.fromParts("package", info.packageName, null);
                intent.setData(uri);
                getActivity().startActivity(intent);
            } else {
                final String appPkgName = (currentapiVersion == Build.VERSION_CODES.FROYO ? "pkg" : "com.android.settings.ApplicationPkgName");
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                intent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
                intent.putExtra(appPkgName, info.packageName);
                getActivity().startActivity(intent);
            }
        } catch (Exception e) {
            return;
        }
    }


    /**
     * The receiver is created only once and reused, but every call registers it again; on any
     * package change it drops the selection, closes the action mode and reloads the list.
     */
    private void registerToAppChanges(){
        if (appChangeReceiver == null) {
            appChangeReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    cleanSelections(false);
                    if(mActionMode!=null) {
                        mActionMode.finish();
                    }
                    refresh();
                }
            };
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PACKAGE_ADDED");
        filter.addAction("android.intent.action.PACKAGE_REMOVED");
        filter.addAction("android.intent.action.PACKAGE_REPLACED");
        // These package broadcasts carry package: data URIs, so without this scheme the filter
        // would match none of them.
        filter.addDataScheme("package");
        getActivity().registerReceiver(appChangeReceiver, filter);
    }

    /**
     * Returns false for an ad row whose ad is loaded, so the long click is not consumed, and
     * returns true without acting for positions past the adapter's end. When a selection is
     * already running, it flips the row's check and recounts; otherwise it starts the action mode
     * with this row as the only checked item.
     */
    private boolean selectItem(int i){
        EntityObject item = appsAdapter.getItem(i);
        AdsFetcher adsFetcher = AdsFetcher.getInstance();
        if(item!=null && item.getView()!=null && adsFetcher.getAdmobAd(item.getAdPosition())!=null){
            return false;
        }else if(i>=appsAdapter.getCount()){
            return true;
        }
        //check if we are already selecting
        if (startSelection) {

            if(isSelected(i))
                listView.setItemChecked(i, false);
            else
                listView.setItemChecked(i, true);
            updateItemInSelection();
            return true;
        }
        // Clears leftover checks before the mode starts, so the title's count of one matches the
        // list.
        cleanSelections(true);
        //start action mode
        mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ModeAppSelected());
        //set item so it can be checked
        listView.setItemChecked(i, true);

        mActionMode.setTitle("  1  ");
        // Icons are painted white on a dark accent and black on a light one, to contrast with the
        // accent-colored bar set in onCreateActionMode.
        ActionModeUtils.paintActionModeItems(getActivity(), Utils.isColorDark(getRadiant().accentColor()) ? Color.WHITE : Color.BLACK);

        return true;
    }

    /** Update Action Menu */
    private void updateActionMode(final int i) {
        // A count of one shows launch, market and info, which act on a single app; zero ends the
        // mode; any larger count hides those three and puts the count in the title, so a count of
        // 3 gives the title "  3  ".
        switch (i) {
            case 1:
                if (mActionMode == null) break;
                mActionMode.setTitle("  1  ");
                mActionMode.getMenu().findItem(R.id.menu_open_market).setVisible(true);
                mActionMode.getMenu().findItem(R.id.menu_launch).setVisible(true);
                mActionMode.getMenu().findItem(R.id.menu_info).setVisible(true);
                mActionMode.invalidate();
                break;
            case 0:
                if (mActionMode != null) resetActionMode();
                break;
            default:
                if (mActionMode == null) break;
                mActionMode.setTitle("  " + i + "  ");
                mActionMode.getMenu().findItem(R.id.menu_open_market).setVisible(false);
                mActionMode.getMenu().findItem(R.id.menu_launch).setVisible(false);
                mActionMode.getMenu().findItem(R.id.menu_info).setVisible(false);
                mActionMode.invalidate();
                break;
        }
    }


    /**
     * Counts only true values, because the checked-positions array can keep entries for rows that
     * were unchecked, so its size alone would overcount.
     */
    private void updateItemInSelection(){
        SparseBooleanArray checkedItemPositions = listView.getCheckedItemPositions();
        int count = 0;
        for (int i = 0; i < checkedItemPositions.size(); i++) {
            if(checkedItemPositions.valueAt(i)==true){
                count++;
            }
        }
        updateActionMode(count);
        notifyDataSetChanged();
    }

    @Override
    protected AsyncTask executeTask() throws Exception {
        LoadAppsTask loadAppsTask = new LoadAppsTask();
        loadAppsTask.execute();
        return loadAppsTask;
    }


    /**
     * Counts only the non-ad entries, so 10 apps with their ad rows give 10.
     */
    public int getAppsCount(){
        int count = 0;
        if(sInstalledApps!=null){
            // the list also holds the ad rows
            for (EntityObject item : sInstalledApps) {
                if (!item.isAd()) count++;
            }
        }
        return count;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Adds the item that opens a dialog showing how many apps are installed.
        menu.add(Menu.NONE, R.id.menu_apps_info, Menu.NONE, R.string.menu_apps_info);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_apps_info) {
            DialogAppsInfoFragment.newInstance(getAppsCount()).show(getActivity().getSupportFragmentManager(), DialogAppsInfoFragment.TAG);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected int getLayout() {
        return R.layout.fragment_installed_apps;
    }

    @Override
    protected int getLayoutFooter(){
        return R.layout.footer_help_apps;
    }


    @Override
    public String getName() {
        return getString(R.string.bookmark_apps);
    }

    @Override
    public String getPath() {
        return "apps://installed";
    }

    /**
     * Maps each position whose check is true to its EntityObject and keeps the app info. Ad rows
     * add nothing here, because onPostExecute never sets an app info on them.
     */
    public ArrayList<ApplicationInfo> getSelectedApps() throws Exception{
        ArrayList<ApplicationInfo> indexesList = new ArrayList<>();
        SparseBooleanArray checkedItemPositions = listView.getCheckedItemPositions();

        for(int i=0; i<checkedItemPositions.size(); i++){
            if (checkedItemPositions.valueAt(i) == true){
                EntityObject itemAtPosition = (EntityObject)listView.getItemAtPosition(checkedItemPositions.keyAt(i));
                ApplicationInfo appInfo = itemAtPosition.getAppInfo();
                if(appInfo!=null){
                    indexesList.add(appInfo);
                }
            }
        }
        return indexesList;
    }

    @Override
    public int getSelectedSize(){
        int selectedAppSize = 0;

        try {
            ArrayList<ApplicationInfo> selectedApps = getSelectedApps();
            if (selectedApps != null) {
                selectedAppSize = selectedApps.size();
            }
        }catch (Exception e){
        }

        return selectedAppSize;
    }

    @Override
    public boolean isSelected(int position) {
        if (!startSelection) return false;

        return listView.getCheckedItemPositions().get(position, false);
    }

    @Override
    public void notifyDataSetChanged() {
        if(appsAdapter !=null){
            appsAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loading starts here because LoadAppsTask needs the activity to query packages and read
        // preferences.
        refresh();
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = setupView(layoutInflater,viewGroup);
        // The adapter wraps the shared static list, so a later rebuild only needs a notify to
        // show.
        appsAdapter = new AppsAdapter(getActivity(), this, sInstalledApps, this);
        listView.setAdapter(appsAdapter);
        // Registered here to pair with the unregister in onDetach.
        registerToAppChanges();
        return view;
    }

    @Override
    public void onDetach() {
        if (appChangeReceiver != null) {
            try {
                // The catch absorbs the exception thrown when the receiver is not registered at
                // this point.
                getActivity().unregisterReceiver(appChangeReceiver);
            } catch (Exception e) {
            }
        }
        super.onDetach();
    }

    @Override
    public void onIconClick(int position) {
        selectItem(position);
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View convertView, int position, long id) {
        return selectItem(position);
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        try {
            // Positions past the adapter's count are left unchecked and ignored.
            if(position>=appsAdapter.getCount()){
                listView.setItemChecked(position, false);
                return;
            }
            EntityObject item = appsAdapter.getItem(position);
            //the entry is an app, not an ad
            if(item.getAppInfo()!=null){
                ApplicationInfo info = item.getAppInfo();
                if (startSelection) {
                    // The ListView has already flipped this row's check on the click, so only the
                    // count and menu need refreshing.
                    updateItemInSelection();
                }else{
                    // Outside selection mode a plain click must not leave the row checked.
                    listView.setItemChecked(position, false);
                    if(mActionMode!=null)
                        mActionMode.finish();
                    openAppInfo(info);
                }
            }else if(item.getView()!=null){
                AdsFetcher adsFetcher = AdsFetcher.getInstance();
                NativeContentAd admobAd = adsFetcher.getAdmobAd(item.getAdPosition());
                if (admobAd != null){
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(String.valueOf(admobAd.getAdvertiser())));
                    getActivity().startActivity(intent);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }



    @Override
    public void onPause() {
        super.onPause();
        // Ads are reloaded each time the fragment pauses.
        AdsFetcher.getInstance().reload();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Issues one queued uninstall per resume, so the queue drains as each uninstall dialog
        // returns: deleting A, B and C uninstalls A from the action, B on the next resume and C on
        // the one after.
        if(mAppsToUninstall!=null&&mAppsToUninstall.size()>0) {
            Tools.uninstall(mAppsToUninstall.get(0), getActivity());
            mAppsToUninstall.remove(0);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY","WORKAROUND_FOR_BUG_19917_VALUE");

        if(listView!=null) {
            SparseBooleanArray checkedItemPositions = listView.getCheckedItemPositions();
            if (checkedItemPositions != null) {
                // The checked positions are saved as an integer list under the same key
                // onViewCreated reads.
                ArrayList<Integer> indexesList = Tools.sparseBooleanArrayToIntArrayList(checkedItemPositions);
                outState.putIntegerArrayList("fm.cleao.activities.SELECTED_INDEXES", indexesList);
            }
        }
        // The pending-uninstall queue is saved too, so the remaining packages still get
        // uninstalled after the fragment is recreated.
        outState.putStringArrayList("AppsToUninstall",mAppsToUninstall);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(savedInstanceState!=null) {
            // Only stored here; restoreSelected applies them after the next load, once the rows
            // exist.
            selectedIndexes = savedInstanceState.getIntegerArrayList("fm.cleao.activities.SELECTED_INDEXES");
            mAppsToUninstall = savedInstanceState.getStringArrayList("AppsToUninstall");
        }
        // Rebuilds the options menu so this fragment's apps-info item is added.
        getActivity().supportInvalidateOptionsMenu();
    }


    @Override
    public void resetActionMode() {
        if(mActionMode!=null){
            cleanSelections(false);
            mActionMode.finish();
        }
    }

    @Override
    protected void restoreSelected(){
        if(listView!=null && selectedIndexes!=null && selectedIndexes.size()>0) {
            try {
                startSelection = true;
                mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ModeAppSelected());
                ActionModeUtils.paintActionModeItems(getActivity(), Utils.isColorDark(getRadiant().accentColor()) ? Color.WHITE : Color.BLACK);

                for(Integer selectedIndex:selectedIndexes){
                    listView.setItemChecked(selectedIndex, true);
                }

                mActionMode.setTitle("  " + selectedIndexes.size() + "  ");
                updateActionMode(selectedIndexes.size());

            } catch (Exception e) {
            }
        }
    }


    @Override
    public void selectAll(){
        if(listView!=null && sInstalledApps!=null) {
            if (mActionMode == null) {
                mActionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ModeAppSelected());
                startSelection = true;
                ActionModeUtils.paintActionModeItems(getActivity(), Utils.isColorDark(getRadiant().accentColor()) ? Color.WHITE : Color.BLACK);
            }
            // Only the app rows are checked; the ad rows among them are not apps.
            int count = getAppsCount();
            for(int i=0; i<sInstalledApps.size(); i++){
                listView.setItemChecked(i, !sInstalledApps.get(i).isAd());
            }
            updateActionMode(count);
        }
    }



    /**
     * Drives the selection action mode: it recolors the bars while active, restores them on exit,
     * and runs the chosen action on the selected apps.
     */
    class ModeAppSelected implements ActionMode.Callback {

        /**
         * The item ids that onPrepareActionMode passes to ActionModeUtils.paintMenuItem.
         */
        private final int[] appSelectModeMenuItemsRes = {
                R.id.menu_launch,
                R.id.menu_open_market,
                R.id.menu_backup,
                R.id.menu_delete,
                R.id.menu_share,
                R.id.menu_info,
                R.id.menu_select_all,
        };

        @Override
        public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
            MenuInflater inflater = getActivity().getMenuInflater();
            inflater.inflate(Utils.isColorDark(getRadiant().accentColor()) ? R.menu.selected_app_dark : R.menu.selected_app_light, menu);
            Activity activity = getActivity();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getActivity().getWindow().setStatusBarColor(getRadiant().accentColorDark());
            }
            ActionBar ab = ((AppCompatActivity) activity).getSupportActionBar();

            if (ab != null) {
                ab.setBackgroundDrawable(new ColorDrawable(getRadiant().accentColor()));
            }
            if(swipeLayout !=null)
                swipeLayout.setEnabled(false);

            if (activity instanceof MainActivity)
                ((MainActivity) activity).setBackgroundTabLayout(getRadiant().accentColor());


            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode actionMode) {
            cleanSelections(false);
            mActionMode = null;
            if (swipeLayout !=null)
                swipeLayout.setEnabled(true);

            Activity activity = getActivity();
            if (activity instanceof MainActivity)
                ((MainActivity) activity).setBackgroundTabLayout(getRadiant().primaryColor());

            ActionBar ab = ((AppCompatActivity) activity).getSupportActionBar();
            if (ab != null) {
                ab.setBackgroundDrawable(new ColorDrawable(getRadiant().primaryColor()));
            }
            if (activity.findViewById(R.id.action_mode_bar) != null)
                activity.findViewById(R.id.action_mode_bar).setVisibility(View.INVISIBLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().setStatusBarColor(getRadiant().primaryColorDark());
            }
            ActionModeUtils.paintActionModeItems(getActivity(), getRadiant().isDarkActionBar() ? Color.WHITE : Color.BLACK);
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            ActionModeUtils.paintMenuItem(menu, appSelectModeMenuItemsRes);
            // Returning false tells the framework the menu was not changed here.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            ArrayList<ApplicationInfo> selectedApps = null;
            try {
                selectedApps = getSelectedApps();
                mAppsToUninstall.clear();
                if (selectedApps != null && selectedApps.size()>0) {
                    switch (item.getItemId()) {

                        case R.id.menu_launch:
                            Tools.launch(selectedApps.get(0).packageName, getActivity());
                            mode.finish();
                            return true;
                        case R.id.menu_open_market:
                            Tools.openMarket(selectedApps.get(0).packageName, getActivity());
                            mode.finish();
                            return true;
                        case R.id.menu_backup:
                            DialogBackupFragment.newInstance(InstalledAppsFragment.this, selectedApps)
                                    .show(getActivity().getSupportFragmentManager(), "backup_apps_dialog");
                            return true;

                        case R.id.menu_delete:
                            String packageToUninstall = "";

                            // The first package is uninstalled now and the rest are queued for
                            // onResume, since only one uninstall dialog can be shown at a time.
                            for(int i=0;i<selectedApps.size();i++){
                                if(i==0)
                                    packageToUninstall = selectedApps.get(i).packageName;
                                else
                                    mAppsToUninstall.add(selectedApps.get(i).packageName);
                            }
                            Tools.uninstall(packageToUninstall, getActivity());
                            mode.finish();
                            return true;

                        case R.id.menu_share:
                            try {
                                Intent iShare = new Intent(Intent.ACTION_SEND);
                                iShare.setType("text/plain");
                                iShare.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_app_title));
                                String sTextToShare = "";
                                for (ApplicationInfo info : selectedApps){
                                    // Each app adds its label and a market link; a null label
                                    // throws here and lands in the catch, which shows the error
                                    // toast.
                                    sTextToShare += info.nonLocalizedLabel.toString() + "\n" + "https://market.android.com/details?id="+ info.packageName +"\n\n";
                                }
                                // The launcher's own name and market link are appended after the
                                // selected apps.
                                sTextToShare += getString(R.string.launcher_name) + "\n" + "https://market.android.com/details?id=fm.cleao"+ "\n\n";

                                iShare.putExtra(Intent.EXTRA_TEXT, sTextToShare);

                                getActivity().startActivity(Intent.createChooser(iShare,
                                        getString(R.string.dialog_share_with)));

                            } catch (Exception e) {
                                Toast.makeText(getActivity(), R.string.message_error, Toast.LENGTH_SHORT).show();
                            }
                            return true;

                        case R.id.menu_info:
                            try {
                                ApplicationInfo info = selectedApps.get(0);
                                openAppInfo(info);
                            } catch (Exception e) {

                            }
                            return true;

                        case R.id.menu_select_all:
                            // When every app is selected, a full selection toggles to clearing it.
                            if (selectedApps.size() == getAppsCount()) {
                                resetActionMode();
                            } else {
                                selectAll();
                            }
                            return true;

                        default:

                            return false;
                    }

                } else {
                    return false;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return false;
        }
    };



    /**
     * onPreExecute shows the loading state, doInBackground fetches and sorts the installed apps,
     * and onPostExecute rebuilds the shared list and refreshes the views.
     */
    public class LoadAppsTask extends AsyncTask<Void, Void, List<ApplicationInfo>> {

        @Override
        protected List<ApplicationInfo> doInBackground(Void... params) {
            List<ApplicationInfo> installedApps = Tools.getInstalledApps(getActivity(), true);
            try {
                // When sorting fails, the list is still returned unsorted.
                Collections.sort(installedApps, AppsComparatorFactory.getAppsComparator(getActivity()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return installedApps;
        }

        @Override
        protected void onPostExecute(List<ApplicationInfo> list) {
            try {
                // Cleared before the rebuild, even when the fetch returned null, which then shows
                // the empty state.
                sInstalledApps.clear();
                if (list != null) {
                    for (ApplicationInfo item : list) {
                        EntityObject temp = new EntityObject();
                        temp.setAppInfo(item);
                        sInstalledApps.add(temp);
                    }
                    // Ad rows are added only when none of the ad-free or premium preferences is
                    // set.
                    if(!Prefs.isAdFree(getActivity()) && !Prefs.isPremiumNew(getActivity()) && !Prefs.isPremium(getActivity())) {
                        int adCount = 0;
                        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService
                                (Context.LAYOUT_INFLATER_SERVICE);
                        // The bound rereads the size as ads are added, and an ad goes in at each i
                        // where i + 1 is a multiple of 6. With 10 apps, an ad goes in at index 5
                        // (size 11, ad 0), then at 11 (size 12, ad 1), and i = 17 ends the loop;
                        // the result is an ad after every five entries, including at the end.
                        for(int i =1;i<=sInstalledApps.size();i++){
                            if ((i >= 0) && (((i+1) % 6) == 0)) {
                                // The ad row starts as the inflated ad_unit_fail layout, and its
                                // ad position numbers the ads from 0 for lookup in AdsFetcher.
                                View convertView = inflater.inflate(R.layout.ad_unit_fail, null);
                                EntityObject admobAdEntityObject = new EntityObject();
                                admobAdEntityObject.setView(convertView);
                                admobAdEntityObject.setIsAd(true);
                                admobAdEntityObject.setAdPosition(adCount);
                                sInstalledApps.add(i,admobAdEntityObject);
                                adCount++;
                            }
                        }
                    }

                }
                // The adapter is notified before the empty-or-results choice, so the list matches
                // the rebuilt data.
                appsAdapter.notifyDataSetChanged();
                if (sInstalledApps.size() == 0) {
                    showEmpty();
                } else {
                    showResults();
                }
                if (getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).refreshSlidingTabs();
                }
                // Run after the rebuild so the saved positions land on the new rows.
                restoreSelected();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            showLoading();
        }
    }

}
