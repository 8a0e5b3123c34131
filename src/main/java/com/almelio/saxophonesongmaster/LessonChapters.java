package com.almelio.saxophonesongmaster;

import java.util.ArrayList;
import java.util.List;

/**
 * The chapters of one course lesson, read from its toc: "MM:SS;title" pairs separated by
 * semicolons, in time order, such as "00:00;Intro;00:45;Tone".
 */
public class LessonChapters {
	private final List<Integer> startSeconds = new ArrayList<Integer>();
	private final List<String> titles = new ArrayList<String>();

	/** A null toc gives no chapters; a malformed pair ends the list there. */
	public void parse(String toc) {
		startSeconds.clear();
		titles.clear();
		if (toc == null)
			return;
		String[] parts = toc.split(";");
		try {
			for (int i = 0; i + 1 < parts.length; i += 2) {
				String[] time = parts[i].trim().split(":");
				startSeconds.add(Integer.parseInt(time[0]) * 60 + Integer.parseInt(time[1]));
				titles.add(parts[i + 1].trim());
			}
		} catch (RuntimeException e) {
			// the chapters read so far stay
		}
	}

	public int size() {
		return startSeconds.size();
	}

	public int getStartSecond(int index) {
		return startSeconds.get(index);
	}

	public String getTitle(int index) {
		return titles.get(index);
	}

	/** The chapter playing at the second: the last one starting at or before it, or -1. */
	public int indexAt(int second) {
		int found = -1;
		for (int i = 0; i < startSeconds.size() && startSeconds.get(i) <= second; i++)
			found = i;
		return found;
	}

	public String getTitleAt(int second) {
		int index = indexAt(second);
		return index < 0 ? null : titles.get(index);
	}
}
