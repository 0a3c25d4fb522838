/*
 * A plain stand-in of the account server that EACContext talks to, for 002_eac's example and
 * tests: not the real service. It answers on a loopback port, keeps its accounts in memory and
 * "mails" a verify code by printing it.
 */
package com.norvevia.stubs.eac;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AccountServer {

    private static class Account {
        String password;
        String name;
        String verifyCode;
        String loginToken;
        String viewerAccount;
        boolean verified;
    }

    private final HttpServer mServer;
    private final String mApiKey;
    private final Map<String, Account> mAccounts = new HashMap<>();
    private final SecureRandom mRandom = new SecureRandom();

    /**
     * Starts the stand-in on the loopback address.
     *
     * @param port the port to listen on, 0 for a free one
     * @param apiKey the API key that requests must be encrypted with
     */
    public AccountServer(int port, String apiKey) throws IOException {
        mApiKey = apiKey;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /**
     * @return the server URL to hand to EACContext, ending in '/' so that the API names resolve
     *         below it
     */
    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/eac/";
    }

    /**
     * The stand-in of the mail: the last verify code sent to an account, or null.
     */
    public synchronized String getVerifyCode(String domain, String account) {
        Account a = mAccounts.get(domain + "\n" + account);
        return a == null ? null : a.verifyCode;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String api = path.substring(path.lastIndexOf('/') + 1);

            Map<String, String> form = new HashMap<>();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : body.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(pair.substring(0, eq),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
            String time = form.getOrDefault("time", "");

            JsonObject request;
            try {
                Cipher cipher = cipher(Cipher.DECRYPT_MODE, time);
                byte[] text = cipher.doFinal(Base64.getDecoder().decode(form.getOrDefault("code", "")));
                request = JsonParser.parseString(new String(text, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (GeneralSecurityException | RuntimeException e) {
                exchange.sendResponseHeaders(403, -1);
                return;
            }

            JsonObject answer = answer(api, request);
            if (answer == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }

            byte[] out;
            try {
                byte[] text = answer.toString().getBytes(StandardCharsets.UTF_8);
                out = Base64.getEncoder().encode(cipher(Cipher.ENCRYPT_MODE, time).doFinal(text));
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        } finally {
            exchange.close();
        }
    }

    /**
     * AES/ECB/PKCS5Padding under the 32 bytes of the lower-case hex MD5 of time + "|" + apiKey.
     */
    private Cipher cipher(int mode, String time) throws GeneralSecurityException {
        MessageDigest md = MessageDigest.getInstance("MD5");
        byte[] hash = md.digest((time + "|" + mApiKey).getBytes(StandardCharsets.UTF_8));
        byte[] key = HexFormat.of().formatHex(hash).getBytes(StandardCharsets.US_ASCII);
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(key, "AES"));
        return cipher;
    }

    /**
     * @return the answer to an API call, or null for an unknown API
     */
    private synchronized JsonObject answer(String api, JsonObject request) {
        String domain = field(request, "domain");
        String accountName = field(request, "account");
        String password = field(request, "pwd");
        Account account = mAccounts.get(domain + "\n" + accountName);
        JsonObject answer = new JsonObject();

        switch (api) {
            case "signup":
                if (accountName.isEmpty() || password.isEmpty()) {
                    answer.addProperty("state", 400);
                } else if (account != null) {
                    answer.addProperty("state", 403);
                } else {
                    account = new Account();
                    account.password = password;
                    account.name = field(request, "name");
                    account.viewerAccount = random(16);
                    mAccounts.put(domain + "\n" + accountName, account);
                    mail(accountName, account);
                    answer.addProperty("state", 200);
                }
                return answer;
            case "accountverify":
            case "login":
            case "forgotpwd":
            case "modifypwd":
            case "modifyprofile":
                break;
            default:
                return null;
        }

        if (account == null) {
            answer.addProperty("state", 404);
            return answer;
        }

        int state = 403;
        switch (api) {
            case "accountverify":
                if (account.password.equals(password)
                        && account.verifyCode.equals(field(request, "randcode"))) {
                    account.verified = true;
                    answer.addProperty("viewer_account", account.viewerAccount);
                    state = 200;
                }
                break;
            case "login":
                if (account.verified && account.password.equals(password)) {
                    answer.addProperty("login_token", newToken(account));
                    state = 200;
                }
                break;
            case "forgotpwd":
                mail(accountName, account);
                state = 200;
                break;
            case "modifypwd":
                if (account.verifyCode.equals(field(request, "randcode"))) {
                    account.password = password;
                    answer.addProperty("login_token", newToken(account));
                    state = 200;
                }
                break;
            default: // modifyprofile
                if (account.password.equals(field(request, "oldpwd"))
                        && field(request, "login_token").equals(account.loginToken)) {
                    account.password = password;
                    account.name = field(request, "name");
                    answer.addProperty("login_token", newToken(account));
                    state = 200;
                }
                break;
        }
        answer.addProperty("state", state);
        return answer;
    }

    private void mail(String accountName, Account account) {
        account.verifyCode = String.valueOf(100000 + mRandom.nextInt(900000));
        System.out.println("mail to " + accountName + ": verify code " + account.verifyCode);
    }

    private String newToken(Account account) {
        account.loginToken = random(16);
        return account.loginToken;
    }

    private String random(int bytes) {
        byte[] b = new byte[bytes];
        mRandom.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    private static String field(JsonObject request, String name) {
        return request.has(name) ? request.get(name).getAsString() : "";
    }
}
