package com.ixvorix.azt.test.config.logic;

import at.allianz.a3k.base.StringUtil;
import at.allianz.a3k.logic.ApplicationVersion;
import at.allianz.gfb.core.logik.application.configuration.AbsKernApplication;

import com.ixvorix.azt.test.config.Activator;

import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

/**
 * Version Classe.
 * 
 * 
 */
public class AZTApplication extends AbsKernApplication {

	private static final String COMPANY_NAME = "Allianz";

	/**
	 * Key Auswahl per Kommandozeile
	 */
	private static final String CONFIGURATION_KEY_CURRENT_USER = "HKEY_CURRENT_USER\\SOFTWARE";

	private static final String CONFIGURATION_KEY_LOCAL_MACHINE = "HKEY_LOCAL_MACHINE\\SOFTWARE";

	private static final String APP_NAME = "WEBSERVICE";

	/** version (bundle version). */
	private final String applicationVersion;
	/** version (object). */
	private final ApplicationVersion version;

	private static final String REGISTERED_COMPANY_NAME = "Allianz";

	/**
	 * Decides if the intial user config is taken from User or the Machine
	 * Config.
	 * 
	 * @return returns the request responsible key.
	 */
	private static String getConfigurationKey() {
		String ret = null;
		// The "/CURRENTUSER" argument selects the current-user key. Without it the local-machine
		// key is used.
		if (StringUtil.contains(Platform.getCommandLineArgs(), "/CURRENTUSER",
				false)) {
			ret = CONFIGURATION_KEY_CURRENT_USER;
		} else {
			ret = CONFIGURATION_KEY_LOCAL_MACHINE;
		}
		return ret;
	}

	public AZTApplication() {
		// getConfigurationKey must be static because it runs before the superclass constructor.
		// Both calls return the same key.
		super(APP_NAME, COMPANY_NAME, COMPANY_NAME, getConfigurationKey(),
				getConfigurationKey());

		// Die Version wird aus der MANIFEST.MF geholt
		final Bundle bundle = Platform.getBundle(Activator.PLUGIN_ID);
		// Throws NullPointerException if the bundle is not installed or its manifest has no
		// Bundle-Version header.
		this.applicationVersion = bundle.getHeaders().get("Bundle-Version")
				.toString();
		this.version = new ApplicationVersion(bundle.getHeaders()
				.get("Bundle-Version").toString(),
				getCoreVersionObject().getDbVersion(),
				getCoreVersionObject().getGgrlVersion());

	}

	public String getVersion() {
		return this.applicationVersion;
	}

	public ApplicationVersion getVersionObject() {
		return this.version;
	}

}
