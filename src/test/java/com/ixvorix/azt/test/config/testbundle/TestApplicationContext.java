package com.ixvorix.azt.test.config.testbundle;

import at.allianz.base.configuration.IReleaseable;

import com.ixvorix.azt.test.config.logic.DefaultApplicationContext;

/**
 * Test data: an application context contributed by the bundles appctx1 and appctx2.
 */
public class TestApplicationContext extends DefaultApplicationContext implements IReleaseable
{
   public boolean released;

   @Override
   public void release()
   {
      released = true;
   }
}
