/*
 * Mirrors typed keys into a TextView without an editable field. Views registered through install
 * send their key events to processKey, which adds the character of each printable key-down to a
 * private buffer and removes the last character on delete. Every change writes the whole buffer
 * into the view and then notifies the optional change listener. processKey is synchronized and
 * drops any event that arrives within minDelay milliseconds of the previous one.
 */
package com.telrovik.android.ui.views.widgets;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.telrovik.android.utils.TelroVikLogger;

public class ShadowTextField {
	public interface OnChangeListener {
		void onChange(String text);
	}

	private TextView view;
	private StringBuffer buffer;
	private KeyCharacterMap keyMap;
	/**
	 * Debounce window in milliseconds: an event closer than this to the previous one is returned
	 * unconsumed, so the view handles it instead.
	 */
	private long minDelay = 25;
	private long lastPressTime;
	private OnChangeListener listener;

	public ShadowTextField(TextView view) {
		this.view = view;
		this.buffer = new StringBuffer();
		this.keyMap = KeyCharacterMap.load(KeyCharacterMap.BUILT_IN_KEYBOARD);
	}

	/**
	 * Returns true when the key is consumed, even when delete finds the buffer empty (modified
	 * stays false, so the display is not redrawn); false hands the event on to the view's default
	 * handling.
	 */
	public synchronized boolean processKey(int keyCode, KeyEvent event) {
		long currentTime = System.currentTimeMillis();

		if (currentTime - lastPressTime < minDelay) {
			return false;
		}

		// This is stamped before the repeat check, so an auto-repeated key or a key-up also restarts
		// the 25 ms window.
		lastPressTime = currentTime;

		// Only the first press counts: key-up events and auto-repeats are passed on.
		if (event.getRepeatCount() > 0 || event.getAction() != KeyEvent.ACTION_DOWN) {
			return false;
		}

		boolean modified = false;

		// Back and the left and right pad keys return false, so the view or activity handles them.
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			return false;

		case KeyEvent.KEYCODE_DEL:
			modified = delete();
			break;

		default:
			if (isValidChar(keyCode, event)) {
				modified = append(keyCode, event);
			} else {
				return false;
			}
			break;
		}

		if (modified) {
			updateDisplay();
		}

		return true;
	}

	public void reset() {
		buffer.setLength(0);
		updateDisplay();
	}

	public void setOnChangeListener(OnChangeListener listener) {
		this.listener = listener;
	}

	public String getText() {
		return buffer.toString();
	}

	public boolean isEmpty() {
		return buffer.length() == 0;
	}

	private void updateDisplay() {
		String text = buffer.toString();
		view.setText(text);
		if (listener != null) {
			listener.onChange(text);
		}
	}

	protected boolean delete() {
		TelroVikLogger.debug("Handle delete");

		if (buffer.length() <= 0) {
			return false;
		}

		buffer.setLength(buffer.length() - 1);

		return true;
	}

	protected boolean append(int keyCode, KeyEvent event) {
		// KeyCharacterMap.get applies the event's meta state, so shift gives the upper-case
		// character.
		char c = (char) keyMap.get(keyCode, event.getMetaState());
		this.buffer.append(c);
		return true;
	}

	protected boolean isValidChar(int keyCode, KeyEvent event) {
		// Alt, Sym and system keys are refused even when the key would print.
		if (event.isAltPressed() || event.isSymPressed() || event.isSystem()) {
			return false;
		}
		return keyMap.isPrintingKey(keyCode);
	}

	/**
	 * One listener instance is shared by all given views, so they feed one buffer and share the
	 * debounce timer; it replaces any key listener already set on them.
	 */
	public void install(View... views) {
		View.OnKeyListener listener = new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				return processKey(keyCode, event);
			}
		};
		for (View view : views) {
			view.setOnKeyListener(listener);
		}
	}
}
