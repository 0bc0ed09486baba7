package com.alvazo.agent.core;

import com.alvazo.agent.Activator;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Writes an {@link EditProposal} to the workspace (or reverts it) inside a
 * user-visible {@link WorkspaceJob}.
 *
 * Batch apply uses a {@link SubMonitor} so the user can cancel a long
 * run between files; edits already applied stay applied.
 */
public class EditApplier {

	/** Called once when a single apply or revert finishes. */
	public interface Callback {
		/**
		 * Runs on the job's worker thread, not the UI thread. On success the message is "Deleted",
		 * "Renamed" or "Applied"; otherwise it is the failure text.
		 */
		void done(EditProposal proposal, boolean success, String message);
	}

	/** Called live as a batch runs, then once at the end. */
	public interface BulkCallback {
		/** One proposal finished. success=false carries the reason. */
		void progress(EditProposal proposal, boolean success, String message);

		/**
		 * The whole run ended. cancelled=true when stopped early via the
		 * progress monitor; applied counts only successful writes.
		 */
		void finished(int applied, List<String> failures, boolean cancelled);
	}

	/**
	 * Returns at once. The write happens later in a workspace job, and the proposal's status is
	 * already final when the callback runs.
	 */
	public void apply(ProjectContext ctx, EditProposal proposal, Callback cb) {
		WorkspaceJob job = new WorkspaceJob("AlvaZo Agent: apply " + proposal.getPath()) {
			@Override
			public IStatus runInWorkspace(IProgressMonitor monitor) {
				Exception error = applyOne(ctx, proposal, monitor);
				if (cb != null) {
					cb.done(proposal, error == null, error == null
							? doneWord(proposal) : messageOf(error));
				}
				// An ERROR status lets the job framework report the failure as well as the
				// callback.
				return error == null ? Status.OK_STATUS
						: new Status(IStatus.ERROR, Activator.PLUGIN_ID,
								"Failed to apply change to " + proposal.getPath(), error);
			}
		};
		// A user job is shown with a progress dialog the user can cancel or send to the
		// background.
		job.setUser(true);
		job.schedule();
	}

	/**
	 * Apply a batch of proposals as one workspace job with a progress/cancel
	 * bar. Pending proposals are applied in order; anything no longer pending
	 * is skipped. Per-proposal results stream to {@link BulkCallback#progress};
	 * the run ends with {@link BulkCallback#finished}. Cancelling stops before
	 * the next file and leaves already-applied edits in place.
	 */
	public void applyAll(List<EditProposal> proposals, BulkCallback cb) {
		// The copy fixes the batch contents and size, so later changes to the caller's list cannot
		// alter the job name, the work total or the loop.
		final List<EditProposal> todo = new ArrayList<>(proposals);
		WorkspaceJob job = new WorkspaceJob("AlvaZo Agent: apply " + todo.size() + " changes") {
			@Override
			public IStatus runInWorkspace(IProgressMonitor monitor) {
				// One work unit per proposal, skipped ones included. For example, 5 proposals with
				// 2 skipped still tick 5 units, so the bar reaches the end.
				SubMonitor sub = SubMonitor.convert(monitor, "Applying " + todo.size() + " changes", todo.size());
				int applied = 0;
				List<String> failures = new ArrayList<>();
				boolean cancelled = false;
				try {
					for (EditProposal p : todo) {
						// Cancellation is seen only between proposals, so a write already under
						// way always completes.
						if (sub.isCanceled()) {
							cancelled = true;
							break;
						}
						sub.subTask(p.getTargetPath());
						// Skip anything whose status changed since the batch was built.
						if (p.getStatus() != EditProposal.Status.PENDING) {
							sub.worked(1);
							continue;
						}
						// Route to the project that authored this edit.
						ProjectContext ctx = ProposalHub.getInstance().contextFor(p);
						// applyOne is not called when ctx is null, so the status below must be set
						// here instead.
						Exception error = (ctx == null)
								? new IllegalStateException("no project is associated with this change")
								: applyOne(ctx, p, sub.newChild(1));
						if (ctx == null) {
							// No project to write into: mark it FAILED.
							p.setStatus(EditProposal.Status.FAILED);
						}
						// Skipped proposals count as neither applied nor failed.
						if (error == null) {
							applied++;
						} else {
							failures.add(p.getPath() + ": " + messageOf(error));
						}
						cb.progress(p, error == null, error == null
								? doneWord(p) : messageOf(error));
					}
				} finally {
					// The finally block makes finished fire exactly once, even if a progress
					// callback throws.
					cb.finished(applied, failures, cancelled);
				}
				// Always OK; per-proposal failures reach the user only through the callback.
				return Status.OK_STATUS;
			}
		};
		job.setUser(true);
		job.schedule();
	}

