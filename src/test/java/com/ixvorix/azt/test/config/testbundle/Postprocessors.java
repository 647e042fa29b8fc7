/*
 * Two postprocessors for the test bundle: First binds Post/order/first to 1, and Second reads that
 * value and binds Post/order/second to it with 2 appended, giving 12. Second therefore needs First
 * to have run before it on the same context.
 */
package com.ixvorix.azt.test.config.testbundle;

import at.allianz.base.configuration.logic.IConfigPostprocessor;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Test data: two postprocessors that the test bundle contributes, the second one reading what the
 * first one bound.
 */
public final class Postprocessors
{
   private Postprocessors()
   {
   }

   public static class First implements IConfigPostprocessor
   {
      @Override
      public void process(final Context context)
      {
         try
         {
            context.bind("Post/order/first", "1");
         }
         catch (final NamingException e)
         {
            // process declares no checked exception, so a NamingException is wrapped in an
            // unchecked one.
            throw new IllegalStateException(e);
         }
      }
   }

   public static class Second implements IConfigPostprocessor
   {
      @Override
      public void process(final Context context)
      {
         try
         {
            // String concatenation of the looked-up 1 and 2 gives 12; if First has not run, the
            // lookup throws.
            context.bind("Post/order/second", context.lookup("Post/order/first") + "2");
         }
         catch (final NamingException e)
         {
            throw new IllegalStateException(e);
         }
      }
   }
}
