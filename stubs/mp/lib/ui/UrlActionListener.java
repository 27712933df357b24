/*
 * Stand-in for the carrier-billing SDK's UrlActionListener (the SDK is not served): told of a link
 * tapped in an action dialog.
 */
package mp.lib.ui;

public interface UrlActionListener {

    void onUrlAction(String url);
}
