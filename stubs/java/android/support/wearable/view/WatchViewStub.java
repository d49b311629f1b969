// Stand-in for the wearable support library's WatchViewStub: once attached to its window it inflates
// its roundLayout on a round screen, else its rectLayout, and then tells its OnLayoutInflatedListener.
package android.support.wearable.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

/**
 * Inflates once it is attached to a window and chooses by the configuration's isScreenRound,
 * whereas the library's WatchViewStub chooses from the window insets it is given.
 */
public class WatchViewStub extends FrameLayout {

	public interface OnLayoutInflatedListener {
		void onLayoutInflated(WatchViewStub stub);
	}

	private final int rectLayout, roundLayout;
	private OnLayoutInflatedListener listener;
	private boolean inflated;

	public WatchViewStub(Context context, AttributeSet attrs) {
		super(context, attrs);
		String pkg = context.getPackageName();
		int[] styleable = {
				getResources().getIdentifier("rectLayout", "attr", pkg),
				getResources().getIdentifier("roundLayout", "attr", pkg)};
		TypedArray a = context.obtainStyledAttributes(attrs, styleable);
		rectLayout = a.getResourceId(0, 0);
		roundLayout = a.getResourceId(1, 0);
		a.recycle();
	}

	public void setOnLayoutInflatedListener(OnLayoutInflatedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (inflated)
			return;
		inflated = true;
		boolean round = getResources().getConfiguration().isScreenRound() && roundLayout != 0;
		LayoutInflater.from(getContext()).inflate(round ? roundLayout : rectLayout, this);
		if (listener != null)
			listener.onLayoutInflated(this);
	}
}
