package com.ixvorix.azt.test.config.logic;

import com.ixvorix.azt.test.config.Activator;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * Implementation of the {@link InitialContextFactory} interface
 * <p>
 * This factory provides context instances from the <tt>ContextMap</tt> of the plug-in.
 * 
 */
public class ABSContextFactory implements InitialContextFactory {

    /*
     * (non-Javadoc)
     * @see javax.naming.spi.InitialContextFactory#getInitialContext(java.util.Hashtable)
     */
    public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
        // Throws NullPointerException before start() and after stop(), when the shared instance or
        // its ContextMap is null.
        return Activator.getDefault().getContextMap().getContextInstance(environment);
    }

}
