/*
 * Wraps the integer state from a forgotpwd reply and maps the known codes 200, 400, 404 and 503 to
 * fixed text. Any other value, for example 401, yields the not-defined message.
 */
package com.norvevia.android.web.eac;

public class ForgotResult {
    private ForgotResult() {
    }

    private int state;

    ForgotResult(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }

    public String getDescription() {
        switch (state) {
            case 200:
                return "Identify verification ok";
            case 400:
                return "Parameter format failed";
            case 404:
                return "No account in DB";
            case 503:
                return "System abnormalities";
        }

        return "The state is not defined";
    }
}