	/** Apply one proposal. Returns the failure reason, null when it wrote. */
	private Exception applyOne(ProjectContext ctx, EditProposal proposal, IProgressMonitor monitor) {
		try {
			IFile file = ctx.getFile(proposal.getPath());
			// The factories set at most one of delete and rename, so this order never hides the
			// other kind.
			if (proposal.isDelete()) {
				// DELETE FILE. The local history keeps a copy; revert relies on
				// the proposal's captured base content.
				if (file.exists()) {
					// A file that is already gone is not an error; the proposal still becomes
					// APPLIED.
					file.delete(true /* force */, true /* keepHistory */, monitor);
				}
			} else if (proposal.isRename()) {
				// RENAME: path=old, newPath=new path. If the model also
				// returned content, write it to the NEW path after the move.
				// Make sure the destination's parent folder exists first.
				IFile dest = ctx.getFile(proposal.getNewPath());
				ensureParentExists(dest, monitor);
				IPath destPath = dest.getFullPath();
				file.move(destPath, true /* force */, true /* keepHistory */, monitor);
				if (proposal.getNewContent() != null) {
					byte[] bytes = proposal.getNewContent().getBytes(StandardCharsets.UTF_8);
					// Content is written after the move so it lands at the new path. With
					// force=false the write fails if the file is out of sync with the local file
					// system.
					dest.setContents(new ByteArrayInputStream(bytes), false, true, monitor);
				}
			} else {
				// MODIFY or NEW FILE — same write path; set the contents if the
				// file exists, create it otherwise. Creating in a nonexistent
				// folder fails ("parent does not exist"), so make sure the
				// parent chain is in place first.
				ensureParentExists(file, monitor);
				// A null newContent throws NullPointerException here, which the catch below turns
				// into FAILED.
				byte[] bytes = proposal.getNewContent().getBytes(StandardCharsets.UTF_8);
				// Existence decides between write and create; the createsFile flag is not
				// consulted.
				if (file.exists()) {
					file.setContents(new ByteArrayInputStream(bytes), false, true, monitor);
				} else {
					file.create(new ByteArrayInputStream(bytes), false, monitor);
				}
			}
			// APPLIED is set only after every write for this proposal has succeeded.
			proposal.setStatus(EditProposal.Status.APPLIED);
			return null;
		} catch (CoreException | RuntimeException e) {
			proposal.setStatus(EditProposal.Status.FAILED);
			return e;
		}
	}

	private static String doneWord(EditProposal p) {
		return p.isDelete() ? "Deleted" : p.isRename() ? "Renamed" : "Applied";
	}

	/**
	 * Falls back to toString when there is no message, so a bare NullPointerException still shows
	 * its class name.
	 */
	private static String messageOf(Exception e) {
		return e.getMessage() != null ? e.getMessage() : e.toString();
	}

