package com.cx.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.cx.zylib.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PluginHZWebAdActivityTest {

    @Test
    public void loadsPageWithJavaScriptAndWalksHistory() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PluginHZWebAdActivity.class)
                .putExtra("webUrl", "http://localhost/a.html");
        PluginHZWebAdActivity activity = Robolectric.buildActivity(PluginHZWebAdActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.web_view);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertNotNull(shadowOf(web).getWebViewClient());
        assertEquals("http://localhost/a.html", shadowOf(web).getLastLoadedUrl());

        // Robolectric's WebView keeps history only as pushed; the two pages as a browser records them
        shadowOf(web).pushEntryToHistory("http://localhost/a.html");
        web.loadUrl("http://localhost/b.html");
        shadowOf(web).pushEntryToHistory("http://localhost/b.html");
        activity.findViewById(R.id.back_tv).performClick();
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.back_tv).performClick();
        assertTrue(activity.isFinishing());
    }
}
