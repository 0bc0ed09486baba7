package com.alvazo.agent.ui;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * Agent perspective: the Project Explorer on the left, the chat panel on the right, and the
 * pending-changes list, the skills list and the stock Problems view stacked at the bottom.
 */
public class AgentPerspective implements IPerspectiveFactory {

    public static final String ID = "com.alvazo.agent.perspective";

    @Override
    public void createInitialLayout(IPageLayout layout) {
        String editor = layout.getEditorArea();

        // The 0.18 ratio gives the Project Explorer the left 18% of the editor area.
        layout.addView(IPageLayout.ID_PROJECT_EXPLORER, IPageLayout.LEFT, 0.18f, editor);
        // This splits what remains of the editor area, so the editor keeps the left 70% and the
        // chat view gets the rest.
        layout.addView(ChatView.ID, IPageLayout.RIGHT, 0.70f, editor);

        // This is created after the side views, so the folder sits only under the editor column
        // and takes its bottom 28%.
        IFolderLayout bottom = layout.createFolder("com.alvazo.agent.bottom", IPageLayout.BOTTOM, 0.72f, editor);
        bottom.addView(ChangesView.ID);
        bottom.addView(SkillsView.ID);
        bottom.addView(IPageLayout.ID_PROBLEM_VIEW);

        layout.addShowViewShortcut(ChatView.ID);
        layout.addShowViewShortcut(ChangesView.ID);
        layout.addShowViewShortcut(SkillsView.ID);
    }
}
