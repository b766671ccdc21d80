/*
 * A KeyboardView that loads one of three key layouts, chosen by its own view id, and acts as its
 * own action listener. Key codes from A to Z become uppercase letters. Any other code arrives with
 * a space as the letter, so the receiver tells keys apart by the code it is passed alongside.
 */
package com.fenvidex.crossword.grid;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;
import android.view.KeyEvent;

/**
 * The on-screen keyboard of the grid and clue screens. Its keys carry KeyEvent key codes; each
 * key goes to letterListener, or to crosswordView where no listener is set.
 */
public class SmallKeyboard extends KeyboardView implements KeyboardView.OnKeyboardActionListener {
	public CrosswordView crosswordView;
	public LetterListener letterListener;

	public SmallKeyboard(Context context, AttributeSet attrs) {
		super(context, attrs);
		int id = getId();
		// Layout 0 is the fallback for any id not matched below, including a keyboard given no id.
		int layout = PreferenceIds.keyboardCustom0;
		if (id == ResId.smallKeyboardCustom1 || id == ResId.keyboardCustom1) {
			layout = PreferenceIds.keyboardCustom1;
		} else if (id == ResId.smallKeyboardCustom2 || id == ResId.keyboardCustom2) {
			layout = PreferenceIds.keyboardCustom2;
		}
		setKeyboard(new Keyboard(context, layout));
		setPreviewEnabled(false);
		// Registering itself is what makes onKey below receive every key press.
		setOnKeyboardActionListener(this);
	}

	@Override
	public void onKey(int keyCode, int[] keyCodes) {
		char letter = ' ';
		// Letter codes are consecutive, so KEYCODE_C, two above KEYCODE_A, maps to 'A' + 2 = 'C'.
		if (keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z) {
			letter = (char) ('A' + keyCode - KeyEvent.KEYCODE_A);
		}
		// letterListener wins when both are set; with neither set, the key is dropped.
		if (letterListener != null) {
			letterListener.onLetterEntered(letter, keyCode);
		} else if (crosswordView != null) {
			crosswordView.onLetterEntered(letter, keyCode);
		}
	}

	/**
	 * This and the callbacks below are required by the listener interface and do nothing here.
	 */
	@Override
	public void onPress(int primaryCode) {
	}

	@Override
	public void onRelease(int primaryCode) {
	}

	@Override
	public void onText(CharSequence text) {
	}

	@Override
	public void swipeLeft() {
	}

	@Override
	public void swipeRight() {
	}

	@Override
	public void swipeDown() {
	}

	@Override
	public void swipeUp() {
	}
}
