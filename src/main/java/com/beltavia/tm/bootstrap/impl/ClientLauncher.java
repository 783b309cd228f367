/*
 * Client entry point: main builds a launcher over the arguments, passing false to the base
 * constructor where ServerLauncher passes true, and exits with status 1 when start() returns
 * false.
 */
package com.beltavia.tm.bootstrap.impl;

/**
 * Start of the client.
 */
public class ClientLauncher extends AbstractLauncher
{
  public ClientLauncher(String[] args)
  {
    super(args, false);
  }

  public static void main(String[] args) throws Throwable
  {
    if (!new ClientLauncher(args).start())
    {
      System.exit(1);
    }
  }

  @Override
  protected String getModuleName()
  {
    return "client";
  }

  @Override
  protected String getUpdaterProductId()
  {
    return "client";
  }

  @Override
  protected boolean isDrTaxLauncher()
  {
    return true;
  }
}
