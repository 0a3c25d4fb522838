/*
 * Walks one account through signUp, verify, login, forgot, modifyPwd and modifyProfile against
 * AccountServer, printing each state and description, plus the viewer account or token where one
 * is returned. Verify codes are read from the server instead of from mail. A last login with the
 * first password shows the state an old password gets after two changes. Results are printed, not
 * asserted.
 */
package com.norvevia.android.web.eac;

import com.norvevia.stubs.eac.AccountServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The six account jobs, once each, against the stand-in account server on a free loopback port.
 * Run with: mvn -q -pl 002_eac -am test -Dtest=EacExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class EacExample {

    @Test
    public void accountJobs() throws Exception {
        // Port 0 takes a free port; the same key must be given to EACContext below.
        AccountServer server = new AccountServer(0, "example-api-key");
        try {
            EACContext eac = new EACContext(server.getUrl(), "example-api-key");
            String domain = "example.com";
            String account = "alice@example.com";

            SignUpResult signUp = eac.signUp(domain, account, "first-pwd", "Alice");
            System.out.println("signUp: " + signUp.getState() + " " + signUp.getDescription());

            VerifyResult verify = eac.verify(domain, account, "first-pwd",
                    server.getVerifyCode(domain, account));
            System.out.println("verify: " + verify.getState() + " " + verify.getDescription()
                    + ", viewer account " + verify.getViewerAccount());

            LoginResult login = eac.login(domain, account, "first-pwd");
            System.out.println("login: " + login.getState() + " " + login.getDescription()
                    + ", token " + login.getLoginToken());

            ForgotResult forgot = eac.forgot(domain, account);
            System.out.println("forgot: " + forgot.getState() + " " + forgot.getDescription());

            // Read after forgot, so this is the code that forgot issued.
            ModifyResult modifyPwd = eac.modifyPwd(domain, account,
                    server.getVerifyCode(domain, account), "second-pwd");
            System.out.println("modifyPwd: " + modifyPwd.getState() + " "
                    + modifyPwd.getDescription() + ", token " + modifyPwd.getLoginToken());

            // Takes the token from modifyPwd because the server checks against the latest token it
            // issued, and the earlier login token no longer matches.
            ModifyResult modifyProfile = eac.modifyProfile(domain, account, "second-pwd",
                    "third-pwd", "Alice B.", modifyPwd.getLoginToken());
            System.out.println("modifyProfile: " + modifyProfile.getState() + " "
                    + modifyProfile.getDescription() + ", token " + modifyProfile.getLoginToken());

            LoginResult oldLogin = eac.login(domain, account, "first-pwd");
            System.out.println("login with the old password: " + oldLogin.getState() + " "
                    + oldLogin.getDescription());
        } finally {
            // Stopped in finally so the port is freed even when a step throws.
            server.stop();
        }
    }
}
