/*
 * Creates the child process for AlteraNativeLauncher from the full command, the environment as
 * name=value strings and the starting directory; a caller may hand in its own through
 * setProcessFactory.
 */
package com.torrazo.utilities;

import java.io.File;
import java.io.IOException;

public interface IProcessFactory
{
  Process createProcess(String[] cmd, String[] env, File dir) throws IOException;
}
