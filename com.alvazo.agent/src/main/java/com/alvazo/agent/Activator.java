package com.alvazo.agent;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/** The bundle's plug-in: shared preference store, log and images. */
public class Activator extends AbstractUIPlugin {

	public static final String PLUGIN_ID = "com.alvazo.agent";

	private static Activator plugin;

	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}

	/** The shared instance. */
	public static Activator getDefault() {
		return plugin;
	}
}
