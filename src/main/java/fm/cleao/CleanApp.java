package fm.cleao;

import android.app.Application;
import android.content.Context;

public class CleanApp extends Application {

    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }
}
