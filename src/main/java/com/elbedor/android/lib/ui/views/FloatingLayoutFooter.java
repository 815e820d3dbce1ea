/*
 * A FloatingLayout footer holding a single text line, set through setData or the title
 * constructor.
 */
package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbedor.android.lib.R;

public class FloatingLayoutFooter extends LinearLayout {

    private TextView tvTitle;

    public FloatingLayoutFooter(Context context) {
        super(context);
        init();
    }

    /**
     * init must run before setData because it looks up tvTitle.
     */
    public FloatingLayoutFooter(Context context, String title) {
        super(context);
        init();
        setData(title);
    }

    public FloatingLayoutFooter(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_floating_footer, this);
        tvTitle = (TextView) findViewById(R.id.view_floating_footer_tv);
    }

    public void setData(String title) {
        tvTitle.setText(title);
    }


}
