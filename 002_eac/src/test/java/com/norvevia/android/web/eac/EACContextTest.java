/*
 * Tests EACContext against AccountServer from the stubs module, with a fresh server on a free
 * loopback port and a fresh context for each test, so no account carries over. signUp puts a
 * verify code on the server, getVerifyCode reads it back for verify, and login then gives a token.
 * forgot issues a new code that modifyPwd takes, and modifyProfile needs the latest token. The
 * error cases cover a malformed URL, a wrong API key, an unknown account and the 20-character
 * password cut.
 */
package com.norvevia.android.web.eac;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norvevia.stubs.eac.AccountServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class EACContextTest {

    private static final String API_KEY = "test-api-key";
    private static final String DOMAIN = "test.com";
    private static final String ACCOUNT = "bob@test.com";

    private AccountServer mServer;
    private EACContext mEac;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port; client and server must share the API key, which the server
        // needs to decrypt requests.
        mServer = new AccountServer(0, API_KEY);
        mEac = new EACContext(mServer.getUrl(), API_KEY);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /**
     * The server refuses login until the account is verified, so tests that log in call this
     * first.
     */
    private void signUpAndVerify(String password) throws Exception {
        assertEquals(200, mEac.signUp(DOMAIN, ACCOUNT, password, "Bob").getState());
        assertEquals(200, mEac.verify(DOMAIN, ACCOUNT, password,
                mServer.getVerifyCode(DOMAIN, ACCOUNT)).getState());
    }

    @Test
    public void signUp() throws Exception {
        SignUpResult result = mEac.signUp(DOMAIN, ACCOUNT, "pwd", "Bob");
        assertEquals(200, result.getState());
        assertEquals("Identity verification ok", result.getDescription());
    }

    @Test
    public void verifyGivesViewerAccount() throws Exception {
        mEac.signUp(DOMAIN, ACCOUNT, "pwd", "Bob");
        VerifyResult result = mEac.verify(DOMAIN, ACCOUNT, "pwd",
                mServer.getVerifyCode(DOMAIN, ACCOUNT));
        assertEquals(200, result.getState());
        assertFalse(result.getViewerAccount().isEmpty());
    }

    @Test
    public void loginGivesToken() throws Exception {
        signUpAndVerify("pwd");
        LoginResult result = mEac.login(DOMAIN, ACCOUNT, "pwd");
        assertEquals(200, result.getState());
        assertFalse(result.getLoginToken().isEmpty());
    }

    @Test
    public void forgot() throws Exception {
        signUpAndVerify("pwd");
        // Taken before forgot, which must replace it with a new code.
        String code = mServer.getVerifyCode(DOMAIN, ACCOUNT);
        ForgotResult result = mEac.forgot(DOMAIN, ACCOUNT);
        assertEquals(200, result.getState());
        assertEquals("Identify verification ok", result.getDescription());
        assertNotEquals(code, mServer.getVerifyCode(DOMAIN, ACCOUNT));
    }

    @Test
    public void modifyPwdWithMailedCode() throws Exception {
        signUpAndVerify("pwd");
        mEac.forgot(DOMAIN, ACCOUNT);
        ModifyResult result = mEac.modifyPwd(DOMAIN, ACCOUNT,
                mServer.getVerifyCode(DOMAIN, ACCOUNT), "new-pwd");
        assertEquals(200, result.getState());
        assertFalse(result.getLoginToken().isEmpty());
        assertEquals(200, mEac.login(DOMAIN, ACCOUNT, "new-pwd").getState());
    }

    @Test
    public void modifyProfileWithTokenLogsRequest() throws Exception {
        signUpAndVerify("pwd");
        // The server checks modifyProfile against the account's latest token, so the token comes
        // from this login.
        String token = mEac.login(DOMAIN, ACCOUNT, "pwd").getLoginToken();
        mEac.showDebugMessage(true);
        ModifyResult result = mEac.modifyProfile(DOMAIN, ACCOUNT, "pwd", "new-pwd", "Bob B.",
                token);
        assertEquals(200, result.getState());
        // A successful change hands out a new token.
        assertNotEquals(token, result.getLoginToken());
        assertEquals(200, mEac.login(DOMAIN, ACCOUNT, "new-pwd").getState());

        boolean logged = false;
        // Scans every log entry under the EACContext tag for a request line that contains the new
        // name.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("EACContext")) {
            logged |= item.msg.startsWith(">> request text = ") && item.msg.contains("Bob B.");
        }
        assertTrue(logged);
    }

    @Test
    public void malformedUrlOrWrongApiKeyThrows() throws Exception {
        try {
            // A malformed URL already fails in the constructor, but a wrong key fails only when a
            // request is sent, since the server answers 403 to a request it cannot decrypt.
            new EACContext("no url", API_KEY);
            fail("malformed url accepted");
        } catch (EACContext.EACException expected) {
        }

        try {
            new EACContext(mServer.getUrl(), "wrong-key").forgot(DOMAIN, ACCOUNT);
            fail("wrong api key accepted");
        } catch (EACContext.EACException expected) {
        }
    }

    @Test
    public void forgotUnknownAccountGives404() throws Exception {
        // The server answers 404 to every call except signup when the domain and account pair is
        // unknown.
        ForgotResult result = mEac.forgot(DOMAIN, "nobody@test.com");
        assertEquals(404, result.getState());
        assertEquals("No account in DB", result.getDescription());
    }

    @Test
    public void signUpCutsPasswordTo20() throws Exception {
        // This password has 26 letters: signUp accepts it, yet verify and login pass with only the
        // first 20, "abcdefghijklmnopqrst", even though the server compares whole strings.
        String password = "abcdefghijklmnopqrstuvwxyz";
        assertEquals(200, mEac.signUp(DOMAIN, ACCOUNT, password, "Bob").getState());
        String first20 = password.substring(0, 20);
        assertEquals(200, mEac.verify(DOMAIN, ACCOUNT, first20,
                mServer.getVerifyCode(DOMAIN, ACCOUNT)).getState());
        assertEquals(200, mEac.login(DOMAIN, ACCOUNT, first20).getState());
    }
}
