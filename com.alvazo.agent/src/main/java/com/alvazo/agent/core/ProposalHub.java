package com.alvazo.agent.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The one shared list of proposals, in the order the agent made them, plus
 * the project and conversation of the chat that made them. Listeners are
 * told of every change, from whatever thread made it.
 */
public final class ProposalHub {

	/** Told whenever the proposals (or the skills) change. */
	public interface HubListener {
		void proposalsChanged();
	}

	private static final ProposalHub INSTANCE = new ProposalHub();

	private final List<EditProposal> proposals = new CopyOnWriteArrayList<>();
	private final List<HubListener> listeners = new CopyOnWriteArrayList<>();
	private volatile ProjectContext activeContext;
	private volatile List<OllamaClient.Message> conversation;

	private ProposalHub() {}

	public static ProposalHub getInstance() {
		return INSTANCE;
	}

	public void addListener(HubListener l) {
		listeners.add(l);
	}

	public void removeListener(HubListener l) {
		listeners.remove(l);
	}

	public void fire() {
		for (HubListener l : listeners) l.proposalsChanged();
	}

	public void add(EditProposal p) {
		proposals.add(p);
		fire();
	}

	/** A snapshot, in the order added. */
	public List<EditProposal> getProposals() {
		return List.copyOf(proposals);
	}

	/** Drops every proposal that is no longer PENDING. */
	public void clearResolved() {
		proposals.removeIf(p -> p.getStatus() != EditProposal.Status.PENDING);
		fire();
	}

	public void setActiveContext(ProjectContext ctx) {
		activeContext = ctx;
	}

	/** The proposal's own project, else the chat's active one. */
	public ProjectContext contextFor(EditProposal p) {
		ProjectContext own = p.getContext();
		return own != null ? own : activeContext;
	}

	public void setConversation(List<OllamaClient.Message> conversation) {
		this.conversation = conversation;
	}

	/**
	 * Queues {@code note} for the agent as a bracketed user message; the next task takes it in.
	 * A conversation without its system message at index 0 gets nothing.
	 */
	public void noteToConversation(String note) {
		List<OllamaClient.Message> c = conversation;
		if (c == null) return;
		synchronized (c) {
			if (!c.isEmpty()) c.add(new OllamaClient.Message("user", "[" + note + "]"));
		}
	}
}
