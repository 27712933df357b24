/*
 * Stand-in for the carrier-billing SDK's CardState (the SDK is not served): the states of the
 * United States that a card holder's address can name, with their postal codes.
 */
package mp.lib;

public final class CardState {

    private static final String STATES = "AL ALABAMA,AK ALASKA,AZ ARIZONA,AR ARKANSAS,CA CALIFORNIA,"
            + "CO COLORADO,CT CONNECTICUT,DE DELAWARE,DC DISTRICT OF COLUMBIA,FL FLORIDA,GA GEORGIA,"
            + "HI HAWAII,ID IDAHO,IL ILLINOIS,IN INDIANA,IA IOWA,KS KANSAS,KY KENTUCKY,LA LOUISIANA,"
            + "ME MAINE,MD MARYLAND,MA MASSACHUSETTS,MI MICHIGAN,MN MINNESOTA,MS MISSISSIPPI,"
            + "MO MISSOURI,MT MONTANA,NE NEBRASKA,NV NEVADA,NH NEW HAMPSHIRE,NJ NEW JERSEY,"
            + "NM NEW MEXICO,NY NEW YORK,NC NORTH CAROLINA,ND NORTH DAKOTA,OH OHIO,OK OKLAHOMA,"
            + "OR OREGON,PA PENNSYLVANIA,RI RHODE ISLAND,SC SOUTH CAROLINA,SD SOUTH DAKOTA,"
            + "TN TENNESSEE,TX TEXAS,UT UTAH,VT VERMONT,VA VIRGINIA,WA WASHINGTON,WV WEST VIRGINIA,"
            + "WI WISCONSIN,WY WYOMING";

    public final String code;
    public final String name;

    private CardState(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public static CardState[] getAll() {
        String[] entries = STATES.split(",");
        CardState[] states = new CardState[entries.length];
        for (int i = 0; i < entries.length; i++) {
            states[i] = new CardState(entries[i].substring(0, 2), entries[i].substring(3));
        }
        return states;
    }
}
