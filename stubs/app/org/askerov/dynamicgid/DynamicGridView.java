/* Stand-in for the DynamicGrid library (org.askerov.dynamicgid), which no registry serves:
 * a GridView whose cells can be dragged to new positions while in edit mode (no animation). */
package org.askerov.dynamicgid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.GridView;
import android.widget.ListAdapter;

public class DynamicGridView extends GridView {
	public interface OnDropListener {
		void onActionDrop();
	}

	private boolean editMode;
	// Set by startEditMode: the list view's own press still needs cancelling.
	private boolean cancelPendingPress;
	private int dragPosition = INVALID_POSITION;
	private float downX;
	private float downY;
	private OnDropListener onDropListener;

	public DynamicGridView(Context context) {
		super(context);
	}

	public DynamicGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DynamicGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void startEditMode() {
		editMode = true;
		cancelPendingPress = true;
		dragPosition = INVALID_POSITION;
	}

	public void stopEditMode() {
		editMode = false;
		cancelPendingPress = false;
		dragPosition = INVALID_POSITION;
	}

	public boolean isEditMode() {
		return editMode;
	}

	public void setOnDropListener(OnDropListener listener) {
		onDropListener = listener;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		rememberDown(ev);
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// In edit mode every touch belongs to the grid, not its cells.
		return editMode || super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		rememberDown(ev);
		if (!editMode) {
			return super.onTouchEvent(ev);
		}
		int action = ev.getActionMasked();
		if (cancelPendingPress) {
			// Edit mode began during a press (long click): end the list's own handling of it,
			// so it neither scrolls nor turns the release into a click.
			cancelPendingPress = false;
			if (action != MotionEvent.ACTION_DOWN) {
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
			}
		}
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			dragPosition = pointToPosition((int) ev.getX(), (int) ev.getY());
			holdParent(true);
			return true;
		case MotionEvent.ACTION_MOVE:
			if (dragPosition == INVALID_POSITION) {
				dragPosition = pointToPosition((int) downX, (int) downY);
				holdParent(true);
			}
			if (dragPosition != INVALID_POSITION) {
				int to = pointToPosition((int) ev.getX(), (int) ev.getY());
				ListAdapter adapter = getAdapter();
				if (to != INVALID_POSITION && to != dragPosition
						&& adapter instanceof AbstractDynamicGridAdapter) {
					((AbstractDynamicGridAdapter) adapter).reorderItems(dragPosition, to);
					dragPosition = to;
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			dragPosition = INVALID_POSITION;
			holdParent(false);
			if (onDropListener != null) {
				onDropListener.onActionDrop();
			}
			return true;
		default:
			return true;
		}
	}

	private void rememberDown(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = ev.getX();
			downY = ev.getY();
		}
	}

	// Keeps a scrolling parent from taking the gesture while a cell is dragged.
	private void holdParent(boolean hold) {
		ViewParent parent = getParent();
		if (parent != null) {
			parent.requestDisallowInterceptTouchEvent(hold);
		}
	}
}
