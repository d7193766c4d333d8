package com.tormeren.qinqinmh;

import static com.tormeren.qinqinmh.AdTestSupport.server;
import static com.tormeren.qinqinmh.AdTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.fenrotia.adlib.admin.AdManager;
import com.fenrotia.adlib.model.AdInfoDataModel;
import com.fenrotia.adlib.network.NetworkLoader;
import com.fenrotia.adlib.network.http.callback.ResponseCallback;
import com.fenrotia.adlib.network.request.RequestCall;
import com.fenrotia.adlib.util.SharedPrefs;
import com.fenrotia.adlib.util.crypto.SignUtil;
import com.fenrotia.image.ImageLoader;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;

/** The rules the ad jobs rest on: NetworkLoader's outcomes, encrypted storage, signing, images. */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {

    @Test
    public void networkLoaderDeliversEachOutcomeThenOnAfter() throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/slow")) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            String body = path.equals("/object") ? "{\"ok\":1}" : path.equals("/array") ? "[{\"ok\":2}]" : "gone";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        http.start();
        String base = "http://127.0.0.1:" + http.getAddress().getPort();
        try {
            assertEquals("[response:AdInfoDataModel ok=1, after]", fetch(base + "/object"));
            assertEquals("[response:List ok=2, after]", fetch(base + "/array"));
            assertEquals("[error:null, response:null, after]", fetch(base + "/text"));
            assertEquals("[error:gone, after]", fetch(base + "/missing"));
            // okhttp reports a call cancelled before its answer as a failure.
            assertEquals("[error:null, after]", fetch(base + "/slow"));
        } finally {
            http.stop(0);
        }
    }

    private static String fetch(String url) throws Exception {
        final List<String> events = new ArrayList<>();
        RequestCall call = NetworkLoader.newRequestBuilder().url(url).addParam("a", "b")
                .responseType(AdInfoDataModel.class).build();
        call.execute(new ResponseCallback() {
            @Override
            public void onError(String body, Call call, Exception e, int id, boolean isCacheData) {
                events.add("error:" + body);
            }

            @Override
            public void onResponse(String body, int id, boolean isCacheData, Object parsed) {
                String what = parsed instanceof AdInfoDataModel ? "AdInfoDataModel ok=" + ((AdInfoDataModel) parsed).ok
                        : parsed instanceof List ? "List ok=" + ((AdInfoDataModel) ((List<?>) parsed).get(0)).ok : null;
                events.add("response:" + what);
            }

            @Override
            public void onAfter(int id, boolean isCacheData) {
                events.add("after");
            }
        });
        if (url.endsWith("/slow")) {
            call.getCall().cancel();
        }
        waitFor(url, () -> events.contains("after"));
        return events.toString();
    }

    @Test
    public void encryptedValuesReadBackAndAreNotStoredPlain() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPrefs.putEncryptedString(context, "key", "queue 1,2");
        assertEquals("queue 1,2", SharedPrefs.getEncryptedString(context, "key", ""));
        String stored = context.getSharedPreferences("config", Context.MODE_PRIVATE).getString("key", null);
        assertFalse(stored.contains("queue"));
        assertEquals("none", SharedPrefs.getEncryptedString(context, "missing", "none"));
    }

    @Test
    public void signDependsOnEveryParamAndTheSecret() {
        Map<String, String> params = new TreeMap<>();
        params.put("appid", "YOUR_APP_ID");
        params.put("adsid", "21");
        AdManager.getInstance().init(RuntimeEnvironment.getApplication(), "YOUR_APP_ID", "YOUR_APP_SECRET", true);
        String sign = SignUtil.sign(params);
        assertEquals(sign, SignUtil.sign(new TreeMap<>(params)));
        params.put("adsid", "22");
        String otherValue = SignUtil.sign(params);
        assertNotEquals(sign, otherValue);
        AdManager.getInstance().init(RuntimeEnvironment.getApplication(), "YOUR_APP_ID", "other", true);
        assertNotEquals(otherValue, SignUtil.sign(params));
    }

    @Test
    public void imagesLoadFromHttpAndAppResourcesAndAFailureLeavesTheViewEmpty() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        final ImageView web = new ImageView(context);
        final ImageView resource = new ImageView(context);
        final ImageView broken = new ImageView(context);
        ImageLoader.with(context).load(server().codeUrl().replace("code.php", "img/rules.png")).into(web);
        ImageLoader.with(context).load("android.resource://com.tormeren.qinqinmh/mipmap/ic_tmclose").into(resource);
        ImageLoader.with(context).load(server().codeUrl().replace("code.php", "nothing.png")).into(broken);
        waitFor("both images", () -> web.getDrawable() instanceof BitmapDrawable
                && resource.getDrawable() instanceof BitmapDrawable);
        waitFor("the failed load", () -> AdTestSupport.received("/nothing.png", null).size() == 1);
        Thread.sleep(200);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(broken.getDrawable());
        assertTrue(((BitmapDrawable) web.getDrawable()).getBitmap().getWidth() > 0);
    }
}
