/*
 * Base for the app's intent services: on each service creation it gets the Firebase Analytics
 * instance and turns collection on or off to match the stored opt-out preference.
 */
package fm.cleao.services;

import android.app.IntentService;

import com.google.firebase.analytics.FirebaseAnalytics;

import fm.cleao.utils.Prefs;

public abstract class AbstractSimpleIntentService extends IntentService {
	
	// Firebase
	private FirebaseAnalytics mFirebaseAnalytics;

	public AbstractSimpleIntentService(String name) {
		super(name);
	}
	
	@Override
	public void onCreate(){
		super.onCreate();
		
		// Firebase
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		
		boolean isOptOut = Prefs.isOptOut(this);
		
		// Any exception from the toggle is swallowed, so analytics can never stop the service from
		// starting.
		try{
			if (isOptOut){
				// Disable Firebase Analytics
				mFirebaseAnalytics.setAnalyticsCollectionEnabled(false);
			}else{				
				// Enable Firebase Analytics
				mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
			}
		}catch(Exception e){}
	}
}
