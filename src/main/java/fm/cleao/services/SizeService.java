/*
 * Works out the size of one file or directory path after a fixed delay and broadcasts it within
 * the app package under the SIZE action. Success is flagged with result -1 and the computed size,
 * and failure with result 0 and size -1.
 */
package fm.cleao.services;

import android.content.Intent;
import android.os.IBinder;

import fm.cleao.storage.IFile;

public class SizeService extends AbstractSimpleIntentService implements IIntentService {

    public SizeService() {
        super("SizeService");
    }

    private void computeSize(String file_name) {
        try {
            // Waits DELAY milliseconds before measuring; if the sleep is interrupted, the size is
            // computed at once.
            Thread.sleep(DELAY);
        } catch (Exception e) {
        }
        // Broadcast as-is when neither branch below assigns a size.
        long totalSize = -1;

        Intent resultIntent = new Intent();
        resultIntent.setAction("fm.cleao.intent.action.SIZE");
        try {
            IFile file = IFile.getFile(file_name);
            file.update(this);
            if (file != null && file.isDirectory()) {
                // Directories are summed through dirLength, while a plain file reports its own
                // length.
                totalSize = file.dirLength(this, null);
            } else if (file != null) {
                totalSize = file.length();
            }

            resultIntent.putExtra("fm.cleao.services.EXTRA_RETURN_RESULT", -1);
            resultIntent.putExtra("fm.cleao.services.EXTRA_FILE", file_name);
            resultIntent.putExtra("fm.cleao.services.EXTRA_SIZE", totalSize);
            // Limits delivery to receivers in the app package.
            resultIntent.setPackage("fm.cleao");
            sendBroadcast(resultIntent);

        } catch (Exception e) {
            e.printStackTrace();

            resultIntent.putExtra("fm.cleao.services.EXTRA_RETURN_RESULT", 0);
            resultIntent.putExtra("fm.cleao.services.EXTRA_FILE", file_name);
            // Written as a long literal so the size extra has the same type as totalSize in the
            // success branch, and receivers read it the same way in both cases.
            resultIntent.putExtra("fm.cleao.services.EXTRA_SIZE", -1L);
            resultIntent.setPackage("fm.cleao");
            sendBroadcast(resultIntent);
        }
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
        // A null intent produces no broadcast at all.
        if (intent != null) {
            String path = intent.getStringExtra("fm.cleao.services.EXTRA_FILE");
            computeSize(path);
        }
    }
}
