/*
 * Holds a state code and a viewer account, can be built only inside its package, and has the same
 * code-to-text mapping as LoginResult.
 */
package com.norvevia.android.web.eac;

public class VerifyResult {
    private VerifyResult() {
    }

    private int state;
    private String viewerAccount;

    VerifyResult(int state, String viewerAccount) {
        this.state = state;
        this.viewerAccount = viewerAccount;
    }

    public int getState() {
        return state;
    }

    public String getViewerAccount() {
        return viewerAccount;
    }

    public String getDescription() {
        // An unlisted code such as 401 gives "The state is not defined"; getViewerAccount returns
        // the account as it was given, null included.
        switch (state) {
            case 200:
                return "Identify verification ok";
            case 400:
                return "Parameter format failed";
            case 403:
                return "Identify verification failed";
            case 404:
                return "No account in DB";
            case 503:
                return "System abnormalities";
            default:
                return "The state is not defined";
        }
    }
}
