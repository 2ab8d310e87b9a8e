package com.nd.android.smarthome.filemanager.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its picture over a fraction of its width only; the rest shows its
 * background.
 */
public class MemoryImageView extends ImageView {
	private float percent;

	public MemoryImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * @param percent the drawn fraction, from 0 to 1
	 */
	public void setPercent(float percent) {
		this.percent = percent;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.clipRect(0, 0, getWidth() * percent, getHeight());
		super.onDraw(canvas);
		canvas.restore();
	}
}
