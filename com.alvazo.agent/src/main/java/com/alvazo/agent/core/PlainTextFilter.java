package com.alvazo.agent.core;

/**
 * Turns the streamed JSON reply of the model into what a person reads: the
 * decoded {@code "text"} value (the say action) and any prose outside a JSON
 * object. JSON syntax, other fields and code fences are dropped. Pieces may
 * split anywhere; only an unfinished escape or backtick run is held back.
 */
public class PlainTextFilter {

	/** Brace depth outside strings; 0 means prose. */
	private int depth;
	private boolean inString;
	/** The string being read is a key (else a value). */
	private boolean readingKey;
	/** The string being read is the value of "text", so it is shown. */
	private boolean showing;
	private boolean expectValue;
	private final StringBuilder key = new StringBuilder();
	private String lastKey;
	/** An escape sequence not yet complete, e.g. a backslash alone, or one with u00. */
	private final StringBuilder escape = new StringBuilder();
	/** Backticks seen in prose that may open a code fence. */
	private int ticks;
	/** Dropping the rest of a code-fence line. */
	private boolean skipLine;

	/** The readable part of {@code token}, possibly empty. */
	public String feed(String token) {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < token.length(); i++) {
			char c = token.charAt(i);
			if (inString) {
				inString(c, out);
			} else if (depth > 0) {
				inObject(c);
			} else if (skipLine) {
				skipLine = c != '\n';
			} else if (c == '`') {
				if (++ticks == 3) {
					ticks = 0;
					skipLine = true;
				}
			} else {
				out.append("`".repeat(ticks));
				ticks = 0;
				if (c == '{') {
					depth = 1;
					expectValue = false;
				} else {
					out.append(c);
				}
			}
		}
		return out.toString();
	}

	/** Whatever was held back; resets for the next reply. */
	public String endTurn() {
		String rest = depth == 0 ? "`".repeat(ticks) : "";
		depth = 0;
		inString = readingKey = showing = expectValue = skipLine = false;
		key.setLength(0);
		escape.setLength(0);
		lastKey = null;
		ticks = 0;
		return rest;
	}

	private void inObject(char c) {
		switch (c) {
		case '"':
			inString = true;
			readingKey = !expectValue;
			showing = expectValue && "text".equals(lastKey);
			key.setLength(0);
			break;
		case ':': expectValue = true; break;
		case ',': expectValue = false; break;
		case '{': depth++; expectValue = false; break;
		case '}': depth--; expectValue = false; break;
		default: break;
		}
	}

	private void inString(char c, StringBuilder out) {
		if (escape.length() > 0) {
			escape.append(c);
			boolean unicode = escape.charAt(1) == 'u';
			if (unicode && escape.length() < 6) return;
			char decoded;
			if (unicode) {
				try {
					decoded = (char) Integer.parseInt(escape.substring(2), 16);
				} catch (NumberFormatException e) {
					decoded = '?';
				}
			} else {
				decoded = Json.unescape(c);
			}
			escape.setLength(0);
			emit(decoded, out);
		} else if (c == '\\') {
			escape.append(c);
		} else if (c == '"') {
			inString = false;
			if (readingKey) lastKey = key.toString();
			else expectValue = false;
		} else {
			emit(c, out);
		}
	}

	private void emit(char c, StringBuilder out) {
		if (showing) out.append(c);
		else if (readingKey) key.append(c);
	}
}
