package com.almelio.saxophonesongmaster;

import android.graphics.Path;
import android.graphics.Rect;

/**
 * Entries come from groups of six parsed fields. Consecutive entries sharing the same left and top
 * form one segment (one sheet line). Each entry's segment field holds the index of its segment.
 */
public class NoteTimeline {
	int currentIndex = 0;
	int startOffset = 0;
	int spacing = 2000;
	
	TouchArea[] entries = null;
	ViewportRect[] segments = null;
	
	public NoteTimeline() {
	}
	
	/**
	 * Requires at least one entry. countSegments sizes the array and fills each entry's segment,
	 * and this pass writes the same segments again.
	 */
	private void buildSegments() {
		segments = new ViewportRect[countSegments()];

		int start = 0;
		int segmentIndex = 0;
		
		for (int i=0; i<entries.length; i++) {
			if ((entries[start].left == entries[i].left) && (entries[start].top == entries[i].top)) {
				// same sheet line
				entries[i].segment = segmentIndex;
			} else {
				// The length is the id span up to the next line's first entry. For example, first
				// ids 0 and 8000 give a length of 8000.
				segments[segmentIndex++] = new ViewportRect(entries[start].id, entries[start].left, entries[start].top, entries[i - 1].right, entries[i - 1].bottom, entries[i].id - entries[start].id);
				
				entries[i].segment = segmentIndex;
				start = i;
			}
		}
		// last segment
		int last = entries.length - 1;
		// The last segment has no following entry, so the average spacing stands in as its length.
		segments[segmentIndex++] = new ViewportRect(entries[start].id, entries[start].left, entries[start].top, entries[last].right, entries[last].bottom, spacing);
	}
	
	private void computeSpacing() {
		if (entries.length <= 1)
			return;
		// Average id gap, using integer division. Five entries with a last id of 8000 give 2000.
		// With one entry or none, the previous spacing is kept.
		spacing = entries[entries.length-1].getId()/(entries.length-1);
	}

	/**
	 * Returns the first segment whose end (start plus length) is past id. Ids past every end map
	 * to the last segment, and 0 is returned when no segments exist.
	 */
	private int findSegment(int id) {
		int ret = 0;
		
		if (segments == null)
			return ret;
		
		for (int i=0; i<segments.length; i++) {
			if (id < (segments[i].getStart()+segments[i].getLength())) {
				ret = i;
				break;
			}
			ret = i;
		}
		return ret;
	}

	/**
	 * Scans backward for the last segment starting at or before id. Ids before the first start
	 * fall through to 0.
	 */
	private int findLastSegmentAtOrBefore(int id) {
		int ret = 0;
		
		if (segments == null)
			return ret;
		
		for (int i = segments.length - 1; i >= 0; i--) {
			if (id >= (segments[i].getStart())) {
				ret = i;
				break;
			}
			ret = i;
		}
		return ret;
	}
	
	private int countSegments() {
		int start = 0;
		int segmentIndex = 0;
		for (int i=0; i<entries.length; i++) {
			if ((entries[start].left == entries[i].left) && (entries[start].top == entries[i].top)) {
				// same sheet line
				entries[i].segment = segmentIndex;
			} else {
				segmentIndex += 1;
				entries[i].segment = segmentIndex;
				start = i;
			}
		}
		// The count is the number of line changes plus one, so an empty array still yields 1.
		return (segmentIndex + 1);
	}
	
	/**
	 * id is an entry index here. The result is the segment start plus half its length.
	 */
	public int getSegmentCenter(int id) {
		int idx = entries[id].segment;
		return (segments[idx].getStart() + (segments[idx].getLength()/2));
	}

	/**
	 * A negative idx draws into a 1x1 rect at the origin. Head width is 40% of w and stem width
	 * 10%. Dot radius is 40% of the smaller of 30% of w and 45% of h.
	 */
	public Path createArrowPath(int idx, boolean leftSide) {
		Rect r;
		Path path = new Path();		
		int index = 0;
		if (idx >= 0)
			index = entries[idx].segment;
		if (idx >= 0)
			r = segments[index].getBounds();
		else
			r = new Rect(0, 0, 1, 1);
		
		int w = (r.right - r.left);
		int h = (r.bottom - r.top);
		float bodyWidth = (float)w * 0.3f;
		float bodyHeight = (float)h * 0.45f;
		float r1 = ((bodyWidth < bodyHeight) ? bodyWidth : bodyHeight) * 0.4f;
		float r2 = (float)w/4;
		float headWidth = (float)w * 0.4f;
		float stemWidth = (float)w * 0.1f;
		if (leftSide) {
        	path.moveTo(r.left, r.top);
            path.lineTo(r.left+headWidth, r.top);
            path.lineTo(r.left+headWidth, r.top+stemWidth);
            path.lineTo(r.left+stemWidth, r.top+stemWidth);
            path.lineTo(r.left+stemWidth, r.bottom);
        	path.lineTo(r.left, r.bottom);
            path.close();
            path.addCircle(r.left + r2, r.top + (bodyWidth+h)/4, r1, Path.Direction.CW);
            path.addCircle(r.left + r2, r.top + (h*3+stemWidth)/4, r1, Path.Direction.CW);
        } else {
        	path.moveTo(r.right, r.top);
            path.lineTo(r.right, r.bottom);
            path.lineTo(r.right - headWidth, r.bottom);
            path.lineTo(r.right - headWidth, r.bottom-stemWidth);
            path.lineTo(r.right-stemWidth, r.bottom-stemWidth);
            path.lineTo(r.right-stemWidth, r.top);
            path.close();
            path.addCircle(r.right - r2, r.bottom - (bodyWidth+h)/4, r1, Path.Direction.CW);
            path.addCircle(r.right - r2, r.bottom - (h*3+stemWidth)/4, r1, Path.Direction.CW);
        }
        
        return path;
	}


