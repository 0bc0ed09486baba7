package com.alvazo.agent.core;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The agent's view of one workspace project: project-relative paths with
 * {@code /}, file reads in the file's own charset, listing, searching and
 * building.
 */
public class ProjectContext {

	private final IProject project;

	public ProjectContext(IProject project) {
		this.project = project;
	}

	public IProject getProject() {
		return project;
	}

	/** The project-relative file; it may not exist yet. */
	public IFile getFile(String path) {
		return project.getFile(path.startsWith("/") ? path.substring(1) : path);
	}

	/** The file's text, or null when it does not exist or can't be read. */
	public String readFile(String path) {
		try {
			IFile file = getFile(path);
			if (!file.exists()) return null;
			try (InputStream in = file.getContents(true)) {
				return new String(in.readAllBytes(), Charset.forName(file.getCharset()));
			}
		} catch (CoreException | IOException | RuntimeException e) {
			return null;
		}
	}

	/** Every file of the project (derived output left out), project-relative and sorted. */
	public List<String> listFiles() {
		List<String> out = new ArrayList<>();
		try {
			project.accept(proxy -> {
				if (proxy.isDerived()) return false;
				if (proxy.getType() == IResource.FILE) {
					out.add(proxy.requestResource().getProjectRelativePath().toString());
				}
				return true;
			}, IResource.NONE);
		} catch (CoreException e) {
			// a closed or missing project lists nothing
		}
		Collections.sort(out);
		return out;
	}

	/** Matching lines as {@code path:line: text}, at most {@code maxHits} (then a last line says so). */
	public List<String> searchFiles(String query, boolean regex, int maxHits) {
		Pattern pattern;
		try {
			pattern = regex ? Pattern.compile(query) : null;
		} catch (PatternSyntaxException e) {
			return List.of("Invalid regex: " + e.getDescription());
		}
		String needle = query.toLowerCase(Locale.ROOT);
		List<String> hits = new ArrayList<>();
		for (String path : listFiles()) {
			String text = readFile(path);
			if (text == null || text.indexOf('\0') >= 0) continue; // unreadable or binary
			String[] lines = text.split("\\R", -1);
			for (int i = 0; i < lines.length; i++) {
				boolean match = regex ? pattern.matcher(lines[i]).find()
						: lines[i].toLowerCase(Locale.ROOT).contains(needle);
				if (!match) continue;
				if (hits.size() == maxHits) {
					hits.add("(more matches not shown — only the first " + maxHits + " are listed)");
					return hits;
				}
				hits.add(path + ":" + (i + 1) + ": " + lines[i].trim());
			}
		}
		return hits;
	}

	/** Short description for the system prompt, e.g. "Java (Maven)", "Java", "Gradle", "General". */
	public String describeProjectType() {
		boolean java;
		try {
			java = project.hasNature("org.eclipse.jdt.core.javanature");
		} catch (CoreException e) {
			java = false;
		}
		String build = project.getFile("pom.xml").exists() ? "Maven"
				: project.getFile("build.gradle").exists() || project.getFile("build.gradle.kts").exists()
						? "Gradle" : null;
		if (java) return build == null ? "Java" : "Java (" + build + ")";
		return build == null ? "General" : build;
	}

	/** Builds the project, then returns its error markers as {@code path:line: message}. */
	public List<String> buildAndCollectErrors(IProgressMonitor monitor) throws CoreException {
		project.build(IncrementalProjectBuilder.INCREMENTAL_BUILD, monitor);
		List<String> errors = new ArrayList<>();
		for (IMarker m : project.findMarkers(IMarker.PROBLEM, true, IResource.DEPTH_INFINITE)) {
			if (m.getAttribute(IMarker.SEVERITY, -1) == IMarker.SEVERITY_ERROR) {
				errors.add(m.getResource().getProjectRelativePath() + ":"
						+ m.getAttribute(IMarker.LINE_NUMBER, 0) + ": " + m.getAttribute(IMarker.MESSAGE, ""));
			}
		}
		return errors;
	}
}
