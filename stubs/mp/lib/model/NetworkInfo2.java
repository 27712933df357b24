/*
 * Stand-in for the carrier-billing SDK's NetworkInfo2 (the SDK is not served): the mobile
 * network's country and network codes.
 */
package mp.lib.model;

public class NetworkInfo2 {

    private final String mcc;
    private final String mnc;

    public NetworkInfo2(String mcc, String mnc) {
        this.mcc = mcc;
        this.mnc = mnc;
    }

    public String getMcc() {
        return mcc;
    }

    public String getMnc() {
        return mnc;
    }
}
