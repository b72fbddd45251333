// Stand-in for Nexerelin's ExerelinSetupData: the choices of Nexerelin's new-game dialog.
package exerelin.campaign;

public class ExerelinSetupData {
    private static ExerelinSetupData instance;

    /** the player starts without the usual starting fleet and cargo */
    public boolean freeStart;

    public static ExerelinSetupData getInstance() {
        if (instance == null) instance = new ExerelinSetupData();
        return instance;
    }

    /** A new-game dialog starts from fresh choices. */
    public static void resetInstance() { instance = new ExerelinSetupData(); }
}
