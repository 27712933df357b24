/*
 * Trims the app's external cache directories, unless another service is running and may still need
 * the files. With the delete-all extra set, every top-level file is deleted and every subdirectory
 * except the temp cache folder is emptied. Otherwise files are visited newest first and deleted
 * once their running size reaches the cache-size preference, and empty subdirectories older than a
 * day are removed. Afterwards each cache directory gets a .nomedia marker.
 */
package fm.cleao.services;

import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.ContextCompat;

import fm.cleao.storage.FileTools;
import fm.cleao.utils.Prefs;
import fm.cleao.utils.Tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.comparator.LastModifiedFileComparator;

public class ClearCacheService extends AbstractSimpleIntentService implements IIntentService {
    /**
     * Boolean extra; true empties the caches, while false or absent only limits their size.
     */
    public static final String EXTRA_DELETE_ALL = "fm.cleao.services.ClearCacheService.EXTRA_DELETE_ALL";

    public ClearCacheService() {
        super(ClearCacheService.class.getSimpleName());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    	// Checked first so no cached file is removed while another service might still use it.
    	if (Tools.isAnyServiceRunning(this)){
    		Tools.log("Cannot clear cache, other services are running and might need the files...");
    		return;
    	}
        
        boolean clearAll = false;

        // A null intent falls back to size limiting.
        if (intent != null)
        	clearAll = intent.getBooleanExtra(EXTRA_DELETE_ALL, false);

        // One entry per external storage volume the app can cache on.
        File[] cacheDirs = ContextCompat.getExternalCacheDirs(this);

        for (int j = 0; j < cacheDirs.length; j++) {
        	if (clearAll){
                Tools.log("Deleting all cached files...");
                try {
                	File[] files = cacheDirs[j].listFiles();
                	for (int i=0; i<files.length; i++){
                		File file = files[i];
                		// Plain files are deleted; directories are emptied but kept, and the temp
                		// cache folder is left untouched.
                		if (file.isFile())
                			file.delete();
                		else if(file.isDirectory() && !file.getAbsolutePath().equals(FileTools.getTempCacheFolder(this))){
                			FileUtils.cleanDirectory(file);
                		}
                	}
                } catch (Exception e) {
                    e.printStackTrace();
                }
        	} else {
        		try{	
	                Tools.log("Limiting size of cached files...");
	                
	                List<File> files = new ArrayList<File>(Arrays.asList(cacheDirs[j].listFiles()));
	                // Newest first, so the oldest files are the ones that end up past the size
	                // limit.
	                Collections.sort(files, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
	                
	                Tools.log("Cached files: "+files.size());
	                
	                long maxSize = Prefs.getCacheSize(this);
	                long cacheSize = 0;
	
	                for (int i = 0; i < files.size(); i++) {
	                    File file = files.get(i);
	                    if (file.isFile()){
	                        Tools.log("Cached file: "+file.getName()+", size: "+file.length() + ", cacheSize: "+cacheSize+", maxSize: "+maxSize);
	                        // Example with maxSize 100: sizes 40, 50, 30 in that order give
	                        // running totals 40, 90, 120, so the third and every later file is
	                        // deleted; a single file of 150 is deleted outright without counting
	                        // toward the total.
	                        if (file.length() >= maxSize) {
	                        	Tools.log("Deleting cached file (maxSize): "+file.getName());
	                            file.delete();
	                        } else {
	                        	cacheSize += file.length();                	
	                        	if (cacheSize >= maxSize){
	                        		Tools.log("Deleting cached file: "+file.getName());
	                        		file.delete();
	                        	}
	                        }
	                    } else if (file.isDirectory() && !file.getAbsolutePath().equals(FileTools.getTempCacheFolder(this))){
	                    	
	                    	// Twenty-four hours in milliseconds, 24*60*60*1000 = 86,400,000; only
	                    	// empty subdirectories older than that are deleted.
	                    	long expirationDate = System.currentTimeMillis() - (24 * 60 * 60 * 1000);                    	
	                		if (file.listFiles().length == 0){
	                			if (file.lastModified() < expirationDate){
	                				file.delete();
	                			}
	                		}
	                    }
	                }           
        		} catch (Exception e) {
                    e.printStackTrace();
                }
        	}
        }

        for (int j = 0; j < cacheDirs.length; j++) {
            try {
                // .nomedia tells the Android media scanner to skip the directory; it is created
                // after either kind of pass.
                File nomedia = new File(cacheDirs[j],".nomedia");
                if (!nomedia.exists())
                    nomedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
