package com.ixvorix.azt.test.config.logic;

import at.allianz.base.configuration.IReleaseable;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * A helper class storing local {@link Context}-instances per provider URL.
 */

public class ContextMap implements IReleaseable
{

   /**
    * A map of provider URLs and the {@link Context}'s depending on them.
    */
   final private Map<Object, Context> contexts = new HashMap<Object, Context>();

   /**
    * Retrieve or create and store a new {@link Context}. This is done thread-safe.
    *
    * @param environment
    *           hold the parameter for the Context instantiation. Must include the property
    *           {@link Context#PROVIDER_URL} if the context-instance has to be retrieved from the environment-url. The default context cannot be
    *           created from environment.
    * @return the retrieved or newly created {@link Context}
    * @throws NamingException
    *            if the context could not be created
    */
   public Context getContextInstance(final Hashtable<?, ?> environment) throws NamingException
   {
      // The key is null without environment or provider URL. HashMap allows a null key, so all
      // such callers share one default context.
      final Object key = environment == null ? null : environment.get(Context.PROVIDER_URL);
      Context res;

      // The whole lookup-or-create step is synchronized on the map
      synchronized (contexts)
      {
         // retrieve a context if there is one matching
         res = contexts.get(key);
         // create and store a new context if there are non matching, see above for the key
         if (res == null)
         {
            // without a provider URL the default config context is created
            res = key == null ? new ConfigInitialContext() : new ABSContext(environment);
            // store the context
            contexts.put(key, res);
         }
      }
      // Callers with the same provider URL get the same instance until release.
      return res;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   public void release()
   {
      synchronized (contexts)
      {
         // After clearing, the next request creates contexts anew and reads the config data again.
         contexts.clear();
      }
   }

   /**
    * A default {@link InitialContext} just returning a default Context from the default configuration data.
    */
   static private class ConfigInitialContext extends InitialContext
   {
      /**
       * Create a default {@link Context} from configuration data.
       *
       * @throws NamingException
       * @see #getDefaultInitCtx()
       */
      ConfigInitialContext() throws NamingException
      {

         // Config data is read eagerly here; a NamingException fails the construction.
         this.defaultInitCtx = ConfigContextData.createConfigContext();
         // gotDefault marks the default context as already resolved for InitialContext.
         this.gotDefault = true;
      }

      /**
       * Returns the default Context passed during instantiation.
       *
       * @see javax.naming.InitialContext#getDefaultInitCtx()
       */
      @Override
      protected Context getDefaultInitCtx()
      {
         // Returns the context built in the constructor.
         return this.defaultInitCtx;
      }
   }

}
