/*
 * Abstract base that pairs a View with fade-in, fade-out and alpha operations which subclasses
 * implement; fading out reports completion through AnimatorListener.
 */
package com.allavel.libs.undobar;

import android.view.View;

abstract class ViewCompat {

    final View mView;

    ViewCompat(View mView) {
        this.mView = mView;
    }

    abstract void animateIn(long duration);

    abstract void animateOut(long duration, AnimatorListener listener);

    abstract void setAlpha(float alpha);

    interface AnimatorListener {
        public void onAnimationEnd();
    }
}
