package com.alvazo.agent.prefs;

import com.alvazo.agent.Activator;
import com.alvazo.agent.core.AlvaZoConfig;

import java.util.Arrays;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.graphics.RGB;

/** Default values for every agent preference. */
public class PreferenceInitializer extends AbstractPreferenceInitializer {

    /**
     * Preference keys. The defaults for the endpoint and the default model
     * come from {@link AlvaZoConfig}.
     */
    public static final String P_ENDPOINT = "ollamaEndpoint";
    public static final String P_MODEL = "model";
    public static final String P_ALWAYS_CONFIRM = "alwaysConfirm";
    public static final String P_MAX_ITERATIONS = "maxIterations";
    public static final String P_CONNECT_TIMEOUT = "connectTimeoutSec";
    public static final String P_RESPONSE_TIMEOUT = "responseTimeoutMin";
    public static final String P_TEMPERATURE = "temperature";
    public static final String P_NUM_CTX = "numCtx";
    public static final String P_API_STYLE = "apiStyle";
    public static final String P_MAX_TOKENS = "maxTokens";
    public static final String P_LICENSE_KEY = "licenseKey";
    public static final String P_CHAT_FONT = "chatFont";
    /** RGB of the Text tab's agent messages. */
    public static final String P_CHAT_AGENT_COLOR = "chatAgentColor";
    /**
     * Models offered in the chat dropdown, newline-separated
     * (names must match what the server serves, e.g. {@code ollama list}).
     * Editable on the Models page.
     */
    public static final String P_MODELS = "models";

    /** Seed list for the Models preference, taken from AlvaZoConfig. */
    public static final String[] KNOWN_MODELS = AlvaZoConfig.modelsList();

    /** The dropdown list as the user curated it (blanks and duplicates dropped). */
    public static String[] models(IPreferenceStore store) {
        // Returns an empty array when the preference is empty.
        return splitModels(store.getString(P_MODELS));
    }

    /** Splits the stored newline-separated list; blanks and duplicates dropped, order kept. */
    public static String[] splitModels(String stored) {
        java.util.List<String> out = new java.util.ArrayList<>();
        if (stored != null)
            for (String line : stored.split("\\R")) {
                String name = line.trim();
                if (!name.isEmpty() && !out.contains(name)) out.add(name);
            }
        return out.toArray(new String[0]);
    }

    /** Inverse of {@link #splitModels} — what the Models page stores. */
    public static String joinModels(java.util.List<String> models) {
        return String.join("\n", models);
    }

    @Override
    public void initializeDefaultPreferences() {
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        store.setDefault(P_ENDPOINT, AlvaZoConfig.defaultEndpointUrl());
        store.setDefault(P_MODEL, AlvaZoConfig.defaultModel());
        // The seed list is joined in AlvaZoConfig's order.
        store.setDefault(P_MODELS, joinModels(Arrays.asList(KNOWN_MODELS)));
        store.setDefault(P_ALWAYS_CONFIRM, true);
        store.setDefault(P_MAX_ITERATIONS, 24);
        store.setDefault(P_CONNECT_TIMEOUT, 10);
        store.setDefault(P_RESPONSE_TIMEOUT, 10);
        store.setDefault(P_TEMPERATURE, "0.2");
        store.setDefault(P_NUM_CTX, 8192);
        store.setDefault(P_API_STYLE, AlvaZoConfig.defaultApiStyle());
        store.setDefault(P_MAX_TOKENS, 8192);
        store.setDefault(P_LICENSE_KEY, "");
        // Chat font default: the dialog font with AlvaZoConfig's name and size
        // overrides applied.
        store.setDefault(P_CHAT_FONT, "");
        // Replaces the empty default set just above with the computed font.
        PreferenceConverter.setDefault(store, P_CHAT_FONT, defaultChatFont());
        PreferenceConverter.setDefault(store, P_CHAT_AGENT_COLOR, defaultAgentColor());
    }

    /**
     * Expects "r,g,b" from config, for example "30,144,255". Fewer than three parts or a
     * non-number throws, and so does a component outside 0–255 when the RGB is built.
     */
    private static RGB defaultAgentColor() {
        String cfg = AlvaZoConfig.chatAgentColor();
        if (!cfg.isEmpty()) {
            String[] p = cfg.split(",");
            return new RGB(Integer.parseInt(p[0].trim()), Integer.parseInt(p[1].trim()),
                    Integer.parseInt(p[2].trim()));
        }
        return new RGB(0x1E, 0x90, 0xFF); // dodger blue
    }

    /** Base dialog font with config.properties overrides applied (families/size). */
    private static org.eclipse.swt.graphics.FontData[] defaultChatFont() {
        org.eclipse.swt.graphics.FontData[] base;
        // Any runtime failure falls back to a single 10-point normal entry.
        try {
            base = org.eclipse.jface.resource.JFaceResources.getDialogFont().getFontData();
        } catch (RuntimeException e) {
            base = new org.eclipse.swt.graphics.FontData[] {
                    new org.eclipse.swt.graphics.FontData("", 10, org.eclipse.swt.SWT.NORMAL) };
        }
        String name = AlvaZoConfig.chatFontName();
        int size = AlvaZoConfig.chatFontSize();
        // With no name and no positive size configured, the base font is returned unchanged.
        if (name.isEmpty() && size <= 0) return base;
        org.eclipse.swt.graphics.FontData[] out = new org.eclipse.swt.graphics.FontData[base.length];
        // Each entry keeps its style. An empty name keeps the base name and a size of 0 or less
        // keeps the base height; with size 12 set, a 9-point bold base becomes 12-point bold.
        for (int i = 0; i < base.length; i++) {
            org.eclipse.swt.graphics.FontData d = base[i];
            out[i] = new org.eclipse.swt.graphics.FontData(
                    name.isEmpty() ? d.getName() : name,
                    size > 0 ? size : d.getHeight(), d.getStyle());
        }
        return out;
    }

}
