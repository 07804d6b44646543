/*
 * File path helpers for the launcher.
 */
package com.torrazo.utilities;

public class AltFile
{
  /**
   * @return the path with every backslash turned into a forward slash.
   */
  public static String goodSlash(String path)
  {
    return AlteraNativeLauncher.mixedpath(path);
  }
}
