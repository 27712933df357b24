/*
 * Collects static and instance helpers used across the app: status bar and screen-size checks,
 * storage path lookup, MIME types from file extensions, media progress and time formatting, price
 * string normalisation, and analytics events. sendEventsToFabric gets its count from
 * getCountStore, which reads cloud bookmarks and counts repeated Google Drive or Dropbox entries
 * once, then logs one event per ordinal up to that count, each tagged with the ANDROID_ID from
 * getDeviceID. The two price helpers share the character whitelist from getListWord. The media and
 * price helpers are instance methods, so callers need a Utils object; several static helpers read
 * CleanApp.context.
 */
package fm.cleao.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.graphics.ColorUtils;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import fm.cleao.CleanApp;
import fm.cleao.adapters.Bookmark;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Utils {

    public static void disableTranslucentStatusBar(Activity activity) {
        // The flag is cleared only on API 19 and 20 (KitKat up to, but not including, Lollipop);
        // on every other version the window is left untouched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Counts attached cloud stores as the number of cloud bookmarks minus the extras beyond one
     * for Google Drive and for Dropbox, so several bookmarks of one service count once. Example: 5
     * bookmarks with 3 Drive and 1 Dropbox give 5 - (3 - 1) = 3.
     */
    private static int getCountStore() {
        List<Bookmark> list = Bookmark.getCloudBookmarks(CleanApp.context);
        int size = list.size();
        List<Bookmark> listG = Bookmark.getGoogleDriveBookmarks(list);
        List<Bookmark> listD = Bookmark.getDropboxBookmarks(list);
        int driveCount = listG.size();
        int dropboxCount = listD.size();
        if(driveCount > 1)
            size = size -(driveCount -1);
        if(dropboxCount > 1)
            size = size -(dropboxCount -1);
        return size;
    }

    /**
     * Returns the versionCode of the running app's own package, looked up by the package name of
     * CleanApp.context.
     */
    public static int getCurrentVersion() {
        PackageManager pm = CleanApp.context.getPackageManager();
        PackageInfo pInfo = null;
        try {
            pInfo = pm.getPackageInfo(CleanApp.context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return pInfo.versionCode;
    }

    public static String getDeviceID() {
        // This ANDROID_ID value is attached to every analytics event sent by sendEventsToFabric.
        return Settings.Secure.getString(CleanApp.context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Whitelist of characters kept by repalcePrice and repalceString: the ten digits plus dot and
     * comma as the two possible decimal separators.
     */
    private List<String> getListWord(){
        List<String> list = new ArrayList<>();
        list.add("0");
        list.add("1");
        list.add("2");
        list.add("3");
        list.add("4");
        list.add("5");
        list.add("6");
        list.add("7");
        list.add("8");
        list.add("9");
        list.add(".");
        list.add(",");
        return list;
    }

    public static String getMimeType(String url) {
        String type = "";
        if (url == null) return type;

        // Splits on literal dots and takes the last piece as the extension, lowercased so
        // "photo.JPG" is looked up as "jpg"; a url with no dot is looked up whole. MimeTypeMap
        // returns null when it knows no type, so callers can get null as well as the initial
        // value.
        String[] splitArray = url.split("[.]");
        if (splitArray.length > 0) {
            String extension = splitArray[splitArray.length - 1].toLowerCase();
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Unlike pathStorage, this always ends with a base directory: the external storage root when
     * mounted, else /mnt/emmc if it exists, else the external storage root anyway, and the app's
     * files subpath is appended in every case.
     */
    public static String getPathThumnail(){
        String path = "";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            File sd = new File("/mnt/emmc");
            if (sd.exists()) {
                path = "/mnt/emmc";
            } else {
                // no storage found, fall back to the default external storage path
                path = Environment.getExternalStorageDirectory().getAbsolutePath();
            }
        }
        path += "/Android/data/fm.cleao/files";
        return path;
    }

    public static boolean isColorDark(int color){
        // calculateLuminance gives relative luminance from 0 for black to 1 for white; anything at
        // or below 0.75 counts as dark, so white (1.0) is light while black and mid grey (about
        // 0.22) are dark.
        return ColorUtils.calculateLuminance(color) <= 0.75;
    }

    public static boolean isEmptyList(@Nullable List list) {
        // A null list counts as empty, so callers need no separate null check.
        return list ==null || list.isEmpty();
    }

    public static boolean isTablet(Context context) {
        // Masks out the size bits of screenLayout; LARGE and XLARGE screens count as tablets,
        // while SMALL, NORMAL and UNDEFINED do not.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Returns the external storage root when mounted, else /mnt/emmc when that directory exists;
     * if neither holds, the path stays at its initial value and names no directory.
     */
    public static String pathStorage(){
        String path = "";
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            File sd = new File("/mnt/emmc");
            if (sd.exists()) {
                path = "/mnt/emmc";
            }
        }
        return path;
    }

    /**
     * Logs one ordinal "Cloud Storage Attached" event for each position from first up to the
     * current store count, each tagged with the device ID; counts of 0 or above 6 log nothing.
     * Each call sends the whole series again, so a count of 3 emits the first, second and third
     * events together.
     */
    public static  void sendEventsToFabric() {
        int countStore = getCountStore();
        if(countStore==1){
            Answers.getInstance().logCustom(new CustomEvent("First Cloud Storage Attached")
                    .putCustomAttribute("Device ID", getDeviceID()));
        }else if (countStore ==2){
            Answers.getInstance().logCustom(new CustomEvent("First Cloud Storage Attached")
                    .putCustomAttribute("Device ID", getDeviceID()));
            Answers.getInstance().logCustom(new CustomEvent("Second Cloud Storage Attached")
                    .putCustomAttribute("Device ID", getDeviceID()));

        }else if (countStore ==3){
            Answers.getInstance().logCustom(new CustomEvent("First Cloud Storage Attached")
                    .putCustomAttribute("Device ID", getDeviceID()));
            Answers.getInstance().logCustom(new CustomEvent("Second Cloud Storage Attached")
                    .putCustomAttribute("Device ID", getDeviceID()));
            Answers.getInstance().logCustom(new CustomEvent("Third Cloud Storage Attached")
                    .putCustomAttribute("Device ID", getDeviceID()));

        }else if (countStore ==4){
            Answers.getInstance().logCustom(new CustomEvent("First Cloud Storage Attached")
                    .putCustomAttribute("Device ID", getDeviceID()));
            Answers.getInstance().logCustom(new CustomEvent("Second Cloud Storage Attached")
                    .putCustomAttribute("Device ID", getDeviceID()));
            Answers.getInstance().logCustom(new CustomEvent("Third Cloud Storage Attached")
                    .putCustomAttribute("Device ID", getDeviceID()));
            Answers.getInstance().logCustom(new CustomEvent("Fourth Cloud Storage Attached")
                    .putCustomAttribute("Device ID", getDeviceID()));

        } else if (countStore ==5){
            Answers.getInstance().logCustom(new CustomEvent("First Cloud Storage Attached")
                    .putCustomAttribute("Device ID", getDeviceID()));
            Answers.getInstance().logCustom(new CustomEvent("Second Cloud Storage Attached")
                    .putCustomAttribute("Device ID", getDeviceID()));
            Answers.getInstance().logCustom(new CustomEvent("Third Cloud Storage Attached")
                    .putCustomAttribute("Device ID", getDeviceID()));
            Answers.getInstance().logCustom(new CustomEvent("Fourth Cloud Storage Attached")
                    .putCustomAttribute("Device ID", getDeviceID()));
            Answers.getInstance().logCustom(new CustomEvent("Fifth Cloud Storage Attached")
                    .putCustomAttribute("Device ID", getDeviceID()));
        } else if (countStore ==6){
            Answers.getInstance().logCustom(new CustomEvent("First Cloud Storage Attached")
                    .putCustomAttribute("Device ID", getDeviceID()));
            Answers.getInstance().logCustom(new CustomEvent("Second Cloud Storage Attached")
                    .putCustomAttribute("Device ID", getDeviceID()));
            Answers.getInstance().logCustom(new CustomEvent("Third Cloud Storage Attached")
                    .putCustomAttribute("Device ID", getDeviceID()));
            Answers.getInstance().logCustom(new CustomEvent("Fourth Cloud Storage Attached")
                    .putCustomAttribute("Device ID", getDeviceID()));
            Answers.getInstance().logCustom(new CustomEvent("Fifth Cloud Storage Attached")
                    .putCustomAttribute("Device ID", getDeviceID()));
            Answers.getInstance().logCustom(new CustomEvent("Sixth Cloud Storage Attached")
                    .putCustomAttribute("Device ID", getDeviceID()));
        }
    }

    /**
     * Truncates both durations to whole seconds before dividing, then drops the fraction of the
     * percentage. Example: 30500 ms of 120000 ms gives 30 / 120 * 100 = 25.
     */
    public int getProgressPercentage(long currentDuration, long totalDuration){
        Double percentage = (double) 0;

        long currentSeconds = (int) (currentDuration / 1000);
        long totalSeconds = (int) (totalDuration / 1000);

        // calculating percentage
        percentage =(((double)currentSeconds / totalSeconds) * 100);

        // return percentage
        return percentage.intValue();
    }

    /**
     * Formats as [h:]m:ss, with hours only when nonzero and minutes not padded. Example: 3725000
     * ms gives hours 1, remainder 125000 ms, minutes 2, seconds 5, so "1:2:05"; 65000 ms gives
     * "1:05".
     */
    public String milliSecondsToTimer(long milliseconds){
        String finalTimerString = "";
        String secondsString = "";

        // Convert total duration into time
        int hours = (int)( milliseconds / (1000*60*60));
        int minutes = (int)(milliseconds % (1000*60*60)) / (1000*60);
        int seconds = (int) ((milliseconds % (1000*60*60)) % (1000*60) / 1000);
        // Add hours if there
        if(hours > 0){
            finalTimerString = hours + ":";
        }

        // Prepending 0 to seconds if it is one digit
        if(seconds < 10){
            secondsString = "0" + seconds;
        }else{
            secondsString = "" + seconds;}

        finalTimerString = finalTimerString + minutes + ":" + secondsString;

        // return timer string
        return finalTimerString;
    }

    /**
     * Inverse of getProgressPercentage, turning a 0-100 progress value back into milliseconds in
     * whole seconds. Example: progress 25 of 125500 ms uses 125 s, 0.25 * 125 = 31.25 truncates to
     * 31, returned as 31000.
     */
    public int progressToTimer(int progress, int totalDuration) {
        int currentDuration = 0;
        totalDuration = totalDuration / 1000;
        currentDuration = (int) ((((double)progress) / 100) * ((double) totalDuration));

        // return current duration in milliseconds
        return currentDuration * 1000;
    }

    /**
     * Keeps only whitelisted characters and turns each comma into a dot, dropping currency signs,
     * spaces and letters. Example: "$1,299.00" keeps "1,299.00" and yields "1.299.00", so
     * thousands and decimal separators both end up as dots.
     */
    public String repalcePrice(String price){


        String resultPrices ="";
        char[] chars = price.toCharArray();
        List<String> listWord = getListWord();

        for(int i = 0; i < chars.length; i++){

           if(listWord.contains(String.valueOf(chars[i]))){
               resultPrices = resultPrices + String.valueOf(chars[i]);

               if(String.valueOf(chars[i]).equals(",")){
                   // replace works on the whole accumulated string, but earlier commas were
                   // already turned into dots, so only the comma just appended changes.
                   resultPrices = resultPrices.replace(String.valueOf(chars[i]),".");
               }
           }

        }

        return resultPrices;
    }

    /**
     * Same filtering as repalcePrice, but also reports the separator: result[0] is "," if any
     * comma was seen, otherwise ".", and result[1] is the normalised number. Example: "12,50 €"
     * gives {",", "12.50"}.
     */
    public String[] repalceString(String price){

        String[] result =new String[2];

        String resultPrices ="";
        char[] chars = price.toCharArray();
        List<String> listWord = getListWord();
        result[0]=".";
        for(int i = 0; i < chars.length; i++){

            if(listWord.contains(String.valueOf(chars[i]))){
                resultPrices = resultPrices + String.valueOf(chars[i]);
                if(String.valueOf(chars[i]).equals(",")){
                    result[0] = String.valueOf(chars[i]);
                    resultPrices = resultPrices.replace(String.valueOf(chars[i]),".");
                }
            }

        }
        result[1]=resultPrices;
        return result;
    }
}
