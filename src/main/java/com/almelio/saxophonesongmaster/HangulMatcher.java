package com.almelio.saxophonesongmaster;

/**
 * Korean initial-consonant (chosung) matching: a query typed as initials only, such as "ㅅㄹ",
 * matches the syllables that start with them, such as "사랑".
 */
public class HangulMatcher {
	enum MatchMode { CHOSUNG }

	private static final char SYLLABLE_FIRST = 0xAC00;
	private static final char SYLLABLE_LAST = 0xD7A3;
	/** Syllables per initial consonant: 21 vowels times 28 finals. */
	private static final int SYLLABLES_PER_INITIAL = 21 * 28;
	private static final String INITIALS = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";
	private static final HangulMatcher instance = new HangulMatcher();

	static HangulMatcher getInstance() {
		return instance;
	}

	/** True for a non-empty text made of initial consonants only. */
	static boolean isChosung(String text) {
		if (text == null || text.isEmpty())
			return false;
		for (int i = 0; i < text.length(); i++) {
			if (INITIALS.indexOf(text.charAt(i)) < 0)
				return false;
		}
		return true;
	}

	/** Replaces every Hangul syllable by its initial consonant; other characters stay. */
	String convert(String text, MatchMode mode) {
		StringBuilder out = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c >= SYLLABLE_FIRST && c <= SYLLABLE_LAST)
				out.append(INITIALS.charAt((c - SYLLABLE_FIRST) / SYLLABLES_PER_INITIAL));
			else
				out.append(c);
		}
		return out.toString();
	}
}
