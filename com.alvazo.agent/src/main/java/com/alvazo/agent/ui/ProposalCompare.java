package com.alvazo.agent.ui;

import com.alvazo.agent.core.EditProposal;
import com.alvazo.agent.core.ProjectContext;
import com.alvazo.agent.core.ProposalHub;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.CompareEditorInput;
import org.eclipse.compare.CompareUI;
import org.eclipse.compare.IEncodedStreamContentAccessor;
import org.eclipse.compare.ITypedElement;
import org.eclipse.compare.structuremergeviewer.DiffNode;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;

/**
 * The rich <b>Compare Editor</b> (side-by-side, syntax-highlighted) used to review a proposal.
 *
 * The input exposes the correct sides for each operation:
 *
 * <ul>
 *   <li>normal <b>edit</b>: the file on disk while pending, otherwise the content before the change,
 *       vs the proposed content;</li>
 *   <li>proposed <b>new file</b>: empty vs the content being created;</li>
 *   <li><b>rename</b>: old content vs the content at the new path;</li>
 *   <li><b>delete</b>: the file that will be removed vs empty.</li>
 * </ul>
 */
public final class ProposalCompare {

	private ProposalCompare() {
	}

	/**
	 * Opens the side-by-side compare editor for {@code proposal} on {@code page}, or through
	 * {@link CompareUI#openCompareEditor} when there is no page. If an edit has no differences, an
	 * information dialog is shown instead.
	 */
	public static void open(IWorkbenchPage page, Shell shell, EditProposal proposal) {
		// A null proposal opens nothing.
		if (proposal == null) {
			return;
		}
		ProjectContext ctx = contextFor(proposal);
		Sides s = sidesFor(proposal, ctx);
		// Renames and deletes always open, because the change is the path or the removal itself.
		// Without this, a rename with unchanged content, or deleting an empty file, would report
		// "No differences". For edits, a null side counts as "", and "\r\n" and "\n" endings
		// compare equal.
		if (!proposal.isRename() && !proposal.isDelete() && normalize(s.left).equals(normalize(s.right))) {
			MessageDialog.openInformation(shell, "AlvaZo Agent \u2014 Compare", "No differences: "
					+ proposal.getPath() + " on disk already matches this proposal."
					+ (proposal.getStatus() == EditProposal.Status.PENDING
							? "\n\nIt may have been applied already, or written by an earlier proposal."
							: ""));
			return;
		}
		Input input = new Input(proposal, s);
		if (page != null) {
			CompareUI.openCompareEditorOnPage(input, page);
		} else {
			CompareUI.openCompareEditor(input);
		}
	}

	/** The project context the hub records for {@code p}. */
	static ProjectContext contextFor(EditProposal p) {
		return ProposalHub.getInstance().contextFor(p);
	}

	/** The two diff sides for a proposal, with their labels and the target file name. */
	static Sides sidesFor(EditProposal p, ProjectContext ctx) {
		boolean pending = p.getStatus() == EditProposal.Status.PENDING;
		String onDisk = ctx == null ? null : ctx.readFile(p.getPath());
		String base = p.getBaseContent();
		// While pending, the disk content is what applying would replace, so it comes first. Once
		// decided, the disk may already hold the result, so the recorded base content is
		// preferred. Either falls back to the other when null.
		String before = pending ? firstNonNull(onDisk, base) : firstNonNull(base, onDisk);
		String leftLabel;
		// A new file, or no content found either way, shows an empty left side.
		if (p.isCreatesFile() || before == null) {
			leftLabel = p.getPath() + " (does not exist yet)";
			before = "";
		} else {
			leftLabel = p.getPath() + (pending ? " (on disk now)" : " (before the change)");
		}
		String after, rightLabel;
		if (p.isDelete()) {
			after = "";
			rightLabel = p.getPath() + " (deleted by the proposal)";
		} else if (p.isRename()) {
			// A rename without new content shows the same text on both sides; only the right label
			// reports the move.
			after = p.getNewContent() != null ? p.getNewContent() : before;
			rightLabel = p.getNewPath()
					+ (p.getNewContent() != null ? " (proposed, moved)" : " (moved, content unchanged)");
		} else {
			after = p.getNewContent() == null ? "" : p.getNewContent();
			rightLabel = p.getPath() + " (proposed by AlvaZo Agent)";
		}
		String target = p.getTargetPath();
		// With no '/', lastIndexOf gives -1 and the whole path is used: "src/a/B.java" gives
		// "B.java", and "B.java" stays "B.java".
		String fileName = target.substring(target.lastIndexOf('/') + 1);
		return new Sides(leftLabel, before, rightLabel, after, fileName);
	}

