package fm.cleao.objects;

import android.content.pm.ApplicationInfo;
import android.view.View;

/**
 * One row of the installed-apps list: an app, or an ad with its view and its place among the
 * fetched ads.
 */
public class EntityObject {

    /**
     * Set for app rows; an ad row has its view, isAd true and adPosition instead.
     */
    private ApplicationInfo appInfo;
    private View view;
    private boolean isAd;
    /**
     * The ad's index among the fetched ads; read only when isAd is true.
     */
    private int adPosition;

    public ApplicationInfo getAppInfo() {
        return appInfo;
    }

    public void setAppInfo(ApplicationInfo appInfo) {
        this.appInfo = appInfo;
    }

    public View getView() {
        return view;
    }

    public void setView(View view) {
        this.view = view;
    }

    public boolean isAd() {
        return isAd;
    }

    public void setIsAd(boolean isAd) {
        this.isAd = isAd;
    }

    public int getAdPosition() {
        return adPosition;
    }

    public void setAdPosition(int adPosition) {
        this.adPosition = adPosition;
    }
}
