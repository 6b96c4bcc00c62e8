/*
 * Hosts a web app in a WebView and links it to Android through a JavaScript object named Native.
 * onCreate binds the view and sets the cache path. It then configures settings and clients through
 * initData and loads either the URL extra or a fixed start page. The page controls the Back key by
 * registering back functions, popup levels and a key-enable flag through the bridge, and onKeyDown
 * checks these before history navigation and a double-press exit. A page file input opens a
 * gallery/camera sheet, and the chosen image returns through onActivityResult to the stored
 * WebView callback.
 */
package com.app.fcy.ui.diy;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.app.fcy.base.BActivity;
import com.app.fcy.view.widget.ActionSheet;
import com.app.sp.R;
import com.orhanobut.logger.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends BActivity {

    /**
     * ButterKnife.bind fills this in onCreate. It is package-visible because the binder assigns it
     * directly.
     */
    @Bind(R.id.webview)
    WebView webview;

    /**
     * Number of open page popups. While it is above zero, Back calls the page's onKeyBack instead
     * of navigating.
     */
    private int popupLevel = 0;

    /**
     * Stack of page function names registered through the bridge. Back calls only the last one
     * added. The list is changed and read on the UI thread.
     */
    private ArrayList<String> backList = new ArrayList<>();

    /**
     * Stays true until the first page reaches 80% progress. Only that first load shows the loading
     * dialog.
     */
    boolean isFirstLoad = true;

    ProgressDialog pb;
    ProgressDialog state_pb;


    private static BluetoothDevice mDevice;
    public static boolean isConnected = false;
    private String one_print_str;
    private String printStr;
    private byte printSize = 1;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);
        ButterKnife.bind(this);
        // Must be set before initData, because enableCaching gives this path to the WebView and
        // clearWebViewCache deletes it on destroy.
        cacheDirPath = getFilesDir().getAbsolutePath() + "/cache";
        initData();

        pb = new ProgressDialog(this);
        state_pb = new ProgressDialog(this);
        pb.setMessage("加载中...");
        state_pb.setMessage("打印中...");
        pb.setCanceledOnTouchOutside(false);
        state_pb.setCanceledOnTouchOutside(false);

        pb.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        pb.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        webview.getSettings().setPluginState(WebSettings.PluginState.ON);
        webview.getSettings().setLoadWithOverviewMode(true);
        webview.getSettings().setUseWideViewPort(true);

        // The extra has no scheme, so an extra that begins with two slashes becomes an http URL. A
        // missing or empty extra loads the fixed start page.
        String URL = getIntent().getStringExtra("URL");
        if(!TextUtils.isEmpty(URL)){
            webview.loadUrl("http:" +URL);
        }else{
            webview.loadUrl("http://203.0.113.10:8081/project/pfb/sdb/index.html");
        }

        //将Java对象映射到JavaScript,在JavaScript中便可用了
        webview.addJavascriptInterface(new JsInterface(), "Native");

        // Retry control. onReceivedError hides the WebView, so reloading must also make it visible
        // again.
        findViewById(R.id.layout_loadmore).setOnClickListener(v -> {
            webview.reload();
            webview.setVisibility(View.VISIBLE);
        });

        webview.getSettings().setPluginState(WebSettings.PluginState.ON);

        // Goes through page script to the bridge's AndroidBack, which finishes the activity. The
        // button is hidden straight away.
        findViewById(R.id.btn_abc).setOnClickListener(view -> webview.loadUrl("javascript:Native.AndroidBack()"));
        findViewById(R.id.btn_abc).setVisibility(View.GONE);
    }

    //临时存站拍摄的图片名称
    String tmpPicName;
    //选择照片的最大数量，默认为1
    int selectImgMax = 1;

    /**
     * Runs from onCreate after binding and after cacheDirPath is set, so every setting and client
     * is in place before any URL loads.
     */
    protected void initData() {
        cache();
        enableJavascript();
        enableCaching();
        enableCustomClients();
        enableAdjust();
        zoomedOut();
        webview.addJavascriptInterface(new JsInterface(), "Native");
    }

    private void cache() {
        webview.getSettings().setDomStorageEnabled(true);
        webview.getSettings().setDatabaseEnabled(true);
    }

    private void enableCustomClients() {
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Keeps every navigation inside this WebView and returns true so no other app
                // takes the link.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Hides the page after a load error. The layout_loadmore click reloads it and
                // shows it again.
                view.setVisibility(View.GONE);
            }
        });
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // The WebView reports 0 to 100, while the activity progress scale runs 0 to 10000,
                // so 50 becomes 5000.
                setProgress(progress * 100);
                if (isFirstLoad) {
                    // When the first load reaches 80, the dialog is hidden and isFirstLoad is
                    // cleared, so later navigations never show it.
                    if (progress >= 80) {
                        pb.hide();
                        isFirstLoad = false;
                    } else {
                        pb.show();
                    }
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
                // Kept until an answer arrives. Cancel, a failed result and a chosen image each
                // answer it once and clear it.
                mValueCallback = valueCallback;
                // Clamps the value to at least 1, so 0 or a negative number becomes 1.
                selectImgMax = selectImgMax > 1 ? selectImgMax : 1;
                String[] items = new String[]{"图库", "拍照"};
                ActionSheet sheet = new ActionSheet(HomeActivity.this)
                        .addMenuItem(items[0])
                        .addMenuItem("相机")
                        .addClickListener((dialog, i) -> {
                            // Index 0 picks from the gallery and 1 takes a photo. -1 is treated as
                            // dismissal and answers the page with null.
                            if (i == 0) {
                                //请求图库
                                Intent intent = new Intent(Intent.ACTION_PICK, null);
                                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                startActivityForResult(intent, FLAG_CHOSEPIC);
                            } else if (i == 1) {
                                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                // Timestamped file in the external cache dir. When the camera
                                // returns, uploadImgFromSysPhotos rebuilds the same path from
                                // tmpPicName to get the photo.
                                tmpPicName = System.currentTimeMillis() + ".jpg";
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getExternalCacheDir(), tmpPicName)));
                                startActivityForResult(intent, FLAG_TAKE_PHOTE);
                            } else if (i == -1) {
                                mValueCallback.onReceiveValue(null);
                                mValueCallback = null;
                            }
                        });
                // Cancelling the sheet also answers null so the page's pending file request ends.
                sheet.setOnCancelListener(dialog -> {
                    mValueCallback.onReceiveValue(null);
                    mValueCallback = null;
                });
                sheet.show();

                return true;
            }
        });
    }

    boolean isExit;
    /**
     * Message 0 clears isExit. It is posted 2000 ms after the first Back press to close the
     * double-press window.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0x00) {
                isExit = false;
            }
        }

    };
    /**
     * Set from the page through setKeyEnable. When false, Back is consumed and nothing happens.
     */
    boolean isKeyEnable = true;//拦截返回键处理

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean super_ret = true;
        // Back is resolved in this order: the last registered back function, then open popups,
        // then history on pages outside the nav list, then the double-press exit.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isKeyEnable) {
                if (backList.size() > 0) {
                    // Example: with backList ["a", "b"] this loads javascript:b(). The entry stays
                    // until the page removes it through removeBackFunc.
                    String backFunc = backList.get(backList.size()-1);
                    String jsStr = String.format("javascript:%s()", backFunc);
                    webview.loadUrl(jsStr);
                } else if(popupLevel > 0) {
                    webview.loadUrl("javascript:onKeyBack()");
                } else if(!isNavPage(webview.getUrl())){
                    webview.goBack();
                } else if (isExit == false) {
                    Toast.makeText(HomeActivity.this, "再点击退出", Toast.LENGTH_SHORT).show();
                    isExit = true;
                    mHandler.sendEmptyMessageDelayed(0x00, 2000);
                } else {
                    super_ret = super.onKeyDown(keyCode, event);
                }
            }
        } else {
            super_ret = super.onKeyDown(keyCode, event);
        }

        // Stays true for every Back press handled above, including when isKeyEnable is false, so
        // the system does not act on it.
        return super_ret;
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void enableJavascript() {
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webview.getSettings().setBuiltInZoomControls(true);
    }

    /*
 * Enabled caching
 * 启动缓存
 */
    private static String cacheDirPath;

    /**
     * Database and app cache files both go under cacheDirPath, which clearWebViewCache deletes on
     * destroy. LOAD_DEFAULT lets cached responses be used under normal HTTP rules.
     */
    private void enableCaching() {
        webview.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        webview.getSettings().setDatabasePath(cacheDirPath);
        webview.getSettings().setAppCachePath(cacheDirPath);
        webview.getSettings().setAppCacheEnabled(true);
        webview.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
    }

    /*
 * Enabled fit width for webview
 * 自适应屏幕
 */
    private void enableAdjust() {
        webview.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
    }

    /*
     * Enabled zoomed out for webview
     * 缩小界面
     */
    private void zoomedOut() {
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setSupportZoom(true);
    }

    @Override
    protected void onDestroy() {
        // The dialog is dismissed while the window still exists. The WebView is destroyed before
        // its cache files are deleted.
        pb.dismiss();
        super.onDestroy();
        if (webview != null)
            webview.destroy();
        clearWebViewCache();
    }

    //清除无用的缓存
    public void clearWebViewCache() {
        // Database deletion errors are logged and ignored, so the cache directory is still
        // removed.
        try {
            this.deleteDatabase("webview.db");
            this.deleteDatabase("webviewCache.db");
        } catch (Exception e) {
            e.printStackTrace();
        }
        File appCacheDir = new File(cacheDirPath);
        Log.e("HomeWeb", "appCacheDir path=" + appCacheDir.getAbsolutePath());
        if (appCacheDir.exists()) {
            deleteFile(appCacheDir);
        }
    }
    //主要作用 删除缓存用的
    public void deleteFile(File file) {
        Log.i("HomeWeb", "delete file path=" + file.getAbsolutePath());

        // Recursive. A directory's children are deleted first because File.delete fails on a
        // non-empty directory, and the final delete then removes the directory itself.
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else if (file.isDirectory()) {
                File files[] = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteFile(files[i]);
                }
            }
            file.delete();
        } else {
            Log.e("HomeWeb", "delete file no exists " + file.getAbsolutePath());
        }
    }


    /**
     * Exact string match against the app root and its five hash routes. An added query, a trailing
     * slash or a null url does not match and counts as a non-nav page.
     */
    boolean isNavPage(String url) {
        boolean result = false;
        String url0 = "http://203.0.113.10:8081/project/pfb/sdb";
        List<String> urlList = new ArrayList<>();
        urlList.add(url0);
        urlList.add(String.format("%s/#/home", url0));
        urlList.add(String.format("%s/#/goods", url0));
        urlList.add(String.format("%s/#/cart", url0));
        urlList.add(String.format("%s/#/order", url0));
        urlList.add(String.format("%s/#/me", url0));
        for(String item : urlList){
            if(item.equals(url)){
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_web, menu);
        return true;
    }

    /**
     * Toggles between portrait and reverse landscape based on the current orientation. It retitles
     * item to name the other mode, and item may be null.
     */
    public void switchScreenConfiguration(MenuItem item) {
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
            if (null != item)
                item.setTitle(getString(R.string.menu_web_vertical));
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (null != item)
                item.setTitle(getString(R.string.menu_web_horizontal));
        }
    }

    /**
     * Exposed to page scripts as Native. Its methods run on a WebView background thread, not the
     * UI thread.
     */
    class JsInterface {

        @JavascriptInterface
        public void share(String name) {
            // Passes no image path, so shareMsg sends the name as plain text.
            shareMsg("示例应用", "分享", name, null);
        }

        @JavascriptInterface
        public void AndroidBack() {
            // Called from page scripts or btn_abc. It closes the activity directly.
            finish();
        }

        /**
         * 设置键盘返回功能拦截
         */
        @JavascriptInterface
        public void setKeyEnable(boolean enable) {
            isKeyEnable = enable;
        }

        /**
         * 设置返回弹层级数
         */
        @JavascriptInterface
        public void addLevel(int level) {
            // Adds a signed amount. For example, addLevel(1) then addLevel(-1) returns the count
            // to 0, and Back calls onKeyBack only while it is above 0.
            popupLevel += level;
        }

        /**
         * 添加配置方法关键字
         */
        @JavascriptInterface
        public void addBackFunc(String backFunc) {
            // Null or empty names are ignored, and duplicates are allowed. The add is posted to
            // the UI thread, where onKeyDown reads the list.
            if(backFunc != null && !backFunc.isEmpty())
                runOnUiThread(() -> backList.add(backFunc));
        }

        /**
         * 删除配置方法关键字
         */
        @JavascriptInterface
        public void removeBackFunc(String backFunc) {
            // Removes every entry equal to backFunc, duplicates included, on the UI thread. Null
            // or empty names are ignored.
            if(backFunc != null && !backFunc.isEmpty()) runOnUiThread(() -> {
                int count = backList.size();
                // 从后向前遍历，删除元素不影响尚未访问的下标
                for (int i = count - 1; i >= 0; i--) {
                    String str = backList.get(i);
                    if (str.equals(backFunc)) {
                        backList.remove(i);
                    }
                }
            });
        }

        @JavascriptInterface
        public void  printf2(String print_count){
         }

        @JavascriptInterface
        public void printf(String print_count){
         }


        @JavascriptInterface
        public void andPrintCount(String print_count){
         }


        @JavascriptInterface
        public void JumpPrint(String name)
        {

         }

        @JavascriptInterface
        public void printf3(String  name,String print_count,int print_staue)
        {

         }

    }

    //----------------------------------------------ACTIVITY TOOLS----------------------------------------------//

    ValueCallback<Uri[]> mValueCallback;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.e("requestCode" + requestCode);

        // A cancelled or failed gallery or camera result answers the page with null. Successful
        // results go to uploadImgFromSysPhotos, and other request codes are ignored.
        if ((requestCode == FLAG_CHOSEPIC) && (resultCode != RESULT_OK)) {
            if (mValueCallback != null) mValueCallback.onReceiveValue(null);
            mValueCallback = null;
        } else if ((requestCode == FLAG_TAKE_PHOTE) && (resultCode != RESULT_OK)) {
            if (mValueCallback != null) mValueCallback.onReceiveValue(null);
            mValueCallback = null;
        } else if (requestCode == FLAG_CHOSEPIC) {
            uploadImgFromSysPhotos(requestCode, resultCode, data);
        } else if (requestCode == FLAG_TAKE_PHOTE) {
            uploadImgFromSysPhotos(requestCode, resultCode, data);
        }
    }

    /**
     * Request codes that let onActivityResult and uploadImgFromSysPhotos tell a gallery pick from
     * a camera capture.
     */
    private static final int FLAG_CHOSEPIC = 1;
    private static final int FLAG_TAKE_PHOTE = 2;

    /**
     * Opens a system chooser for openable images under FLAG_CHOSEPIC, so its result follows the
     * gallery path in onActivityResult.
     */
    private void goToPhotos(int select_image_max) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");

        startActivityForResult(Intent.createChooser(intent, "选择图片"), FLAG_CHOSEPIC);
    }

    /**
     * Single-Uri callback. When set, it is answered before mValueCallback in
     * uploadImgFromSysPhotos.
     */
    private ValueCallback<Uri> mUploadMessage;

    private void uploadImgFromSysPhotos(int requestCode, int resultCode, Intent intent) {
        // Only RESULT_OK is handled here, because onActivityResult already answers every other
        // result with null.
        if (resultCode == RESULT_OK) {
            if (null != mUploadMessage) {
                Uri result = null;
                //指定了照片的输出路径就不要在intent.getData()中获取Uri了
                if (null != intent) {
                    result = (resultCode == RESULT_OK) ? intent.getData() : null;
                }
                // For a camera capture, the Uri from the Intent is replaced by the file named
                // tmpPicName in the external cache dir. The mValueCallback branch below does the
                // same.
                if (requestCode == FLAG_TAKE_PHOTE) {
                    result = Uri.fromFile(new File(getExternalCacheDir(), tmpPicName));
                }
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;

            } else if (null != mValueCallback) {
                Uri[] results = new Uri[1];
                if (null != intent) {
                    results[0] = (resultCode == RESULT_OK) ? intent.getData() : null;
                }
                if (requestCode == FLAG_TAKE_PHOTE) {
                    results[0] = Uri.fromFile(new File(getExternalCacheDir(), tmpPicName));
                }
                // A gallery result with no data Uri answers null rather than an array that holds
                // null.
                mValueCallback.onReceiveValue(results[0] != null ? results : null);
                mValueCallback = null;
            }
        }
    }

    /**
     * 分享文字,调用系统的分享API
     *
     * @param activityTitle 选择器的标题
     * @param msgTitle      消息标题
     * @param msgText       消息内容
     * @param imgPath       图片路径，为空时按纯文本分享
     */
    public void shareMsg(String activityTitle, String msgTitle, String msgText,
                         String imgPath) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        // A null or empty imgPath marks the share as plain text. The subject and body are always
        // set.
        if (imgPath == null || imgPath.equals("")) {
            intent.setType("text/plain"); // 纯文本
        }
        intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle);
        intent.putExtra(Intent.EXTRA_TEXT, msgText);
        // Sets NEW_TASK and opens a chooser titled activityTitle so the user picks the app that
        // receives the share.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(intent, activityTitle));
    }
}
