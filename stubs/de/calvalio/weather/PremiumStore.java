package de.calvalio.weather;

import android.app.Activity;

/**
 * Stand-in for the app store's billing service. It answers that premium is not owned and that a
 * purchase is not paid; only a test's own call to answerPaid changes that.
 */
class PremiumStore {

    private static boolean paid = false;

    /** For tests only. */
    static void answerPaid(boolean answer) {
        paid = answer;
    }

    boolean ownsPremium() {
        return paid;
    }

    boolean buyPremium(Activity activity) {
        return paid;
    }
}
