package com.cx.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cx.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashAdManagerTest {
    private final SplashAdManager manager = SplashAdManager.getInstance();

    @Test
    public void preloadKeepsUsableAdsSortedAndRenumbered() throws Exception {
        TestHost.start();
        TestHost.splashAnswer = "{\"success\":true,\"err_code\":0,\"list\":["
                + "{\"pkg\":\"a\",\"index\":9,\"imageUrl\":\"http://x/a.png\"},"
                + "{\"pkg\":\"b\",\"index\":1},"
                + "{\"pkg\":\"c\",\"index\":5,\"adType\":1,\"zkAppId\":\"i\",\"zkAdId\":\"j\"},"
                + "{\"pkg\":\"d\",\"index\":2,\"adType\":1,\"zkAppId\":\"i\"}]}";
        TestHost.ads();
        manager.preloadSplashData();
        assertTrue(TestHost.waitFor(() -> manager.getAdModels().size() == 2
                && "c".equals(manager.getAdModels().get(0).pkg), 5000));
        TestHost.splashAnswer = "";
        assertEquals(1, manager.getAdModels().get(0).index);
        assertEquals("a", manager.getAdModels().get(1).pkg);
        assertEquals(2, manager.getAdModels().get(1).index);
        String request = TestHost.requests.stream().filter(r -> r.startsWith("/ad/splash ")).findFirst().get();
        assertTrue(request, request.contains("coop_chan=1001")
                && request.contains("dest_grp_code=1") && request.contains("pkg=com.cx.zylib"));
    }

    @Test
    public void rejectedAnswersKeepTheList() {
        TestHost.ads("{\"pkg\":\"a\",\"imageUrl\":\"http://x/a.png\"}");
        String[] rejected = {null, "", "{\"success\":true,\"err_code\":1,\"list\":[]}",
                "{\"success\":true,\"list\":[]}", "{\"success\":false,\"err_code\":0,\"list\":[]}",
                "{\"success\":true,\"err_code\":0}", "not json"};
        for (String answer : rejected) {
            manager.onResult(answer);
            assertEquals(answer, 1, manager.getAdModels().size());
        }
    }
}
