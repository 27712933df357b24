package fm.cleao;

import com.jrummyapps.android.app.App;

/**
 * The app's Application; its context is App.context (CleanApp.context), set in App.onCreate.
 */
public class CleanApp extends App {
}
