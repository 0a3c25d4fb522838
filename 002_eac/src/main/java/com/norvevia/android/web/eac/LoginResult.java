/*
 * Holds the state code and login token of a login answer, can be built only inside its package,
 * and turns the code into fixed English text.
 */
package com.norvevia.android.web.eac;

public class LoginResult {
    private LoginResult() {
    }

    private int state;
    private String loginToken;

    LoginResult(int state, String loginToken) {
        this.state = state;
        this.loginToken = loginToken;
    }

    public int getState() {
        return state;
    }

    public String getLoginToken() {
        return loginToken;
    }

    public String getDescription() {
        // Codes other than 200, 400, 403, 404 and 503 give "The state is not defined".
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
