/*
 * Holds the state code from a sign-up reply. getDescription gives fixed text for 200, 400, 403 and
 * 503 and the not-defined message for anything else, such as 404, which ForgotResult does
 * describe.
 */
package com.norvevia.android.web.eac;

public class SignUpResult {
    private SignUpResult() {
    }

    private int state;

    SignUpResult(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    public String getDescription() {
        switch (state) {
            case 200:
                return "Identity verification ok";
            case 400:
                return "Parameter format failed";
            case 403:
                return "Identify verification failed";
            case 503:
                return "System abnormalities";
            default:
                return "The state is not defined";
        }
    }
}
