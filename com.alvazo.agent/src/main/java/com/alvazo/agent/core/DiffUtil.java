package com.alvazo.agent.core;

import java.util.ArrayList;
import java.util.List;

/** Line-based unified diff for proposal previews. */
public final class DiffUtil {

	private static final int CONTEXT = 3;
	/** Above this many LCS cells, the changed middle is shown as removed then added. */
	private static final long MAX_CELLS = 4_000_000L;

	private DiffUtil() {}

	/**
	 * Hunks headed {@code @@ -a,b +c,d @@}, lines prefixed with ' ', '-' or '+'; empty when the
	 * texts are equal. Null reads as empty; CRLF and LF lines compare equal.
	 */
	public static String unified(String oldText, String newText) {
		String[] a = lines(oldText);
		String[] b = lines(newText);
		int pre = 0;
		while (pre < a.length && pre < b.length && a[pre].equals(b[pre])) pre++;
		int suf = 0;
		while (suf < a.length - pre && suf < b.length - pre
				&& a[a.length - 1 - suf].equals(b[b.length - 1 - suf])) suf++;

		List<String> ops = new ArrayList<>();
		for (int i = 0; i < pre; i++) ops.add(" " + a[i]);
		int n = a.length - pre - suf;
		int m = b.length - pre - suf;
		if ((long) n * m <= MAX_CELLS) {
			// lcs[i][j]: longest common subsequence of a[pre+i..] and b[pre+j..] within the middle.
			int[][] lcs = new int[n + 1][m + 1];
			for (int i = n - 1; i >= 0; i--) {
				for (int j = m - 1; j >= 0; j--) {
					lcs[i][j] = a[pre + i].equals(b[pre + j]) ? lcs[i + 1][j + 1] + 1
							: Math.max(lcs[i + 1][j], lcs[i][j + 1]);
				}
			}
			int i = 0, j = 0;
			while (i < n || j < m) {
				if (i < n && j < m && a[pre + i].equals(b[pre + j])) {
					ops.add(" " + a[pre + i++]);
					j++;
				} else if (i < n && (j == m || lcs[i + 1][j] >= lcs[i][j + 1])) {
					ops.add("-" + a[pre + i++]);
				} else {
					ops.add("+" + b[pre + j++]);
				}
			}
		} else {
			for (int i = 0; i < n; i++) ops.add("-" + a[pre + i]);
			for (int j = 0; j < m; j++) ops.add("+" + b[pre + j]);
		}
		for (int i = a.length - suf; i < a.length; i++) ops.add(" " + a[i]);

		StringBuilder out = new StringBuilder();
		int k = 0;
		while (k < ops.size()) {
			if (ops.get(k).charAt(0) == ' ') {
				k++;
				continue;
			}
			int start = Math.max(0, k - CONTEXT);
			int last = k;
			for (int x = k + 1; x < ops.size() && x <= last + 2 * CONTEXT; x++) {
				if (ops.get(x).charAt(0) != ' ') last = x;
			}
			int end = Math.min(ops.size(), last + CONTEXT + 1);
			int oldBefore = 0, newBefore = 0, oldCount = 0, newCount = 0;
			for (int x = 0; x < end; x++) {
				char kind = ops.get(x).charAt(0);
				boolean inHunk = x >= start;
				if (kind != '+') {
					if (inHunk) oldCount++; else oldBefore++;
				}
				if (kind != '-') {
					if (inHunk) newCount++; else newBefore++;
				}
			}
			out.append("@@ -").append(oldBefore + (oldCount > 0 ? 1 : 0)).append(',').append(oldCount)
					.append(" +").append(newBefore + (newCount > 0 ? 1 : 0)).append(',').append(newCount)
					.append(" @@\n");
			for (int x = start; x < end; x++) out.append(ops.get(x)).append('\n');
			k = end;
		}
		return out.toString();
	}

	private static String[] lines(String text) {
		if (text == null || text.isEmpty()) return new String[0];
		String[] parts = text.split("\r?\n", -1);
		// A final newline ends the last line rather than starting an empty one.
		return text.endsWith("\n") ? java.util.Arrays.copyOf(parts, parts.length - 1) : parts;
	}
}
