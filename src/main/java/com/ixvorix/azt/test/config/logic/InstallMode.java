package com.ixvorix.azt.test.config.logic;

/**
 * Possible installation modes.
 */

public enum InstallMode
{
   /**
    * Constant order fixes ordinal() and values() order.
    */
   CLIENT, SERVER, UNITTEST
}
