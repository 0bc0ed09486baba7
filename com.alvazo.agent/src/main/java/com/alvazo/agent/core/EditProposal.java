package com.alvazo.agent.core;

/**
 * One proposed file change: a modify, a new file (when
 * {@link #isCreatesFile()} is true), a delete or a rename. Holds the
 * model's full rewrite of the file plus the model's rationale.
 *
 * Status starts at PENDING and moves to APPLIED, REJECTED, FAILED or
 * REVERTED as the change is handled.
 */
public class EditProposal {

	/**
	 * setStatus does not enforce transitions; any state can be set from any other.
	 */
	public enum Status { PENDING, APPLIED, REJECTED, FAILED, REVERTED }

	private final String path;
	private final String newContent;
	private final String rationale;
	private final boolean createsFile;
	/** DELETE FILE — remove the file at {@code path}. When true, {@link #newContent} is null. */
	private final boolean isDelete;
	/** RENAME FILE — move {@code path} to {@code newPath}. When true, {@link #newContent} may also be non-null (the model can rewrite the moved file). */
	private final boolean isRename;
	private final String newPath;
	private Status status = Status.PENDING;
	/**
	 * Snapshot of the target's content before applying. Applying overwrites
	 * the file, so revert needs this to put back what was there.
	 */
	private String baseContent;
	/** The project this edit targets. */
	private volatile ProjectContext context;

	/** MODIFY or NEW FILE — full rewrite of one existing/new file. */
	public EditProposal(String path, String newContent, String rationale, boolean createsFile) {
		// Both flags are false, so EditApplier takes the modify/new-file write path, which needs a
		// non-null newContent.
		this.path = path;
		this.newContent = newContent;
		this.rationale = rationale;
		this.createsFile = createsFile;
		this.isDelete = false;
		this.isRename = false;
		this.newPath = null;
	}

	/** DELETE FILE — remove {@code path}, with the model's free-form rationale. */
	public static EditProposal delete(String path, String rationale) {
		// newContent is always null for a delete; preview and apply depend on that.
		return new EditProposal(path, /* newContent */ null, rationale, /* createsFile */ false, /* isDelete */ true, /* isRename */ false, /* newPath */ null);
	}

	/**
	 * RENAME FILE — move {@code oldPath} to {@code newPath}. Pass {@code newContent}
	 * when the model also rewrote the file's content; null leaves it unchanged.
	 */
	public static EditProposal rename(String oldPath, String newPath, String newContent, String rationale) {
		// createsFile is false, and revert tests isRename before isCreatesFile anyway.
		return new EditProposal(oldPath, newContent, rationale, /* createsFile */ false, /* isDelete */ false, /* isRename */ true, newPath);
	}

	private EditProposal(String path, String newContent, String rationale, boolean createsFile,
					boolean isDelete, boolean isRename, String newPath) {
		this.path = path;
		this.newContent = newContent;
		this.rationale = rationale;
		this.createsFile = createsFile;
		this.isDelete = isDelete;
		this.isRename = isRename;
		this.newPath = newPath;
	}

	/** Target file path. */
	public String getPath() { return path; }

	/** Full file content as proposed by the model. */
	public String getNewContent() { return newContent; }

	/** The model's free-form rationale. */
	public String getRationale() { return rationale; }

	/** True when the target does not yet exist. */
	public boolean isCreatesFile() { return createsFile; }

	/** True when this proposal asks for the file at {@link #getPath()} to be deleted. {@link #getNewContent()} is null in this case. */
	public boolean isDelete() { return isDelete; }

	/** True when this proposal asks for the file at {@link #getPath()} to be moved to {@link #getNewPath()}. May also carry rewritten content via {@link #getNewContent()}. */
	public boolean isRename() { return isRename; }

	/** Destination path of a rename, or null when {@link #isRename()} is false. */
	public String getNewPath() { return newPath; }

	public Status getStatus() { return status; }

	/** Snapshot of the target's pre-apply content (null when none was captured). */
	public String getBaseContent() { return baseContent; }

	/** Store the pre-apply snapshot. */
	public void setBaseContent(String baseContent) { this.baseContent = baseContent; }

	public void setStatus(Status status) { this.status = status; }

	/** The project this edit targets. */
	public ProjectContext getContext() { return context; }

	/** Bind the target project. */
	public void setContext(ProjectContext context) { this.context = context; }

	/**
	 * The path that will exist after this proposal is applied.
	 * For a rename that is the DESTINATION ({@link #getNewPath()}); for modify /
	 * new file / delete it is {@link #getPath()}.
	 */
	public String getTargetPath() { return isRename ? newPath : path; }

	/**
	 * Plain-text preview of the change. A MODIFY gets a unified diff against
	 * the base snapshot, or {@code oldContent} when there is none; a NEW FILE
	 * shows its full body. {@code oldContent} is null when the file could not
	 * be read.
	 *
	 * <p>Always surfaces the rationale up top so the user reviews intent
	 * before code.</p>
	 */
	public String preview(String oldContent) {
		StringBuilder sb = new StringBuilder();
		if (isDelete) {
			sb.append("DELETE FILE: ").append(path).append('\n');
			if (rationale != null && !rationale.isBlank()) sb.append("Why: ").append(rationale).append('\n');
			// Show the content about to be removed.
			String base = baseContent != null ? baseContent : oldContent;
			sb.append('\n').append("--- content being removed ---\n").append(base == null ? "(file not found / already removed)" : base);
			return sb.toString();
		}
		if (isRename) {
			sb.append("RENAME: ").append(path).append(" -> ").append(newPath).append('\n');
			if (rationale != null && !rationale.isBlank()) sb.append("Why: ").append(rationale).append('\n');
			String base = baseContent != null ? baseContent : oldContent;
			if (newContent != null) {
				// Model rewrote the moved file too — show a diff vs the original.
				sb.append("Content also changes:\n\n").append(DiffUtil.unified(base, newContent));
			} else {
				sb.append('\n').append("--- content (unchanged by the move) ---\n").append(base == null ? "(file not found)" : base);
			}
			return sb.toString();
		}
		sb.append(createsFile ? "NEW FILE: " : "MODIFY: ").append(path).append('\n');
		if (rationale != null && !rationale.isBlank()) sb.append("Why: ").append(rationale).append('\n');
		String base = baseContent != null ? baseContent : oldContent;
		// A new file, or a modify with nothing to compare against, shows the full body instead of
		// a diff.
		if (!createsFile && base != null) {
			sb.append('\n').append(DiffUtil.unified(base, newContent));
		} else {
			// Limit -1 keeps trailing empty strings, so "a\nb\n" counts 3 lines and "" counts 1.
			sb.append("Lines: ").append(newContent.split("\n", -1).length).append("\n\n");
			sb.append("--- full content (new file) ---\n").append(newContent);
		}
		return sb.toString();
	}
}
