/*
 * The launcher's default process factory: starts the command through Runtime.exec.
 */
package com.torrazo.utilities;

import java.io.File;
import java.io.IOException;

public class RuntimeProcessFactory implements IProcessFactory
{
  @Override
  public Process createProcess(String[] cmd, String[] env, File dir) throws IOException
  {
    return Runtime.getRuntime().exec(cmd, env, dir);
  }
}
