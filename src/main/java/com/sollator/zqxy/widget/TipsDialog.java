/*
 * Wraps one Android Dialog built from the tips layout and keeps its title, message, close mark and
 * two buttons. Callers get the screen's shared dialog through getInstance or a fresh one through
 * create, fill it with chained setters, then call show. reset runs at construction and on dismiss,
 * and it only hides the buttons and close mark and drops their listeners. The title and message
 * text, effect, duration and cancel settings are left alone, so they carry over to the next use of
 * a shared instance.
 */
package com.sollator.zqxy.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.TextView;

import com.sollator.zqxy.R;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The module's message dialog: a title, a message, up to two buttons (button 1 on the left for
 * cancel, button 2 on the right for confirm) and an optional close mark. Every setter returns the
 * dialog so calls chain; the callers use several spellings for the same setting, each one here.
 * A button shows once its text is set. After each dismiss the dialog forgets its buttons, so one
 * shared instance can be filled afresh for the next message.
 */
public class TipsDialog {
	/** Held weakly both ways: the screen keeps its dialog, the dialog its screen. */
	private static final Map<Context, WeakReference<TipsDialog>> INSTANCES = new WeakHashMap<>();

	private final Dialog dialog;
	private final View content;
	private final TextView titleView, messageView, closeView;
	private final Button button1, button2;
	private DialogAnimation effect;
	private int duration = 300;

	/** One shared dialog per screen. */
	public static TipsDialog getInstance(Context context) {
		// An unknown context gives null here, and a dialog nobody holds any more gives a cleared
		// reference; either way a new dialog is built and replaces the entry.
		WeakReference<TipsDialog> held = INSTANCES.get(context);
		TipsDialog tipsDialog = held == null ? null : held.get();
		if (tipsDialog == null) {
			tipsDialog = new TipsDialog(context);
			INSTANCES.put(context, new WeakReference<>(tipsDialog));
		}
		return tipsDialog;
	}

	/** A dialog of its own for the caller. */
	public static TipsDialog create(Context context) {
		return new TipsDialog(context);
	}

