/*
 * Supplies a fixed list of the US states and the District of Columbia. Each entry pairs the code
 * that is sent with the name that is shown.
 */
package payment.lib;

/**
 * The US states a card holder's billing address can be in, for the state list of the card form.
 */
public class StateTable {

    /**
     * The 51 entries are listed alphabetically by full name, with District of Columbia between
     * Delaware and Florida, and a list built from this array shows that order.
     */
    private static final StateTable[] STATES = {
            new StateTable("AL", "Alabama"), new StateTable("AK", "Alaska"),
            new StateTable("AZ", "Arizona"), new StateTable("AR", "Arkansas"),
            new StateTable("CA", "California"), new StateTable("CO", "Colorado"),
            new StateTable("CT", "Connecticut"), new StateTable("DE", "Delaware"),
            new StateTable("DC", "District of Columbia"), new StateTable("FL", "Florida"),
            new StateTable("GA", "Georgia"), new StateTable("HI", "Hawaii"),
            new StateTable("ID", "Idaho"), new StateTable("IL", "Illinois"),
            new StateTable("IN", "Indiana"), new StateTable("IA", "Iowa"),
            new StateTable("KS", "Kansas"), new StateTable("KY", "Kentucky"),
            new StateTable("LA", "Louisiana"), new StateTable("ME", "Maine"),
            new StateTable("MD", "Maryland"), new StateTable("MA", "Massachusetts"),
            new StateTable("MI", "Michigan"), new StateTable("MN", "Minnesota"),
            new StateTable("MS", "Mississippi"), new StateTable("MO", "Missouri"),
            new StateTable("MT", "Montana"), new StateTable("NE", "Nebraska"),
            new StateTable("NV", "Nevada"), new StateTable("NH", "New Hampshire"),
            new StateTable("NJ", "New Jersey"), new StateTable("NM", "New Mexico"),
            new StateTable("NY", "New York"), new StateTable("NC", "North Carolina"),
            new StateTable("ND", "North Dakota"), new StateTable("OH", "Ohio"),
            new StateTable("OK", "Oklahoma"), new StateTable("OR", "Oregon"),
            new StateTable("PA", "Pennsylvania"), new StateTable("RI", "Rhode Island"),
            new StateTable("SC", "South Carolina"), new StateTable("SD", "South Dakota"),
            new StateTable("TN", "Tennessee"), new StateTable("TX", "Texas"),
            new StateTable("UT", "Utah"), new StateTable("VT", "Vermont"),
            new StateTable("VA", "Virginia"), new StateTable("WA", "Washington"),
            new StateTable("WV", "West Virginia"), new StateTable("WI", "Wisconsin"),
            new StateTable("WY", "Wyoming")
    };

    /**
     * The two-letter postal code that is sent.
     */
    public final String code;
    private final String name;

    /**
     * Private, so no entries exist beyond the fixed STATES list.
     */
    private StateTable(String code, String name) {
        this.code = code;
        this.name = name;
    }

    /**
     * Returns the shared array itself, so a caller that replaces or reorders its elements changes
     * the list for every later caller.
     */
    public static StateTable[] getStates() {
        return STATES;
    }

    /**
     * The full name for display, e.g. "New Hampshire" for the code "NH".
     */
    public String getName() {
        return name;
    }
}
