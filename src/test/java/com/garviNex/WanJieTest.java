/*
 * Robolectric tests that drive the WanJie activation screen through its static view fields (kami,
 * lianxi, jihuo, goumai, tx) and its static purchase address Urls. The tests that send a code
 * start LicenceServer on port 80 before the request goes out, then wait for the toast that reports
 * the answer. State shared across tests lives in WanJie.Urls, which is restored to empty
 * afterwards, and in the "pass" entry of the "ispass" preferences.
 */
package com.garviNex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import licence.LicenceServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WanJieTest {

    /**
     * The answer to a request arrives off the main thread, so this polls up to 100 times at 50 ms
     * (about five seconds) for a toast. It then idles the main looper so work posted there runs
     * before the latest toast text is read.
     */
    private static String awaitToast() throws InterruptedException {
        for (int i = 0; i < 100 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * This is the same private preferences file whose "pass" entry holds a code kept from an
     * earlier run.
     */
    private static SharedPreferences keptCodes() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ispass", Context.MODE_PRIVATE);
    }

    @Test
    public void opensWithLabelsAndNoBuyButtonWithoutAddress() {
        // Urls is left empty here, so no purchase address exists and the buy button must be
        // hidden.
        Robolectric.buildActivity(WanJie.class).setup();
        assertEquals("卡密:", WanJie.kami.getText().toString());
        assertEquals("欢迎使用", WanJie.lianxi.getText().toString());
        assertEquals("激活", WanJie.jihuo.getText().toString());
        assertEquals("购买", WanJie.goumai.getText().toString());
        assertEquals(View.GONE, WanJie.goumai.getVisibility());
    }

    @Test
    public void buyButtonOpensPurchaseAddress() {
        // Urls is static and is read while the activity is created, so it must be set before
        // setup; finally puts it back to empty so later tests still see no address.
        WanJie.Urls = "http://shop.example/buy";
        try {
            WanJie activity = Robolectric.buildActivity(WanJie.class).setup().get();
            assertEquals(View.VISIBLE, WanJie.goumai.getVisibility());
            WanJie.goumai.performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("http://shop.example/buy", intent.getDataString());
        } finally {
            WanJie.Urls = "";
        }
    }

    @Test
    public void emptyCodeIsNotSent() {
        Robolectric.buildActivity(WanJie.class).setup();
        // A code made only of spaces is refused on the click itself, without a request, so the
        // toast can be read at once without awaitToast.
        WanJie.tx.setText("   ");
        WanJie.jihuo.performClick();
        assertEquals("输入的激活码长度不合法！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedCodeShowsServerAnswerAndIsNotKept() throws Exception {
        // The server must be listening before the click, because the request is sent as soon as
        // the code is submitted.
        LicenceServer server = new LicenceServer(80);
        try {
            WanJie activity = Robolectric.buildActivity(WanJie.class).setup().get();
            WanJie.tx.setText(" typed42 ");
            WanJie.jihuo.performClick();
            String toast = awaitToast();
            assertTrue(toast, toast.contains("Error") && toast.contains("typed42"));
            // On a refused code the screen stays open and nothing is stored under "pass".
            assertFalse(activity.isFinishing());
            assertEquals(null, keptCodes().getString("pass", null));
        } finally {
            server.stop();
        }
    }

    @Test
    public void unreachableServerShowsFailure() throws Exception {
        // No server is started here, so the connection fails and the failure toast is expected.
        Robolectric.buildActivity(WanJie.class).setup();
        WanJie.tx.setText("typed42");
        WanJie.jihuo.performClick();
        assertEquals("验证失败或网络连接失败！", awaitToast());
    }

    @Test
    public void keptCodeIsCheckedAtStart() throws Exception {
        // The write uses commit, which is synchronous, so the entry is in place when onCreate
        // runs; the kept code is then shown in tx and sent without any click.
        keptCodes().edit().putString("pass", "kept7").commit();
        LicenceServer server = new LicenceServer(80);
        try {
            Robolectric.buildActivity(WanJie.class).setup();
            String toast = awaitToast();
            assertTrue(toast, toast.contains("Error") && toast.contains("kept7"));
            assertEquals("kept7", WanJie.tx.getText().toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void deviceNumberIsUpperCaseZeroPaddedMd5() {
        // Every byte is written as two hex digits; in this digest, byte 0x01 must appear as "01"
        // (the "0150" in it), and the letters come out upper case.
        assertEquals("900150983CD24FB0D6963F7D28E17F72", WanJie.getMD5("abc"));
    }
}
