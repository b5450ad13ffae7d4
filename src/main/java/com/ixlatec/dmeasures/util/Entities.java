/*
 * Holds a table of character and entity pairs. escape replaces the text one character at a time,
 * and unescape scans left to right for entity strings. With XML, "a<b" escapes to "a&lt;b" and
 * unescapes back.
 */
package com.ixlatec.dmeasures.util;

/**
 * Escapes and unescapes the entities of a markup language.
 */
public class Entities
{
	/**
	 * XML's five predefined entities.
	 */
	public static final Entities XML = new Entities(new String[][] {
			{"&", "&amp;"}, {"<", "&lt;"}, {">", "&gt;"}, {"\"", "&quot;"}, {"'", "&apos;"}});

	private final String[][] mEntities;

	private Entities(String[][] entities) {
		mEntities = entities;
	}

	public String escape(String str) {
		if (str == null) return null;
		StringBuilder sb = new StringBuilder(str.length());
		for (int i = 0; i < str.length(); i++) {
			// Each single character is looked up in the whole table, and the last matching entry
			// wins. With XML each character matches at most one entry.
			String c = str.substring(i, i + 1);
			String replacement = c;
			for (String[] entity : mEntities) {
				if (entity[0].equals(c)) replacement = entity[1];
			}
			sb.append(replacement);
		}
		return sb.toString();
	}

	public String unescape(String str) {
		if (str == null) return null;
		StringBuilder sb = new StringBuilder(str.length());
		int i = 0;
		while (i < str.length()) {
			String replacement = null;
			for (String[] entity : mEntities) {
				// At each position, the entities are tried in table order and the first match is
				// consumed whole. So "&amp;lt;" gives "&lt;": scanning resumes after "&amp;", and
				// nothing is decoded twice.
				if (str.startsWith(entity[1], i)) {
					replacement = entity[0];
					i += entity[1].length();
					break;
				}
			}
			if (replacement == null) {
				// A character that starts no entity, such as a lone "&", is copied unchanged.
				replacement = str.substring(i, i + 1);
				i++;
			}
			sb.append(replacement);
		}
		return sb.toString();
	}
}
