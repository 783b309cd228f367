/*
 * Server entry point: main builds a launcher that passes true to the base constructor, runs
 * start() and exits with status 1 when it returns false; both the module name and the updater
 * product id are "server".
 */
package com.beltavia.tm.bootstrap.impl;

/**
 * Start of the server.
 */
public class ServerLauncher extends AbstractLauncher
{
  public ServerLauncher(String[] args)
  {
    super(args, true);
  }

  public static void main(String[] args) throws Throwable
  {
    if (!new ServerLauncher(args).start())
    {
      System.exit(1);
    }
  }

  @Override
  protected String getModuleName()
  {
    return "server";
  }

  @Override
  protected String getUpdaterProductId()
  {
    return "server";
  }

  @Override
  protected boolean isDrTaxLauncher()
  {
    return false;
  }
}