	/**
	 * Put the target of a change back as it was BEFORE this proposal applied
	 * (the inverse of {@link #apply}), from the snapshot in the proposal.
	 * One workspace job:
	 * <ul>
	 * <li>delete -> re-create the file with its prior content; needs
	 * {@code baseContent}.</li>
	 * <li>rename -> move newPath back to path, then restore the original content
	 * if the model also edited it.</li>
	 * <li>new file -> delete the file apply made.</li>
	 * <li>modify -> write {@code baseContent} back in place.</li>
	 * </ul>
	 */
	public void revert(ProjectContext ctx, EditProposal proposal, Callback cb) {
		WorkspaceJob job = new WorkspaceJob("AlvaZo Agent: revert " + proposal.getPath()) {
			@Override
			public IStatus runInWorkspace(IProgressMonitor monitor) {
				try {
					String base = proposal.getBaseContent();
					IFile file = ctx.getFile(proposal.getPath());
					if (proposal.isDelete()) {
						// An early fail leaves the status unchanged, neither REVERTED nor FAILED.
						if (base == null) return fail(proposal, "No snapshot of the deleted content — cannot revert");
						ensureParentExists(file, monitor);
						if (file.exists()) file.setContents(bytes(base), false, true, monitor);
						else file.create(bytes(base), false, monitor);
					} else if (proposal.isRename()) {
						IFile dest = ctx.getFile(proposal.getNewPath());
						if (!dest.exists()) return fail(proposal, proposal.getNewPath() + " no longer exists — cannot revert");
						ensureParentExists(file, monitor);
						dest.move(file.getFullPath(), true, true, monitor);
						// Without rewritten content, the move alone restores the file as it was.
						if (proposal.getNewContent() != null && base != null) file.setContents(bytes(base), false, true, monitor);
					} else if (proposal.isCreatesFile()) {
						// Missing file counts as already reverted.
						if (file.exists()) file.delete(true, true, monitor);
					} else {
						if (base == null) return fail(proposal, "No snapshot of the previous content — cannot revert");
						if (!file.exists()) return fail(proposal, proposal.getPath() + " no longer exists — cannot revert");
						file.setContents(bytes(base), false, true, monitor);
					}
					proposal.setStatus(EditProposal.Status.REVERTED);
					if (cb != null) cb.done(proposal, true, "Reverted");
					return Status.OK_STATUS;
				} catch (CoreException e) {
					if (cb != null) cb.done(proposal, false, e.getMessage());
					return new Status(IStatus.ERROR, Activator.PLUGIN_ID,
							"Failed to revert change to " + proposal.getPath(), e);
				}
			}
			// Reports through the callback and returns WARNING, and leaves the proposal's status
			// as it was.
			private IStatus fail(EditProposal p, String msg) {
				if (cb != null) cb.done(p, false, msg);
				return new Status(IStatus.WARNING, Activator.PLUGIN_ID, msg);
			}
		};
		job.setUser(true);
		job.schedule();
	}

	/**
	 * UTF-8, the same encoding apply writes with.
	 */
	private static ByteArrayInputStream bytes(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Walk the parent chain and create any missing folders. No-op when the
	 * parent already exists. Eclipse's create() fails with "parent does not
	 * exist" if the folder is missing, so that gap is closed here.
	 */
	private void ensureParentExists(IFile file, IProgressMonitor monitor) throws CoreException {
		IContainer parent = file.getParent();
		// A project or the workspace root as parent is never created here; only folders are.
		if (parent instanceof IFolder folder && !folder.exists()) {
			createFolderChain(folder, monitor);
		}
	}

	/**
	 * Recursion creates the outermost missing folder first. For a/b/c where only a exists, b is
	 * created, then c.
	 */
	private void createFolderChain(IFolder folder, IProgressMonitor monitor) throws CoreException {
		IContainer parent = folder.getParent();
		if (parent instanceof IFolder p && !p.exists()) {
			createFolderChain(p, monitor);
		}
		folder.create(false /* force */, true /* local */, monitor);
	}
}
