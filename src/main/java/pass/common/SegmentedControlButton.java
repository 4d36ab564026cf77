package pass.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

/**
 * One segment of a segmented control: a radio button drawn without its check mark, text centred.
 */
public class SegmentedControlButton extends RadioButton {

	public SegmentedControlButton(Context context) {
		super(context);
		init();
	}

	public SegmentedControlButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SegmentedControlButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}

	private void init() {
		setButtonDrawable(null);
		setGravity(Gravity.CENTER);
	}
}
