/*
 * Builds a full-width dialog pinned to the bottom of the window, holding a vertical list of added
 * options above a fixed cancel row. Each row dismisses the dialog and then reports its index to
 * the one listener. Items and the listener can be added in any order before a tap.
 */
package com.app.fcy.view.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 底部弹出的选项菜单：按添加顺序列出选项，最下面是“取消”。
 * 点击第 n 项（从 0 起）回调 (sheet, n)，点击“取消”回调 (sheet, -1)；返回键或点外面则 cancel。
 */
public class ActionSheet extends Dialog {

    private final LinearLayout layout;
    private DialogInterface.OnClickListener listener;

    public ActionSheet(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(item("取消", -1));
        setContentView(layout);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The index is the child count minus one. With only cancel present, the first item gets 0 and
     * is inserted at position 0, and the next gets 1. Cancel stays last and each index matches its
     * row's position.
     */
    public ActionSheet addMenuItem(String title) {
        // 插在“取消”之前
        int which = layout.getChildCount() - 1;
        layout.addView(item(title, which), which);
        return this;
    }

    public ActionSheet addClickListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
        return this;
    }

    private TextView item(String title, int which) {
        TextView view = new TextView(getContext());
        view.setText(title);
        view.setTextColor(which == -1 ? Color.GRAY : Color.BLACK);
        view.setTextSize(18);
        view.setGravity(Gravity.CENTER);
        view.setPadding(0, 36, 0, 36);
        // Dismissal happens before the callback, so the listener already sees a closed sheet. Each
        // row captures its own index when it is created.
        view.setOnClickListener(v -> {
            dismiss();
            if (listener != null) listener.onClick(this, which);
        });
        return view;
    }
}