	private static String firstNonNull(String a, String b) {
		return a != null ? a : b;
	}

	/** Line ending is not what we review; normalize before comparing for the "no differences" check. */
	private static String normalize(String s) {
		// "\r\n" is replaced first so it becomes one "\n" rather than two. For example, "a\r\nb",
		// "a\rb" and "a\nb" all compare equal.
		return s == null ? "" : s.replace("\r\n", "\n").replace('\r', '\n');
	}

	/** The two compare sides, with labels. */
	record Sides(String leftLabel, String left, String rightLabel, String right, String fileName) {
	}

	/** A typed, encoded text stream the structure-diff viewer can render. */
	private static final class Side implements ITypedElement, IEncodedStreamContentAccessor {
		private final String name;
		private final String type;
		private final byte[] bytes;

		Side(String name, String type, String text) {
			this.name = name;
			this.type = type;
			// The text is encoded once as UTF-8, the same charset getCharset reports, so the
			// viewer decodes what was encoded. Null text becomes an empty side.
			this.bytes = (text == null ? "" : text).getBytes(StandardCharsets.UTF_8);
		}

		@Override public String getName() { return name; }
		@Override public Image getImage() { return null; }
		@Override public String getType() { return type; }
		/**
		 * A new stream on each call, so the viewer can read the contents more than once.
		 */
		@Override public InputStream getContents() { return new ByteArrayInputStream(bytes); }
		@Override public String getCharset() { return StandardCharsets.UTF_8.name(); }
	}

	/** The compare-editor input: left vs right, labelled, read-only. */
	private static final class Input extends CompareEditorInput {
		private final EditProposal proposal;
		private final EditProposal.Status status;
		private final Sides sides;

		Input(EditProposal proposal, Sides sides) {
			// The labels and read-only flags have to exist before the superclass is constructed,
			// hence the static builder.
			super(configuration(sides));
			this.proposal = proposal;
			// Captured at open time so equals can tell an editor opened before a status change
			// from one opened after it.
			this.status = proposal.getStatus();
			this.sides = sides;
			setTitle("AlvaZo: " + sides.fileName());
		}

		private static CompareConfiguration configuration(Sides s) {
			CompareConfiguration cc = new CompareConfiguration();
			cc.setLeftLabel(s.leftLabel());
			cc.setRightLabel(s.rightLabel());
			cc.setLeftEditable(false);
			cc.setRightEditable(false);
			return cc;
		}

		@Override
		protected Object prepareInput(IProgressMonitor monitor) {
			int dot = sides.fileName().lastIndexOf('.');
			// The file extension selects the viewer's content type: "Foo.java" gives "java". No
			// dot, or a trailing dot as in "Makefile" or "a.", gives "txt".
			String type = dot >= 0 && dot < sides.fileName().length() - 1
					? sides.fileName().substring(dot + 1) : "txt";
			return new DiffNode(new Side(sides.leftLabel(), type, sides.left()),
					new Side(sides.rightLabel(), type, sides.right()));
		}

		@Override
		public String getToolTipText() {
			return "AlvaZo Agent proposal: " + sides.leftLabel() + " \u2194 " + sides.rightLabel();
		}

		@Override
		public boolean equals(Object o) {
			// The proposal is compared by identity, never by content, so two distinct proposals
			// for the same file stay separate editors.
			return o instanceof Input other
					&& other.proposal == proposal
					&& other.status == status; // a status change makes it a different input
		}

		@Override
		public int hashCode() {
			// Uses the identity hash, consistent with the == comparison in equals.
			return System.identityHashCode(proposal) * 31 + status.hashCode();
		}
	}
}
