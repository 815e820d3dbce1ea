package com.allavel.libs.undobar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the UndoBar library (not published; its ViewCompat is in the app's sources): a bar
 * at the bottom of the activity with a message and an Undo button. It fades out after the
 * duration (the listener's onHide) or when Undo is tapped (onUndo), handing back the token.
 */
public class UndoBar {

    public interface Listener {
        void onHide(Parcelable token);

        void onUndo(Parcelable token);
    }

    private static final long FADE_MS = 300;

    private final LinearLayout bar;
    private final ViewCompat animator;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    private Parcelable token;
    private boolean hidden;

    private UndoBar(Activity activity, CharSequence message) {
        bar = new LinearLayout(activity);
        bar.setBackgroundColor(0xE0323232);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        int padding = Math.round(12 * activity.getResources().getDisplayMetrics().density);
        bar.setPadding(padding, 0, padding, 0);
        TextView text = new TextView(activity);
        text.setText(message);
        text.setTextColor(Color.WHITE);
        bar.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button undo = new Button(activity);
        undo.setText("Undo");
        undo.setOnClickListener(v -> hide(true));
        bar.addView(undo);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(bar, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        animator = new ViewCompat(bar) {
            @Override
            void animateIn(long duration) {
                mView.setAlpha(0f);
                mView.animate().alpha(1f).setDuration(duration);
            }

            @Override
            void animateOut(long duration, AnimatorListener animatorListener) {
                mView.animate().alpha(0f).setDuration(duration).withEndAction(animatorListener::onAnimationEnd);
            }

            @Override
            void setAlpha(float alpha) {
                mView.setAlpha(alpha);
            }
        };
    }

    private void show(int duration) {
        animator.animateIn(FADE_MS);
        handler.postDelayed(() -> hide(false), duration);
    }

    private void hide(boolean undone) {
        if (hidden) {
            return;
        }
        hidden = true;
        handler.removeCallbacksAndMessages(null);
        animator.animateOut(FADE_MS, () -> ((ViewGroup) bar.getParent()).removeView(bar));
        if (listener != null) {
            if (undone) {
                listener.onUndo(token);
            } else {
                listener.onHide(token);
            }
        }
    }

    public static class Builder {
        private final Activity activity;
        private CharSequence message;
        private Listener listener;
        private Parcelable token;
        private int duration = 5000;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder setMessage(CharSequence message) {
            this.message = message;
            return this;
        }

        public Builder setListener(Listener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setUndoToken(Parcelable token) {
            this.token = token;
            return this;
        }

        public Builder setDuration(int duration) {
            this.duration = duration;
            return this;
        }

        public UndoBar show() {
            UndoBar undoBar = new UndoBar(activity, message);
            undoBar.listener = listener;
            undoBar.token = token;
            undoBar.show(duration);
            return undoBar;
        }
    }
}
