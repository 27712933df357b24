/*
 * Keeps up to ten native content ads in position-indexed slots, loading them one at a time a short
 * way ahead of the highest position the UI has asked for. getAdmobAd raises lastsGrantedAd,
 * ensurePrefetch picks slot fetchedCount, and fetch hands it to a OnePlacementFetcher whose
 * callback stores the ad, recomputes fetchedCount and calls ensurePrefetch again, so loading runs
 * as a chain of callbacks. loadedPosition holds the slots in flight and failCount the consecutive
 * failures shared by all slots. init must run before getInstance; reload re-requests slots that
 * already hold ads, at most once per two seconds.
 */
package fm.cleao.utils.ads;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.google.android.gms.ads.formats.NativeContentAd;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdsFetcher {
    private static final int MAX_FETCHED_AD_COUNT = 10;
    private static final int MAX_PREFETCHED_COUNT = 2; //Ищем рекламу на  MAX_PREFETCHED_COUNT  позиций вперед
    private static final int MAX_FAIL_COUNT = 3;
    private static AdsFetcher instance;
    private static final int MIN_RELOAD_PERIOD = 2 * 1000;
    @Nullable
    private AdFetchedListener adFetchedListener;

    /**
     * Slots with a request in flight, added before each load and removed in both callbacks, so
     * ensurePrefetch does not start a second request for a slot already loading.
     */
    private Set<Integer> loadedPosition;
    private List<String> adMobAdPlacementIds;

    private NativeContentAd[] adMobAds = new NativeContentAd[MAX_FETCHED_AD_COUNT];

    private int fetchedCount = 0;
    /**
     * Highest position handed out by getAdmobAd, -1 until the first request; it only ever moves
     * forward.
     */
    private int lastsGrantedAd;
    private Context context;
    private int placementWidth = -1;
    /**
     * Consecutive failures counted across all slots; reset by any success and after a slot is
     * skipped.
     */
    private int failCount = 0;

    private long lastReloadTime = 0;

    private void fetch(final int position) {
        if (position >= MAX_FETCHED_AD_COUNT) return; //Если уже просили все позиции
        Log.d("Ads", "Start fetch at position " + position);
        String placeId4Position = getNextPlacementId(position);
        OnePlacementFetcher fetcher = new OnePlacementFetcher(position, placeId4Position, context, new AdLoadedListener() {
            @Override
            public void onLoaded(int position, @Nullable NativeContentAd adMobAd) {
                Log.d("Ads", "onLoaded at position " + position);
                loadedPosition.remove(position);
                failCount = 0;
                adMobAds[position] = adMobAd;
                // Taken from the highest filled slot rather than position + 1, so a reload of an
                // earlier slot never pulls the count back.
                fetchedCount = getLastLoadedAdPosition() + 1;
                Log.d("Ads", "onLoaded fetched count " + fetchedCount);
                ensurePrefetch();

                if (adFetchedListener != null) {
                    adFetchedListener.onAdFetched(position);
                }
            }

            @Override
            public void onError(int position) {
                Log.d("Ads", "Fetch failed" + position);

                loadedPosition.remove(position);

                failCount++;
                if (failCount < MAX_FAIL_COUNT) {
                    ensurePrefetch();
                } else {
                    //После MAX_FAIL_COUNT неудач пропускаем эту позицию
                    failCount = 0;
                    // Skips the failing slot: the count goes back to the slot after the last loaded
                    // ad, and the check below moves it past the failed position, so a failed
                    // reload of an earlier slot skips no slot that was never requested.
                    fetchedCount = getLastLoadedAdPosition() + 1;
                    if (fetchedCount <= position) {
                        fetchedCount = position + 1;
                    }
                    ensurePrefetch();
                }
            }
        });
        // Marked before load starts, so the callback's remove always comes after this add.
        loadedPosition.add(position);
        fetcher.load();
    }

    /**
     * @return the instance created by {@link #init(Context)}
     */
    @NonNull
    public static AdsFetcher getInstance() {
        if (instance == null) {
            throw new RuntimeException("Run init from application context");
        }
        return instance;
    }

    /**
     * Scans all ten slots and returns the highest index holding an ad, or -1 when none do; skipped
     * slots stay empty, so slots below the result may hold no ad.
     */
    private int getLastLoadedAdPosition() {
        int lastPositionWithAd = -1;
        for (int i = MAX_FETCHED_AD_COUNT - 1; i >= 0; --i) {
            if ((adMobAds[i] != null) && (lastPositionWithAd < i)) {
                lastPositionWithAd = i;
            }
        }

        return lastPositionWithAd;
    }

    /**
     * Rotates through placement ids by position; with the single id added in the constructor,
     * every slot uses it.
     */
    private String getNextPlacementId(int position) {
        int i = position % adMobAdPlacementIds.size();
        return adMobAdPlacementIds.get(i);
    }

    public static void init(Context context) {
        // Each call replaces the singleton, dropping loaded ads, the listener and all counters.
        instance = new AdsFetcher(context);
    }

    private AdsFetcher(Context context) {
        loadedPosition = new HashSet<>();

        this.context = context;
        lastsGrantedAd = -1;

        adMobAdPlacementIds = new ArrayList<>();
        adMobAdPlacementIds.add("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
    }

    private void startReloadIfAdExist(int position) {
        // reload walks below 0 and past the last slot, and those positions are ignored here; only
        // slots already holding an ad are requested again.
        if ((position < 0) || (position >= MAX_FETCHED_AD_COUNT)) return;
        if ((position < adMobAds.length) && (adMobAds[position] != null)) {
            fetch(position);
        }
    }

    public void ensurePrefetch() {
        Log.d("Ads", "Ensure Prefetch: Ad count:" + fetchedCount + " lastsGrantedAd:" + lastsGrantedAd + " ");
        // Stops at ten slots or once fetchedCount is MAX_PREFETCHED_COUNT ahead of the granted
        // position. Example: with nothing granted, abs(-1) is 1, so slots 0, 1 and 2 load and
        // fetchedCount 3 gives 3 - 1 = 2 and stops; granting position 2 then gives 3 - 2 = 1, so
        // slot 3 loads next.
        if ((fetchedCount >= MAX_FETCHED_AD_COUNT) || ((fetchedCount - Math.abs(lastsGrantedAd)) >= MAX_PREFETCHED_COUNT)) {
            Log.d("Ads", "All ad prefetched");
            return; //Если уже подгрузили MAX_PREFETCHED_COUNT реклам, то достаточно
        }
        if (loadedPosition.contains(fetchedCount)) {
            Log.d("Ads", "Ad at position " + fetchedCount + " is already in load state");
            return;
        }
        fetch(fetchedCount);
    }

    @Nullable
    public NativeContentAd getAdmobAd(int position) {
        NativeContentAd admobAd = null;
        Log.d("Ads", "Requested Ad at position " + position);
        // Only slots below fetchedCount are served; a slot that was skipped after repeated
        // failures still returns null here.
        if ((position < MAX_FETCHED_AD_COUNT) && (fetchedCount > position)) {
            admobAd = adMobAds[position];
            // Only a new highest position moves the prefetch window forward; asking again for
            // earlier positions starts no loading.
            if (position > lastsGrantedAd){
                lastsGrantedAd = position;
                ensurePrefetch();
            }
        }

        if (admobAd == null) {
            Log.d("Ads", "Requested Admob Ad at position " + position + " NOT DEFINED!");
        }

        return  admobAd;
    }

    public void reload() {
        long now = System.currentTimeMillis();
        if ((now - lastReloadTime) < MIN_RELOAD_PERIOD) {
            Log.e("Ads", "RELOAD! skipped");
            return;
        }
        lastReloadTime = now;

        Log.e("Ads", "RELOAD! all exists ads");

        // Reloads the granted slot first, then alternates one below and one above while moving
        // outward, so slots nearest the current position are refreshed first.
        startReloadIfAdExist(lastsGrantedAd);

        for (int i = 1; i < MAX_FETCHED_AD_COUNT; ++i) {
            startReloadIfAdExist(lastsGrantedAd - i);
            startReloadIfAdExist(lastsGrantedAd + i);
        }
    }

    public void setAdFetchedListener(AdFetchedListener adFetchedListener) {
        this.adFetchedListener = adFetchedListener;
    }

    public void setPlacementWidth(int placementWidth) {
        Log.d("Ads", "setPlacementWidth " + placementWidth);
        // Prefetching starts only on the first change away from -1, and only when the new width
        // exceeds MAX_FETCHED_AD_COUNT; later changes just store the width.
        boolean runPrefetch =((this.placementWidth == -1) && (placementWidth > MAX_FETCHED_AD_COUNT));

        if (this.placementWidth != placementWidth) {
            this.placementWidth = placementWidth;
            if (runPrefetch){
                ensurePrefetch();
            }
        } else {
            Log.d("Ads", "setPlacementWidth ignored");
        }
    }
}
