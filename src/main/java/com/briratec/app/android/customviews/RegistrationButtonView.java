/*
 * Custom LinearLayout that shows the registration buttons layout with its button container hidden
 * and reveals it after a fixed delay. In that window, six text views get layout listeners that
 * shrink their text whenever it wraps. Because the container is INVISIBLE rather than GONE, it
 * still takes part in layout, so the shrinking can run before the buttons are shown.
 */
package com.briratec.app.android.customviews;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

import com.briratec.app.android.R;

/**
 * Shows the registration buttons and shrinks their texts when they wrap.
 */
public class RegistrationButtonView extends LinearLayout {

	/**
	 * Pixels removed from a wrapped text's size on each layout pass.
	 */
	private static final int TEXT_RESIZE_DECREMENT = 4;
	/**
	 * Delay in milliseconds before the button container becomes visible.
	 */
	private static final int DISPLAY_BUTTONS_DELAY = 500;

	public RegistrationButtonView(Context context) {
		super(context);
		init();
	}
	
	public RegistrationButtonView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public RegistrationButtonView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}  
  
	private void init(){
		View layout = View.inflate(getContext(), R.layout.registration_buttons, null);
		this.addView(layout);
		final View registrationButtonConatiner = layout.findViewById(R.id.registration_button_container);
		// Captures the container so the delayed show needs no further lookup.
		final Runnable displayButtonsRunnable = new Runnable(){
			public void run() {
				registrationButtonConatiner.setVisibility(View.VISIBLE);
			}
		};
		
		registrationButtonConatiner.setVisibility(View.INVISIBLE);
		
		textResize(layout,R.id.existing_user_text);
		textResize(layout,R.id.existing_user_subtext);
		
		textResize(layout,R.id.facebook_login_text);
		textResize(layout,R.id.facebook_login_subtext);
		
		textResize(layout,R.id.new_users_text);
		textResize(layout,R.id.new_users_subtext);
		
		// Show the buttons after a short delay
		new Handler().postDelayed(displayButtonsRunnable, DISPLAY_BUTTONS_DELAY);
	}

	/**
	 * The view found by textViewId must be a TypefaceTextView or the cast throws.
	 */
	private void textResize(View layout, int textViewId) {
		final TypefaceTextView textView = (TypefaceTextView) layout.findViewById(textViewId);
		ViewTreeObserver vto = textView.getViewTreeObserver(); 
		ViewTreeObserver.OnGlobalLayoutListener textResizeListener = new ViewTreeObserver.OnGlobalLayoutListener() { 
			@Override 
			public void onGlobalLayout() { 
				// Each shrink triggers another layout, so a wrapped 40px text becomes 36px, then
				// 32px, and so on until it fits on one line. The listener stays registered and
				// runs on every later layout pass.
				if(textView.getLineCount() > 1){
					textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textView.getTextSize()-TEXT_RESIZE_DECREMENT);
				}
			} 
		}; 
		vto.addOnGlobalLayoutListener(textResizeListener);
	}
}
