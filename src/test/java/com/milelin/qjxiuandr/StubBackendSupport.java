package com.milelin.qjxiuandr;

import android.content.Context;

import com.google.gson.JsonParser;
import com.milelin.comm.BaseNetInterface;
import com.milelin.comm.utils.JsonUtil;
import com.milelin.qjxiuandr.beans.AppData;
import com.milelin.qjxiuandr.beans.UserBean;
import com.milelin.stub.StubServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.http.Header;

/**
 * Backend helpers: a user signed up at the stub backend, a paid (VIP) answer served by the
 * test itself, and a handler that keeps an answer for the test to read.
 */
public class StubBackendSupport {

    /** Posts the stub login page's form (e.g. "nick=ann") and answers the user JSON it hands to the app. */
    public static String signUp(String form) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(StubServer.baseUrl()
                + "/api/littleb/user-api.php?act=login").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            return JsonParser.parseString(body).getAsJsonObject().get("data").toString();
        }
    }

    /** Signs up and keeps the user as the app's logged-in user. */
    public static UserBean login(Context ctx, String nick) throws IOException {
        UserBean user = JsonUtil.getBeanFromJson(signUp("nick=" + nick), UserBean.class);
        AppData.getAppdata(ctx).setUserBean(user);
        return user;
    }

    /** The billing stand-in never answers VIP: for paid paths the test answers it here. */
    public static void serveVip() {
        StubServer.setHandler("userVipInfo", ex -> StubServer.send(ex, 200, "application/json",
                "{\"code\":0,\"msg\":\"\",\"data\":{\"isVip\":true}}".getBytes(StandardCharsets.UTF_8)));
    }

    /** Keeps the answer (success or failure) that reaches the app's handler. */
    public static class Answer extends BaseNetInterface.AsyncStringHandler {
        public volatile Integer status;
        public String body;

        @Override
        public void onSuccess(int statusCode, Header[] headers, String response) {
            body = response;
            status = statusCode;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String response, Throwable t) {
            body = response;
            status = statusCode;
        }

        /** Idles the main looper until the answer arrives; answers its body. */
        public String await() {
            TestSupport.idleUntil(() -> status != null, 10000);
            return body;
        }
    }
}
