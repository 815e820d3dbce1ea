/*
 * A label chip for FloatingLayout that shows a Label's name and an icon hidden until setIsSaved is
 * called. Only TYPE_POI_DETAIL restyles it with a red background, red text and the save icon.
 * Other types keep the inflated layout's look.
 */
package com.elbedor.android.lib.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elbedor.android.lib.R;
import com.elbedor.android.lib.model.Label;

public class FloatingLayoutLabel extends LinearLayout {

    /**
     * Only TYPE_POI_DETAIL changes the styling in setData. The other two types only set the text.
     */
    public static final byte TYPE_POI_DETAIL = 0;
    public static final byte TYPE_USER_PIN = 1;
    public static final byte TYPE_SAVES = 2;

    private LinearLayout vwShape;
    private TextView tvTitle;
    private ImageView ivIcon;

    private Label mLabel;

    public FloatingLayoutLabel(Context context) {
        super(context);
        init();
    }

    public FloatingLayoutLabel(Context context, Label label, byte type) {
        super(context);
        init();
        setData(label, type);
    }

    public FloatingLayoutLabel(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_floating_label, this);
        vwShape = (LinearLayout) findViewById(R.id.view_floating_label_shape);
        tvTitle = (TextView) findViewById(R.id.view_floating_label_tv);
        ivIcon = (ImageView) findViewById(R.id.view_floating_label_iv);
    }

    public void setIsSaved(){
        ivIcon.setVisibility(VISIBLE);
    }

    public void setData(Label label, byte type) {
        mLabel = label;

        if (type == TYPE_POI_DETAIL){
            vwShape.setBackgroundResource(R.drawable.btn_red_selector);
            try{
                // If the color lookup fails, the text keeps its layout color and the rest of
                // setData still runs.
                tvTitle.setTextColor(getResources().getColor(R.color.color_text_red));
            } catch (Exception ignored){}
            ivIcon.setImageResource(R.drawable.ic_save_selector);
        }
        tvTitle.setText(mLabel.getName());
    }

    public Label getData() {
        return mLabel;
    }

    /**
     * This only delegates to the superclass.
     */
    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
    }
}
