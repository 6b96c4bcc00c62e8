package com.app.fcy.base;

import android.app.Activity;

/**
 * 应用的基础 Activity；HomeActivity 只用到 Activity 本身的方法
 */
public class BActivity extends Activity {
}
