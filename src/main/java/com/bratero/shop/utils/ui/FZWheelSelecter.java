package com.bratero.shop.utils.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bratero.shop.adapters.FZWheelAdapter;
import com.bratero.shop.utils.FZLogger;
import com.bratero.shop.utils.FZTools;

/**
 * A vertical list shaped as a wheel.<br />
 * When scrolling stops, the item closest to the middle is snapped to the
 * middle of the view. Items are shifted horizontally depending on their
 * distance from the middle. It is able to notify of selection change.<br />
 * It works with a {@link FZWheelAdapter}.
 * 
 */
public class FZWheelSelecter extends ListView {

	// Private static members
	private static final String			LOG_TAG				= FZWheelSelecter.class.getSimpleName();
	
	// Private members
	private FZWheelListener		listener;
	private final int			defaultItemHeight	= 120;
	private final int			defaultOffsetWidth	= 27;
	private final int			designWidth			= 340;
	private final int			designHeight		= 540;
	private final int			designDensity		= 240;
	private int					maxPadding			= 0;
	private int					offset				= 0;
	private int					middle;
	private int					selection;
	private int					dividerDp			= 10;

	// Private vars
	private int		selectedColor;
	private int		unselectedColor;
	private Drawable	background;
	private boolean	soundEnabled;
	private boolean	soundToggle;
	private SoundPool	soundPool;
	private int			soundId;
	private boolean		ignoreScroll;

	/**
	 * Default constructor, use if you use a view in an xml file.
	 * 
	 * @param context
	 * @param attrs
	 */
	public FZWheelSelecter(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Set parameters
		TypedArray a = context.obtainStyledAttributes(attrs, FZTools.getStyleables("FZWheelSelecter"), 0, 0);
		selectedColor = a.getColor(FZTools.getStyleable("FZWheelSelecter_selectedColor"), 0xffff0000);
		unselectedColor = a.getColor(FZTools.getStyleable("FZWheelSelecter_unselectedColor"), 0xff00ff00);
		background = a.getDrawable(FZTools.getStyleable("FZWheelSelecter_background"));
		a.recycle();
		selectedColor = getResources().getColor(FZTools.getColor("fz_white"));
		unselectedColor = getResources().getColor(FZTools.getColor("fz_half_white"));
		background = getResources().getDrawable(FZTools.getDrawable("fz_wheel"));
		// The view stays hidden until init() has sized it and set the background.
		setVisibility(View.INVISIBLE);
		setDivider(null);
		Resources resources = getResources();
		// At 240 dpi (scale 1.5), 10 dp becomes 15 px.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dividerDp, resources.getDisplayMetrics());
		setDividerHeight(px);
		// Sound state
		soundEnabled = false;
		soundToggle = true;
		// With one stream at most, a new play stops the one still sounding.
		soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		soundId = soundPool.load(context, FZTools.getRaw("fz_wheel"), 1);
		ignoreScroll = false;
		// Set listener
		setOnScrollListener(scrollListener);
	}
	
	/**
	 * Set the listener.
	 * 
	 * @param listener
	 */
	public void setListener(FZWheelListener listener) {
		this.listener = listener;
	}

	/**
	 * Use this to set if you want this wheel to make wheelsound or not.
	 * 
	 * @param isEnabled
	 */
	public void setSoundEnabled(boolean isEnabled) {
		soundEnabled = isEnabled;
	}
	
	/**
	 * {@inheritDoc}.<br />Add colors to adapter if it is possible.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		if (adapter instanceof FZWheelAdapter) {
			((FZWheelAdapter) adapter).setColors(selectedColor, unselectedColor);
		}
		super.setAdapter(adapter);
	}
	
	/**
	 * Test if the wheel has an adapter.
	 * 
	 * @return True if there is an adapter.
	 */
	private boolean hasAdapter() {
		return getAdapter() != null;
	}
	
	/**
	 * Return wheel adapter or null if there is no adapter.
	 * 
	 * @return Wheel adapter or null.
	 */
	private FZWheelAdapter getWheelAdapter() {
		// Any other adapter type throws ClassCastException here.
		return hasAdapter() ? (FZWheelAdapter) getAdapter() : null;
	}
	
	/**
	 * Return the position of the middle of the wheel.
	 * 
	 * @return The position of the wheel.
	 */
	public int getMiddle() {
		return middle;
	}
	
	/**
	 * Return the index of the selected item.
	 * 
	 * @return The index of the selected item. -1 for not selected.
	 */
	public int getSelection() {
		return selection;
	}
	
	/**
	 * Init the view.
	 */
	public void init() {
		// Compare ratio, and set width and offset
		{
			// This must run after layout, since a zero height makes the width 0. Width keeps the
			// background's aspect: a 340x540 drawable in a 1080 px view gives ratio 0.5, width 680
			// and offset 27 / 340 * 680 = 54.
			double ratio = background.getIntrinsicHeight() * 1.0 / getHeight();
			ViewGroup.LayoutParams params = getLayoutParams();
			int width = (int) (background.getIntrinsicWidth() / ratio);
			params.width = width;
			setLayoutParams(params);
			offset = (int) (defaultOffsetWidth * 1.0 / designWidth * width);
		}
		middle = getHeight() / 2;
		{
			FZLogger.d(LOG_TAG, "Wheel default offset = " + offset);
		}
		// Set background, dimensions and visibility
		super.setBackgroundDrawable(background);
		setVisibility(View.VISIBLE);
		// Remove borders
		setFadingEdgeLength(0);
		setVerticalFadingEdgeEnabled(false);
	}
	
