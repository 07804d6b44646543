/*
 * File path helpers for the launcher.
 */
package com.torrazo.utilities;

public class AltFile
{
  /**
   * @return the path with every backslash turned into a forward slash; null stays null.
   */
  public static String goodSlash(String path)
  {
    return path == null ? null : path.replace('\\', '/');
  }
}
