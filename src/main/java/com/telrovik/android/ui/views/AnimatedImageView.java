package com.telrovik.android.ui.views;

import android.content.Context;
import android.widget.ImageView;

/**
 * An image that shows its frames in turn, one every refresh interval, between start() and stop().
 * After start() the first frame stays for the given number of delay cycles.
 */
public class AnimatedImageView extends ImageView implements Runnable {

	private int[] frames;

	private long refreshInterval = 200;

	private int delayCyclesBeforeStart;

	private int cycle;

	private boolean running;

	public AnimatedImageView(Context context, int[] frames) {
		super(context);
		this.frames = frames;
		setImageResource(frames[0]);
	}

	public void setRefreshInterval(long refreshInterval) {
		this.refreshInterval = refreshInterval;
	}

	public void setDelayCyclesBeforeStart(int delayCyclesBeforeStart) {
		this.delayCyclesBeforeStart = delayCyclesBeforeStart;
	}

	public void start() {
		stop();
		running = true;
		cycle = 0;
		setImageResource(frames[0]);
		postDelayed(this, refreshInterval);
	}

	public void stop() {
		running = false;
		removeCallbacks(this);
	}

	@Override
	public void run() {
		if (!running) {
			return;
		}
		cycle++;
		if (cycle > delayCyclesBeforeStart) {
			setImageResource(frames[(cycle - delayCyclesBeforeStart) % frames.length]);
		}
		postDelayed(this, refreshInterval);
	}

	@Override
	protected void onDetachedFromWindow() {
		stop();
		super.onDetachedFromWindow();
	}
}
