/*
 * Manages the plug-in life cycle and the services kept on its single instance. start creates the
 * logger and the ContextMap and records the bundle context, and stop releases everything passed to
 * registerReleasable, in registration order. The application context is built lazily on first
 * request from the extension registry and, if it is releasable, joins the same release list. The
 * static accessors read the instance stored by the constructor, so they work only between
 * construction and stop, which clears that instance.
 */
package com.ixvorix.azt.test.config;

import at.allianz.base.configuration.IReleaseable;
import at.allianz.base.jee.JEEApproved;

import com.ixvorix.azt.test.config.logic.ContextMap;
import com.ixvorix.azt.test.config.logic.DefaultApplicationContext;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.equinox.app.IApplicationContext;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends Plugin {

    public Activator() {
        // The platform constructs the activator once; storing it here lets the static getters
        // reach instance state.
        plugin = this;
    }

    /**
     * The plug-in ID
     */
    public static final String PLUGIN_ID = "com.ixvorix.azt.test.config";

    /**
     * The shared instance
     */
    @JEEApproved
    private static Activator plugin;
    
    private static BundleContext context;

    /*
     * (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
     */
    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        LOG = Logger.getLogger("a3k");
        contextMap = new ContextMap();
        // The map is registered so stop releases it together with any releasable application
        // context.
        registerReleasable(contextMap);
        Activator.context = context;
    }

    /*
     * (non-Javadoc)
     * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        // Locking the list stops a concurrent registerReleasable from changing it while it is
        // iterated and cleared.
        synchronized (releaseables) {
            for (IReleaseable x : releaseables)
                x.release();
            releaseables.clear();
        }
        contextMap = null;
        plugin = null;
        super.stop(context);
    }

    /**
     * Returns the shared instance
     * 
     * @return the shared instance
     */
    public static Activator getDefault() {
        return plugin;
    }

    private final List<IReleaseable> releaseables = new ArrayList<IReleaseable>(3);

    public void registerReleasable(IReleaseable object) {
        synchronized (releaseables) {
            releaseables.add(object);
        }
    }

    private ContextMap contextMap;

    public ContextMap getContextMap() {
        return contextMap;
    }

    private IApplicationContext applicationContext;

    /**
     * Synchronized so concurrent first callers cannot both build and register an application
     * context.
     */
    public synchronized IApplicationContext getApplicationContext() {
        if (applicationContext == null)
            createApplicationContext();
        return applicationContext;
    }

    private void createApplicationContext() {
        // Exactly one extension is allowed: none falls back to DefaultApplicationContext, two or
        // more raise a RuntimeException, and a single one is instantiated from its class
        // attribute.
        IConfigurationElement[] e = Platform.getExtensionRegistry().getConfigurationElementsFor(PLUGIN_ID, "ApplicationContext");
        try {
            if (e == null || e.length < 1)
                applicationContext = new DefaultApplicationContext();
            else if (e.length > 1)
                throw new RuntimeException("More than one extender for ApplicationContext");
            else
                applicationContext = (IApplicationContext) e[0].createExecutableExtension("class");
        }
        catch (CoreException ex) {
            // The checked CoreException is wrapped so the lazy getter needs no throws clause.
            throw new RuntimeException(ex);
        }
        // Only a releasable context is added to the release list, so stop releases it along with
        // the ContextMap.
        if (applicationContext instanceof IReleaseable)
            registerReleasable((IReleaseable) applicationContext);
    }

    private Logger LOG;

    public static Logger getLOG() {
        // Fails with a NullPointerException once stop has run, because getDefault() then returns
        // null.
        return getDefault().LOG;
    }

	public static BundleContext getContext() {
		return context;
	}

}