	public void parseData(String input) {
		if (input == null)
			return;
		int nTimeData = 0;
		int k = 0;
		String[] items = null;

		// Fields split on comma or semicolon. Trailing items beyond a multiple of six are ignored,
		// so 13 items give 2 entries.
		items = input.trim().split("[,;]");
		nTimeData = items.length / 6;
		entries = new TouchArea[nTimeData];
		// The cached index and the segments belong to the previous data.
		currentIndex = 0;
		segments = null;

		for (int i=0; i<nTimeData; i++) {
			k = i * 6;
			addEntry(i, 
					 items[k + 0].trim(),
					 items[k + 1].trim(),
					 items[k + 2].trim(),
					 items[k + 3].trim(),
					 items[k + 4].trim(),
					 items[k + 5].trim());
		}

		// calculate average note interval
		computeSpacing();
		
		// buildSegments indexes entries[length-1], so it needs at least one entry.
		if (nTimeData > 0)
			buildSegments();

		// With no entries this throws and is swallowed, leaving startOffset unchanged.
		try {
			startOffset = entries[0].bottom - entries[0].top;
		} catch (Exception e) {
		}

	}
	
	private void addEntry(int i, String pid, String left, String top, String right, String bottom, String group) {
		entries[i] = new TouchArea(pid, left, top, right, bottom, group);
		
	}

	/**
	 * Entries must be in ascending id order. The cached currentIndex is tried first. Otherwise the
	 * last entry with id at or below the given id wins. A miss sets currentIndex to -1 and returns
	 * a 1x1 rect.
	 */
	public Rect getRectAt(int id) {
		Rect r = null;
		if (entries == null) {
			r = new Rect(0, 0, 1, 1);
			return r;
		}

		if (entries.length == 0) {
			r = new Rect(0, 0, 1, 1);
			return r;
		}
		int i;
		boolean found = false;
		// first check current note
		if (currentIndex >= 0) {
			if (currentIndex == (entries.length - 1)) { // last
				if ((entries[currentIndex].getId() <= id)) {
					found = true;
					i = currentIndex;
				}
				else
					found = false;
			} else {
				found = ((entries[currentIndex].getId() <= id) && (entries[currentIndex + 1].getId() > id));
				i = currentIndex;
			}

			if (found)
				return entries[currentIndex].toRect();
		}

		for (i=entries.length-1; i>=0; i--) {
			if ((id >= entries[i].getId())) {
				found = true;
				break;
			}
		}
		if (found) {
			currentIndex = i;
			return entries[i].toRect();
		} else {
			currentIndex = -1;
			r = new Rect(0, 0, 1, 1);
		}

		return r;
	}

	public int getCurrentGroup() {
		int value = 0;
		
		if (currentIndex < 0)
			return value;
		
		return (entries[currentIndex].order);
	}

	public int segmentIndexBefore(int timeMs) {
		return findLastSegmentAtOrBefore(timeMs);
	}

	public int segmentIndexAt(int timeMs) {
		return findSegment(timeMs);
	}

	public int getSegmentStart(int segmentIndex) {
		if (segmentIndex < 0)
			return 0;
		return segments[segmentIndex].getStart();
	}

	public int getSegmentEnd(int segmentIndex) {
		int value = 0;
		
		if (segmentIndex < 0)
			return 0;
		try {
			// The end is inclusive: start plus length minus 1. A bad index or missing segments
			// yields 0.
			value = segments[segmentIndex].getStart() + segments[segmentIndex].getLength() - 1;
		} catch (Exception e) {
		}
		return value;
	}

	public int getLastSegmentIndex() {
		return segments.length - 1;
	}

	public int getStartOffset() {
		return startOffset;
	}

	/**
	 * Requires currentIndex >= 0; it is -1 after a miss in getRectAt.
	 */
	public int getCurrentNoteId() {
		return entries[currentIndex].id;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public int getSpacing() {
		// Values outside the open range 1000 to 10000 fall back to 3000.
		if ((spacing > 1000) && (spacing < 10000))
			return spacing;
		// default
		return 3000;
	}

	/**
	 * Moves one step, staying put at either end of the segments.
	 */
	public int stepIndex(int index, boolean forward) {
		if (forward) {
			if (index < segments.length - 1) {
				index++;
			}
		} else {
			if (index > 0) {
				index--;
			}
		}

		return index;
	}

	public int stepIndexClamped(int index, boolean forward) {
		if (forward) {
			if (index < segments.length - 1) {
				return index + 1;
			}
		} else {
			if (index > 0) {
				return index - 1;
			}
		}
		return index;
	}

}
