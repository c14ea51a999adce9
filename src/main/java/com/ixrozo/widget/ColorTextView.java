/*
 * Builds a SpannableString over the view's text and adds one ForegroundColorSpan per highlighted
 * range. It handles two kinds of search: a contiguous case-insensitive substring, or the query's
 * characters spread through the text in order. For the second kind, findInOrder first tries
 * capitals only and then any character.
 */
package com.ixrozo.widget;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/** A TextView that shows the part of its text matching a search in colour. */
public class ColorTextView extends TextView {

	private static final int HIGHLIGHT = 0xffd93a2f;

	public ColorTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Colours the characters of highlight found in order in text, ignoring case. Initials (capital
	 * letters, as in the pinyin "ZhangSanFeng" for "SF") are tried first, then any character.
	 * Throws IllegalArgumentException when not every character is found.
	 */
	public void setShortText(String text, String highlight) {
		// Initials come first, so "zh" in "ZhangHua" picks Z and H at 0 and 5, not the adjacent h
		// at 1.
		int[] at = findInOrder(text, highlight, true);
		if (at == null) {
			at = findInOrder(text, highlight, false);
		}
		if (at == null) {
			throw new IllegalArgumentException("\"" + highlight + "\" not in \"" + text + "\"");
		}
		SpannableString s = new SpannableString(text);
		// Each index gets its own one-character span; an empty highlight yields no indexes and so
		// plain text.
		for (int i : at) {
			s.setSpan(new ForegroundColorSpan(HIGHLIGHT), i, i + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		setText(s);
	}

	/** Colours the first occurrence of highlight in text, ignoring case; null means plain text. */
	public void setText(String text, String highlight) {
		if (highlight == null || highlight.length() == 0) {
			setText(text);
			return;
		}
		SpannableString s = new SpannableString(text);
		// The bound stops at the last start where the whole highlight still fits; with no match
		// the text is set with no span.
		for (int i = 0; i + highlight.length() <= text.length(); i++) {
			if (text.regionMatches(true, i, highlight, 0, highlight.length())) {
				s.setSpan(new ForegroundColorSpan(HIGHLIGHT), i, i + highlight.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				break;
			}
		}
		setText(s);
	}

	private static int[] findInOrder(String text, String highlight, boolean initialsOnly) {
		int[] at = new int[highlight.length()];
		int from = 0;
		// Each character takes the earliest match after the previous one, and this greedy choice
		// finds an in-order match whenever one exists.
		for (int k = 0; k < at.length; k++) {
			char c = Character.toLowerCase(highlight.charAt(k));
			int j = from;
			// In the initials pass a character must also be upper case; CJK characters never are,
			// so that pass fails for them and the fallback does the work.
			while (j < text.length() && (Character.toLowerCase(text.charAt(j)) != c
					|| initialsOnly && !Character.isUpperCase(text.charAt(j)))) {
				j++;
			}
			if (j == text.length()) {
				return null;
			}
			at[k] = j;
			from = j + 1;
		}
		return at;
	}
}
