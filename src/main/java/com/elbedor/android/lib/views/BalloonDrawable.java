/*
 * Draws a text label inside a stretchable balloon background, optionally with a pin image below
 * it, placed around the anchor it receives through setBounds. The constructor measures the text
 * and stores the balloon size as a rectangle relative to the anchor. setBounds turns that into
 * absolute balloon bounds and raises the top to make room for the pin. draw then paints pin,
 * background and text in an order chosen by the blend mode.
 */
package com.elbedor.android.lib.views;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;

import com.elbedor.android.lib.FrameworkHelper;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.StringHelper;

public class BalloonDrawable extends Drawable {
	private Drawable background;

	private String textString;
	private Rect balloonRect;
	
	/**
	 * Absolute balloon rectangle from the last setBounds call, shifted by the offsets and, with a
	 * pin, moved up by the pin height; draw relies on setBounds having set it.
	 */
	private Rect balloonBounds;
	
	private int balloonOffsetX = 0;
	private int balloonOffsetY = 0;
	private PorterDuff.Mode balloonMode = PorterDuff.Mode.SRC_OVER;

	private Drawable pinDrawable;
	private int pinOffsetX;

	private int padding = px(15);
	private int triangleHeight = px(10);
	private int textBaseLineYShift = px(0);

	private Paint paint;


	private int px(int dip) {
		return FrameworkHelper.fromDipToPx(dip);
	}

	public BalloonDrawable(String text, Drawable backg, Drawable pinBg, int pinOffsetX) {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.BLACK);
		paint.setTextSize(px(22));

		// Text longer than 26 characters is shortened through StringHelper.trim before it is
		// measured and drawn.
		if (StringHelper.isNotEmpty(text) && text.length() > 26) {
			this.textString = StringHelper.trim(text, 26);
		} else {
			this.textString = text;
		}
		
		// A null text becomes empty so that getTextRect and drawText get a string.
		if (this.textString == null) {
			Logger.e(TAG, "null text");
			this.textString = "";
		}
		// mutate keeps the blend mode that draw sets on this background's paint from reaching
		// other drawables that share its state.
		background = backg.mutate();
		pinDrawable = pinBg;
		this.pinOffsetX = pinOffsetX;