	private TipsDialog(Context context) {
		dialog = new Dialog(context);
		// The feature has to be requested before setContentView adds content, or the Dialog
		// throws.
		dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
		content = View.inflate(context, R.layout.zqxy_tips_dialog, null);
		dialog.setContentView(content);
		titleView = content.findViewById(R.id.tips_dialog_title);
		messageView = content.findViewById(R.id.tips_dialog_message);
		closeView = content.findViewById(R.id.tips_dialog_close);
		button1 = content.findViewById(R.id.tips_dialog_button1);
		button2 = content.findViewById(R.id.tips_dialog_button2);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				// The callback can arrive after a later show() has refilled and reopened the
				// dialog; this check keeps reset from wiping those new buttons.
				if (!dialog.isShowing()) {
					reset();
				}
			}
		});
		reset();
	}

	private void reset() {
		// Button texts are left as they are; each text setter overwrites them and makes the button
		// visible again.
		for (TextView v : new TextView[]{button1, button2, closeView}) {
			v.setVisibility(View.GONE);
			v.setOnClickListener(null);
		}
		// Undoes a hide by withTitle or withTitleVisibility, but the old title text stays until a
		// new one is set.
		titleView.setVisibility(View.VISIBLE);
	}

	// ---- title and message
	public TipsDialog withTitle(CharSequence title) {
		titleView.setText(title);
		// A null or empty title hides the title row; for example, withTitle("") leaves only the
		// message.
		titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
		return this;
	}

	public TipsDialog setTitle(String title) {
		return withTitle(title);
	}

	public TipsDialog setTitleText(String title) {
		return withTitle(title);
	}

	public TipsDialog withTitleVisibility(int visibility) {
		titleView.setVisibility(visibility);
		return this;
	}

	public TipsDialog withMessage(CharSequence message) {
		messageView.setText(message);
		return this;
	}

	public TipsDialog setMessage(String message) {
		return withMessage(message);
	}

	public TipsDialog setMessageText(String message) {
		return withMessage(message);
	}

	public TipsDialog withMessageGravity(int gravity) {
		messageView.setGravity(gravity);
		return this;
	}

	// ---- entrance
	public TipsDialog withEffect(DialogAnimation effect) {
		this.effect = effect;
		return this;
	}

	public TipsDialog setEffect(DialogAnimation effect) {
		return withEffect(effect);
	}

	public TipsDialog setAnimation(DialogAnimation effect) {
		return withEffect(effect);
	}

	/** The entrance time in milliseconds. */
	public TipsDialog withDuration(int duration) {
		// Read only by show(), and only for Fadein; it stays 300 unless set, and reset doesn't
		// restore it.
		this.duration = duration;
		return this;
	}

	// ---- cancelling
	public TipsDialog withCancelable(boolean cancelable) {
		// This governs the back key; like the touch-outside setting it is never reset, so a shared
		// instance keeps the last caller's choice.
		dialog.setCancelable(cancelable);
		return this;
	}

	public TipsDialog setCancelable(boolean cancelable) {
		return withCancelable(cancelable);
	}

	public TipsDialog setCancelableOnTouchOutside(boolean cancelable) {
		dialog.setCanceledOnTouchOutside(cancelable);
		return this;
	}

	public TipsDialog isCancelableOnTouchOutside(boolean cancelable) {
		return setCancelableOnTouchOutside(cancelable);
	}

	public TipsDialog setTouchOutsideCancelable(boolean cancelable) {
		return setCancelableOnTouchOutside(cancelable);
	}

	// ---- button 1 (left, cancel)
	public TipsDialog withButton1Text(CharSequence text) {
		button1.setText(text);
		// Setting text, even empty text, is the only thing that shows the button; a click listener
		// alone leaves it hidden.
		button1.setVisibility(View.VISIBLE);
		return this;
	}

	public TipsDialog setButton1Text(String text) {
		return withButton1Text(text);
	}

	public TipsDialog setFirstButtonText(String text) {
		return withButton1Text(text);
	}

	public TipsDialog withCancelText(String text) {
		return withButton1Text(text);
	}

	public TipsDialog setCancelText(String text) {
		return withButton1Text(text);
	}

	public TipsDialog setButton1Click(View.OnClickListener listener) {
		// Nothing here dismisses the dialog, so a listener that should close it must call
		// dismiss() itself.
		button1.setOnClickListener(listener);
		return this;
	}

	public TipsDialog setFirstButtonClick(View.OnClickListener listener) {
		return setButton1Click(listener);
	}

	public TipsDialog setCancelClick(View.OnClickListener listener) {
		return setButton1Click(listener);
	}

	public TipsDialog setCancelListener(View.OnClickListener listener) {
		return setButton1Click(listener);
	}

	// ---- button 2 (right, confirm; the only button of a one-button dialog)
	public TipsDialog withButton2Text(CharSequence text) {
		button2.setText(text);
		button2.setVisibility(View.VISIBLE);
		return this;
	}

	public TipsDialog setButton2Text(String text) {
		return withButton2Text(text);
	}

	public TipsDialog setSecondButtonText(String text) {
		return withButton2Text(text);
	}

	public TipsDialog withConfirmText(String text) {
		return withButton2Text(text);
	}

	public TipsDialog setSureText(String text) {
		return withButton2Text(text);
	}

	public TipsDialog withButtonText(String text) {
		return withButton2Text(text);
	}

	public TipsDialog setButton2Click(View.OnClickListener listener) {
		button2.setOnClickListener(listener);
		return this;
	}

	public TipsDialog setSecondButtonClick(View.OnClickListener listener) {
		return setButton2Click(listener);
	}

	public TipsDialog setConfirmClick(View.OnClickListener listener) {
		return setButton2Click(listener);
	}

	public TipsDialog setSureListener(View.OnClickListener listener) {
		return setButton2Click(listener);
	}

	public TipsDialog setButtonClick(View.OnClickListener listener) {
		return setButton2Click(listener);
	}

	// ---- close mark
	public TipsDialog setCloseClick(View.OnClickListener listener) {
		// The close mark shows as soon as this is called, even with a null listener.
		closeView.setVisibility(View.VISIBLE);
		closeView.setOnClickListener(listener);
		return this;
	}

	public void show() {
		dialog.show();
		// A null effect, the default, shows with no animation; the fade starts only after
		// dialog.show().
		if (effect == DialogAnimation.Fadein) {
			AlphaAnimation fade = new AlphaAnimation(0f, 1f);
			fade.setDuration(duration);
			content.startAnimation(fade);
		}
	}

	public void dismiss() {
		// If the dialog isn't showing, reset is skipped, so buttons set on a dialog never shown
		// survive this call and appear on the next show().
		if (dialog.isShowing()) {
			reset();
		}
		dialog.dismiss();
	}

	public boolean isShowing() {
		return dialog.isShowing();
	}
}
