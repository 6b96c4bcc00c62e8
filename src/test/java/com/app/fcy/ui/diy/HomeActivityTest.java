/*
 * Robolectric tests that drive HomeActivity through the shadow of its WebView and the bridge
 * object the page reaches as "Native". Each test gets a new instance, so the field initializers
 * build, create, start and resume a fresh activity every time. Tests call bridge methods and
 * WebView or WebChrome client callbacks directly, then read the shadows to see what the activity
 * did: loaded URLs, started intents, toasts, dialogs and the requested orientation. The
 * file-chooser tests share a small recorder of callback answers.
 */
package com.app.fcy.ui.diy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.app.sp.R;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * Base address of the page; the start page is expected at this plus "/index.html".
     */
    private static final String SHOP = "http://203.0.113.10:8081/project/pfb/sdb";

    private final ActivityController<HomeActivity> controller =
            Robolectric.buildActivity(HomeActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
    private final HomeActivity activity = controller.get();
    private final ShadowWebView web = shadowOf(activity.webview);
    /**
     * The cast requires the object registered under "Native" to be a HomeActivity.JsInterface.
     */
    private final HomeActivity.JsInterface js = (HomeActivity.JsInterface) web.getJavascriptInterface("Native");

    // ---- 启动 ----

    @Test
    public void startLoadsTheShopWithTheBridge() {
        assertEquals(SHOP + "/index.html", web.getLastLoadedUrl());
        assertNotNull(js);
        assertEquals(View.GONE, activity.findViewById(R.id.btn_abc).getVisibility());
        // The database path lies in the files-dir "cache" folder, which the closing test expects
        // to be removed.
        assertEquals(activity.getFilesDir() + "/cache", activity.webview.getSettings().getDatabasePath());

        // A URL extra beginning with "//" is expected to be loaded with "http:" added in front.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("URL", "//127.0.0.1:8081/project/pfb/sdb/index.html");
        HomeActivity other = Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
        assertEquals("http://127.0.0.1:8081/project/pfb/sdb/index.html", shadowOf(other.webview).getLastLoadedUrl());
    }

    // ---- 返回键 ----

    private void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void backKeyFollowsThePageRules() {
        web.setCanGoBack(true);
        js.addBackFunc("closeA");
        js.addBackFunc("closeB");
        // Empty and null names are added and never removed. After closeB and closeA are gone, the
        // next press reaches the level handling, so neither is ever called.
        js.addBackFunc("");
        js.addBackFunc(null);
        // 其他键（如音量键）交给系统处理
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));

        // With keys disabled, a press loads nothing and the start page stays the last URL.
        js.setKeyEnable(false);
        back();
        assertEquals(SHOP + "/index.html", web.getLastLoadedUrl());
        js.setKeyEnable(true);

        // Functions are called newest first: closeB, then closeA once closeB is removed.
        back();
        assertEquals("javascript:closeB()", web.getLastLoadedUrl());
        js.removeBackFunc("closeB");
        back();
        assertEquals("javascript:closeA()", web.getLastLoadedUrl());
        js.removeBackFunc("closeA");

        // A level of 1 sends back presses to the page's onKeyBack; adding -1 returns the level to
        // zero.
        js.addLevel(1);
        back();
        assertEquals("javascript:onKeyBack()", web.getLastLoadedUrl());
        js.addLevel(-1);

        // With a history entry on this route, one press calls goBack once.
        web.pushEntryToHistory(SHOP + "/#/goods/7");
        back();
        assertEquals(1, web.getGoBackInvocations());

        // On this route a press does not go back; the count stays at 1. The first press shows a
        // toast asking for another press.
        web.pushEntryToHistory(SHOP + "/#/me");
        back();
        assertEquals("再点击退出", ShadowToast.getTextOfLatestToast());
        // Waiting 2 seconds lets the window lapse, so the next press shows a second toast instead
        // of finishing. A press right after that one finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        back();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());
        back();
        assertTrue(activity.isFinishing());
        assertEquals(1, web.getGoBackInvocations());
    }

    // ---- Native 其余方法 ----

    @Test
    public void shareOpensTheChooser() {
        js.share("好物");
        // The bridge starts a chooser wrapping a plain-text send intent that carries the shared
        // text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("示例应用", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("分享", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("好物", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void androidBackClosesTheScreen() {
        // The hidden button still reacts to clicks and routes through the page back into the
        // bridge; calling AndroidBack directly finishes the activity.
        activity.findViewById(R.id.btn_abc).performClick();
        assertEquals("javascript:Native.AndroidBack()", web.getLastLoadedUrl());
        js.AndroidBack();
        assertTrue(activity.isFinishing());
    }

    // ---- 页面加载状态 ----

    @Test
    public void pageLoadStates() {
        // Returning true means the client loads the URL in this same WebView itself.
        assertTrue(web.getWebViewClient().shouldOverrideUrlLoading(activity.webview, SHOP + "/#/cart"));
        assertEquals(SHOP + "/#/cart", web.getLastLoadedUrl());

        // Traced values: progress 50 shows the dialog, 80 hides it, and a later 10 leaves it
        // hidden.
        web.getWebChromeClient().onProgressChanged(activity.webview, 50);
        assertTrue(activity.pb.isShowing());
        web.getWebChromeClient().onProgressChanged(activity.webview, 80);
        assertFalse(activity.pb.isShowing());
        web.getWebChromeClient().onProgressChanged(activity.webview, 10);
        assertFalse(activity.pb.isShowing());

        // A load error hides the WebView. Tapping the retry layout reloads once and shows it
        // again.
        web.getWebViewClient().onReceivedError(activity.webview, -2, "net", SHOP + "/#/cart");
        assertEquals(View.GONE, activity.webview.getVisibility());
        activity.findViewById(R.id.layout_loadmore).performClick();
        assertEquals(1, web.getReloadInvocations());
        assertEquals(View.VISIBLE, activity.webview.getVisibility());
    }

    // ---- 横竖屏菜单 ----

    @Test
    public void menuSwitchesOrientation() {
        // An internal MenuBuilder is used so the activity's menu can be built and tapped without a
        // window.
        MenuBuilder menu = new MenuBuilder(activity);
        assertTrue(activity.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu));
        MenuItem item = menu.getItem(0);
        assertEquals("横屏", item.getTitle().toString());

        // In portrait, a tap requests reverse landscape and renames the item "竖屏".
        menu.performItemAction(item, 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, activity.getRequestedOrientation());
        assertEquals("竖屏", item.getTitle().toString());

        // Switching the configuration to landscape makes the next tap request portrait and rename
        // the item back.
        RuntimeEnvironment.setQualifiers("+land");
        menu.performItemAction(item, 0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertEquals("横屏", item.getTitle().toString());
    }

    // ---- 关闭时清缓存 ----

    @Test
    public void closingDeletesTheWebCache() throws Exception {
        // A nested folder holding a file checks that the whole cache tree is deleted, not just
        // empty folders.
        File cache = new File(activity.getFilesDir(), "cache/sub");
        assertTrue(cache.mkdirs());
        assertTrue(new File(cache, "page.db").createNewFile());
        controller.pause().stop().destroy();
        assertTrue(web.wasDestroyCalled());
        assertFalse(new File(activity.getFilesDir(), "cache").exists());
    }

    // ---- 图片上传 ----

    private Uri[] answer;
    /**
     * Counts callback calls, so a null answer can be told apart from no answer at all.
     */
    private int answers;

    /** 页面的文件选择框弹出底部菜单；返回菜单的各项 */
    private ViewGroup chooseFile() {
        // The callback records each answer; the WebView-param argument is null.
        web.getWebChromeClient().onShowFileChooser(activity.webview, uris -> {
            answers++;
            answer = uris;
        }, null);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        // The first child of the content view is the sheet's row list.
        return (ViewGroup) ((ViewGroup) sheet.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void tap(ViewGroup list, String text) {
        for (int i = 0; i < list.getChildCount(); i++)
            if (((TextView) list.getChildAt(i)).getText().equals(text)) list.getChildAt(i).performClick();
        // Runs work posted to the main looper, so effects of the click are visible before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void galleryPickReachesThePage() {
        ViewGroup list = chooseFile();
        String shown = "";
        for (int i = 0; i < list.getChildCount(); i++) shown += ((TextView) list.getChildAt(i)).getText() + " ";
        // The trailing space comes from the loop. The order shows the two added items first and
        // cancel last.
        assertEquals("图库 相机 取消 ", shown);

        tap(list, "图库");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        // Gallery picks use request code 1, and the camera uses 2.
        assertEquals(1, pick.requestCode);
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // The picked Uri from the result data reaches the page as a one-element array.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(1, answers);
        assertEquals(picked, answer[0]);
    }

    @Test
    public void cameraFileAndNullAnswers() {
        tap(chooseFile(), "相机");
        ShadowActivity.IntentForResult shot = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        assertEquals(2, shot.requestCode);
        Uri output = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo goes to a .jpg file in the external cache folder. A successful result with
        // null data still answers with that file's Uri.
        assertEquals(activity.getExternalCacheDir(), new File(output.getPath()).getParentFile());
        assertTrue(output.getPath().endsWith(".jpg"));
        shadowOf(activity).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertEquals(output, answer[0]);

        tap(chooseFile(), "图库");
        // A cancelled pick answers with null, which still counts as an answer.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, answers);
        assertNull(answer);

        // The cancel row answers null and starts no activity.
        tap(chooseFile(), "取消");
        assertEquals(3, answers);
        assertNull(answer);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        chooseFile();
        // Backing out of the sheet cancels it, and that also answers the page, making the fourth
        // answer.
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, answers);
    }
}