		setBalloonRect();
	}

	public BalloonDrawable(String text, Drawable background) {
		this(text, background, null, 0);
	}
	
	public void setBalloonMode(PorterDuff.Mode balloonMode) {
		this.balloonMode = balloonMode;
	}
	
	public void setColor(int c) {
		paint.setColor(c);
	}

	/**
	 * Recomputes the balloon size, but the absolute bounds only change at the next setBounds call.
	 */
	public void setPadding(int padding) {
		this.padding = padding;
		setBalloonRect();
	}

	public void setTriangleHeight(int height) {
		this.triangleHeight = height;
		setBalloonRect();
	}
	
	public void setBalloonOffsetX(int offset) {
		this.balloonOffsetX = offset;
	}
	
	public void setBalloonOffsetY(int offset) {
		this.balloonOffsetY = offset;
	}

	@Override
	public void setBounds(Rect bounds) {
		this.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom);
	}

	@Override
	public void setBounds(int left, int top, int right, int bottom) {

		// The given bounds act as an anchor: the balloon keeps their bottom and horizontal centre
		// and takes its size from balloonRect, ignoring the given top, left and right.
		Rect r = calculateBalloonBounds(left, top, right, bottom);

		balloonBounds = new Rect(r);
		fixBalloonOffsets(balloonBounds);

		// With a pin, the whole drawable grows upward by the pin height and the balloon moves up
		// by the same amount, leaving the bottom strip for the pin; e.g. anchor bottom 200,
		// balloon height 60 and pin 40 give a balloon from 100 to 160 and a drawable top of 100.
		if (pinDrawable != null) {
			int pinHeight = pinDrawable.getBounds().height();
			// A pin without bounds yet reports height 0, so it is placed from its intrinsic size
			// first.
			if (pinHeight == 0) {
				setPinDrawableBounds();
				pinHeight = pinDrawable.getBounds().height();
			}
			r.top -= pinHeight;

			balloonBounds.top -= pinHeight;
			balloonBounds.bottom -= pinHeight;
		}

		super.setBounds(r.left, r.top, r.right, r.bottom);
	}

	private void fixBalloonOffsets(Rect balloonBounds) {
		balloonBounds.left += balloonOffsetX;
		balloonBounds.right += balloonOffsetX;
		balloonBounds.top += balloonOffsetY;
		balloonBounds.bottom += balloonOffsetY;
	}

	@Override
	public void draw(Canvas canvas) {
		// With DST_OVER each new layer goes behind what is already drawn, so the order flips to
		// text, background, pin; either way the pin ends up lowest and the text on top.
		if (balloonMode != PorterDuff.Mode.DST_OVER) {
			drawPin(canvas);
		}
		
		((NinePatchDrawable)background).getPaint().setXfermode(new PorterDuffXfermode(balloonMode));
		background.setBounds(balloonBounds);

		paint.setXfermode(new PorterDuffXfermode(balloonMode));
		
		if (balloonMode != PorterDuff.Mode.DST_OVER) {
			background.draw(canvas);
		}
		
		float x = balloonBounds.left + padding;
		// The baseline sits above the triangle and bottom padding; e.g. balloon bottom 160,
		// padding 15 and triangle 10 put it at 135.
		int y = balloonBounds.bottom - padding - triangleHeight - textBaseLineYShift;

		canvas.drawText(textString, x, y, paint);

		if (balloonMode == PorterDuff.Mode.DST_OVER) {
			background.draw(canvas);
		}

		if (balloonMode == PorterDuff.Mode.DST_OVER) {
			drawPin(canvas);
		}

	}

	/**
	 * Places the pin at its intrinsic size at the bottom of this drawable's bounds, centred and
	 * shifted by pinOffsetX, and draws it with DST_OVER; the pin must be a BitmapDrawable or the
	 * cast throws.
	 */
	protected void drawPin(Canvas canvas) {
		if (pinDrawable != null) {
			Rect pinBounds = new Rect(pinDrawable.copyBounds());
			int pinHeight = pinDrawable.getIntrinsicHeight();
			int pinWidth = pinDrawable.getIntrinsicWidth();

			pinBounds.top = getBounds().bottom - pinHeight;
			pinBounds.bottom = pinBounds.top + pinHeight;
			pinBounds.left = getBounds().centerX() - (pinWidth / 2) + pinOffsetX;
			pinBounds.right = pinBounds.left + pinWidth;

			pinDrawable.setBounds(pinBounds);
			(((BitmapDrawable)pinDrawable).getPaint()).setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OVER));
			pinDrawable.draw(canvas);
		} else {
			Logger.d("BalloonDrawable.draw", "pinDrawable was null");
		}
	}

	/**
	 * Same placement as drawPin without drawing; called from setBounds, it reads the bounds as
	 * they stand before the new ones are stored.
	 */
	private void setPinDrawableBounds() {
			Rect pinBounds = new Rect(pinDrawable.copyBounds());
			int pinHeight = pinDrawable.getIntrinsicHeight();
			int pinWidth = pinDrawable.getIntrinsicWidth();

			pinBounds.top = getBounds().bottom - pinHeight;
			pinBounds.bottom = pinBounds.top + pinHeight;
			pinBounds.left = getBounds().centerX() - (pinWidth / 2) + pinOffsetX;
			pinBounds.right = pinBounds.left + pinWidth;

			pinDrawable.setBounds(pinBounds);
	}

	private Rect calculateBalloonBounds(Rect setBounds) {
		Rect rect = new Rect(setBounds);

		rect.top = setBounds.bottom + balloonRect.top;

		rect.left = setBounds.centerX() + balloonRect.left;
		rect.right = setBounds.centerX() + balloonRect.right;

		return rect;
	}

	private Rect calculateBalloonBounds(int left, int top, int right, int bottom) {
		return calculateBalloonBounds(new Rect(left, top, right, bottom));
	}

	@Override
	public int getOpacity() {
		return 0;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
	}

	/**
	 * The intrinsic size is the balloon alone, without the pin height.
	 */
	@Override
	public int getIntrinsicHeight() {
		return getMinimumHeight();
	}

	@Override
	public int getIntrinsicWidth() {
		return getMinimumWidth();
	}

	@Override
	public int getMinimumWidth() {
		return balloonRect.width();
	}

	@Override
	public int getMinimumHeight() {
		return balloonRect.height();
	}

	/**
	 * The size is relative to an anchor at the origin, spanning upward from 0 and evenly around x
	 * 0; e.g. text 100 by 20 with padding 15 and triangle 10 gives left -65, right 65, top -60.
	 */
	private void setBalloonRect() {
		Rect rect = new Rect();

		rect.bottom = 0;

		rect.top = -(getTextRect().height() + (padding * 2) + triangleHeight);

		rect.right = (getTextRect().width() / 2) + padding;
		rect.left = -rect.right;

		balloonRect = rect;
	}

	/**
	 * Measures the smallest box around the text's drawn pixels at the paint's size.
	 */
	private Rect getTextRect() {
		Rect rect = new Rect();
		paint.getTextBounds(textString, 0, textString.length(), rect);
		return rect;
	}

	private static final String TAG = "BalloonDrawable";
}
