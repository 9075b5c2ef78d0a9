package com.esri.snap2map.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A ListView whose rows are reordered by dragging: a long press picks a row up, the row follows
 * the finger, and each time the finger is over another row the picked item moves to that row's
 * place in the backing list. Lifting the finger drops it. The backing list given to
 * setCheeseList must be the list the adapter shows.
 */
public class DynamicListView extends ListView {

	private ArrayList<?> cheeseList;

	// position of the item being dragged, INVALID_POSITION when none is
	private int mobilePosition = INVALID_POSITION;

	private int lastX;
	private int lastY;
	private int downY;

	// image of the dragged row, drawn where the finger has moved it
	private Bitmap hoverBitmap;
	private int hoverLeft;
	private int hoverTop;

	public DynamicListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View row, int position, long id) {
				startDrag(row, position);
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});
	}

	/**
	 * Sets the list that dragging reorders.
	 */
	public void setCheeseList(ArrayList<?> cheeseList) {
		this.cheeseList = cheeseList;
	}

	private void startDrag(View row, int position) {
		mobilePosition = position;
		// lastY still holds the press position. The hover image is offset from there as the finger
		// moves.
		downY = lastY;
		hoverLeft = row.getLeft();
		hoverTop = row.getTop();
		// A row that has not been laid out has zero size. The drag then goes on without a hover
		// image.
		if (row.getWidth() > 0 && row.getHeight() > 0) {
			hoverBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
			row.draw(new Canvas(hoverBitmap));
		}
		row.setVisibility(INVISIBLE);
	}

	private void dragTo() {
		int position = pointToPosition(lastX, lastY);
		if (position != INVALID_POSITION && position != mobilePosition && cheeseList != null) {
			move(cheeseList, mobilePosition, position);
			// The item now sits at position, so the next move starts from there.
			mobilePosition = position;
			((BaseAdapter) getAdapter()).notifyDataSetChanged();
		}
		invalidate();
	}

	private void endDrag() {
		mobilePosition = INVALID_POSITION;
		hoverBitmap = null;
		requestLayout();
		invalidate();
	}

	private static <T> void move(List<T> list, int from, int to) {
		// remove shifts the later items down, so the item ends at index to. For example, [a,b,c]
		// moved from 0 to 2 gives [b,c,a].
		list.add(to, list.remove(from));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// These are recorded for every event, before the drag check, so startDrag and dispatchDraw
		// see the latest finger position.
		lastX = (int) event.getX();
		lastY = (int) event.getY();
		if (mobilePosition != INVALID_POSITION) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_MOVE:
				dragTo();
				// Moves are consumed during a drag, so the list does not scroll.
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				endDrag();
				// Up and cancel still reach the ListView so that it ends its own gesture.
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	protected void layoutChildren() {
		super.layoutChildren();
		// rows are recycled, so each one is shown again unless it holds the dragged item
		int first = getFirstVisiblePosition();
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).setVisibility(first + i == mobilePosition ? INVISIBLE : VISIBLE);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (hoverBitmap != null) {
			// Only vertical movement shifts the image; it keeps the row's left edge.
			canvas.drawBitmap(hoverBitmap, hoverLeft, hoverTop + lastY - downY, null);
		}
	}
}
