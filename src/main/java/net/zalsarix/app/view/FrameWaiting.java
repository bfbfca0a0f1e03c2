package net.zalsarix.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;

import net.zalsarix.app.R;
import net.zalsarix.app.util.Log;

/**
 * A waiting overlay with an optional message. It requires a child R.id.tvWaitingMsg.
 */
public class FrameWaiting extends RelativeLayout {

	private final static String TAG = "FrameWaiting";
	private final Runnable hidingRunnable = new Runnable() {
		@Override
		public void run() {
			FrameWaiting.this.setVisibility(GONE);
		}
	};

	public FrameWaiting(Context context) {
		super(context);
	}

	public FrameWaiting(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FrameWaiting(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public FrameWaiting(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}


	public void frameShow(String message){
		Log.v(TAG, "frameShow: " + message);

		// A hide still pending from frameHide belongs to an earlier operation.
		this.removeCallbacks(hidingRunnable);
		this.setVisibility(VISIBLE);

		AppCompatTextView tvWaitingMsg = this.findViewById(R.id.tvWaitingMsg);
		tvWaitingMsg.setText(message);
		// A null or empty message removes the text view from layout (GONE) instead of leaving a
		// blank line.
		if (message != null && !"".equals(message)) {
			tvWaitingMsg.setVisibility(VISIBLE);
		} else {
			tvWaitingMsg.setVisibility(GONE);
		}

	} // -> frameShow


	public void frameHide(){
		Log.v(TAG, "frameHide");

		// Hiding is posted, so it may be called from a background thread; showing is immediate and
		// drops a hide still pending.
		this.post(hidingRunnable);

	} // -> frameHide




} // --------------- class FrameWaiting ---------------