	/**
	 * This must be called to initialize layout with adapter.
	 */
	public void initLayout() {
		if (hasAdapter()) {
			// With height 1080 and a 15 px divider, padding = 480 - 15 = 465.
			int padding = (int) (1.0 * getHeight() / 2.25) - getDividerHeight();
			getWheelAdapter().setPadding(padding);
			// 30/85 of the width, so 680 px gives 240.
			int textItemWidth = (int) (30.0 / 85.0 * getWidth());
			getWheelAdapter().setItemWidth(textItemWidth);
		}
	}
	
	@Override
	public void forceLayout() {
		super.forceLayout();
		performClick();
		// The framework may call this before an adapter is set.
		if (hasAdapter()) {
			getWheelAdapter().notifyDataSetChanged();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// The wheel leaves its window with its screen.
		soundPool.release();
	}
	
	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// With a 340 px wide view this gives 340 * 340 / 540 * 0.6 = 128 px.
		maxPadding = (int) (getWidth() * 1.0 * designWidth / designHeight * 0.6);
		int middle = getMeasuredHeight() / 2;
		for (int i=0; i<getChildCount(); i++) {
			View v = getChildAt(i);
			int childMiddle = (v.getBottom() + v.getTop()) / 2;
			// The first child's Integer tag is taken as a 1-based position, so subtracting one
			// gives the 0-based selection. Each row must be a ViewGroup whose first child carries
			// that tag, or the casts throw.
			double ratio = Math.abs((childMiddle - middle) * 1.0 / middle);
			int padding = (int) (Math.pow(ratio, 2) * maxPadding);
			v.setPadding(offset + padding, 0, 0, 0);
			if (v.getTop() <= middle && (middle <= v.getBottom())) {
				int pos = ((Integer) ((ViewGroup) v).getChildAt(0).getTag()) - 1;
				if (selection != pos) {
					// The listener is called before selection is updated, so pos > selection
					// compares against the previous index. Right after a scroll stop (selection
					// -1) this is always true.
					if (listener != null) {
						listener.onWheelPositionChange(pos > selection, pos);
					}
					selection = pos;
					getWheelAdapter().setSelection(v);
					if (soundEnabled) {
						// Sound is played on every second selection change
						if (soundToggle) {
							soundPool.play(soundId, 1, 1, 0, 0, 1);
						}
						soundToggle = !soundToggle;
					}
				}
			} else {
				getWheelAdapter().unsetSelection(v);
			}
		}
	}
	
	/**
	 * Selects the last position of the list.
	 */
	public void render() {
		setSelection(getCount() - 1);
	}
	
	/**
	 * ScrollListener that will be used with listview.
	 */
	OnScrollListener scrollListener = new OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			FZLogger.d(LOG_TAG, "onScrollStateChanged");
			if (!ignoreScroll) {
				// Test if scrollState is now stopped
				if (scrollState == SCROLL_STATE_IDLE) {
					int middle = getMeasuredHeight() / 2;
					// Resetting to -1 makes the next onScrollChanged treat the row at the middle
					// as a new selection, so it notifies the listener again.
					selection = -1;
					// The distance of the row snapped so far.
					int nearest = Integer.MAX_VALUE;
					for (int i=0; i<getChildCount(); i++) {
						View v = getChildAt(i);
						// This is the row's vertical centre rather than its top. The diff below is
						// its absolute distance from the middle.
						int top = v.getBottom() + v.getTop();
						top /= 2;
						int height = v.getHeight();
						int diff = middle - top;
						if (top > middle) {
							diff = top - middle;
						}
						// The threshold is a whole row height, so two rows can qualify: the nearer
						// one is snapped.
						if (Math.abs(diff) <= height && diff < nearest) {
							nearest = diff;
							// In selection
							int pos = ((FZWheelAdapter) getAdapter()).getViewPosition(v);
							// This centres the row on the middle: with a 540 px view and a 120 px
							// row, its top goes to 270 - 60 = 210.
							setSelectionFromTop(pos, middle - (height / 2));
						}
					}
				}
			}
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			// Below Honeycomb the per-row padding and selection pass runs from here instead.
			// onScrollChanged ignores the dummy arguments.
			if(FZTools.isPriorToHoneycomb()) {
				onScrollChanged(0, 0, 0, 0);
			}
		}
		
	};
	
	/**
	 * FZWheelListener interface that must be implemented to make this class
	 * able to return values.
	 */
	public static interface FZWheelListener {
		
		/**
		 * This is what should be done when the selection changed.
		 * 
		 * @param isAfter
		 *            True if the new selection is after the previous one.
		 * @param selection
		 *            The new selection.
		 */
		abstract public void onWheelPositionChange(boolean isAfter, int selection);
		
	}
	
}
