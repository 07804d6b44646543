/*
 * Builds and runs a shell command line as a child process, with PATH extended by tool directories
 * and both output streams collected. The command, starting directory, cygwin use and path prefixes
 * are set first. exec() then calls getProcess(), which copies the environment, wraps the command
 * in COMSPEC /C (optionally with the cygwin bash under QUARTUS_ROOTDIR) on Windows or in /bin/bash
 * -c elsewhere, and launches it through the process factory. The process reader drains stdout and
 * stderr into the two buffers on separate threads before exec() waits for the exit code. cygpath()
 * uses a second launcher to convert a path.
 */
package com.torrazo.utilities;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Map;
import java.util.Vector;

public class AlteraNativeLauncher
{
  
  /**
   * Single shell command string, built by setCmd or appendCmd and later appended to the last
   * element of the run command.
   */
  private String cmd = null;
  private boolean outputEnable = false;
  private boolean cygwinEnable;
  private boolean cygwinPathEnable;
  private File startingDirectory;
  private StringBuffer stdoutBuffer;
  private StringBuffer stderrBuffer;  
  private boolean stderrEnable;
  private boolean stdoutEnable;
  private boolean running = false;
  private boolean done = false;
  /**
   * Accumulated PATH prefix, each directory followed by the platform path separator; getProcess()
   * places it in front of the existing PATH.
   */
  private String prependPathWith;
  private String sopcKitNios2;
  private String quartusRootDir;
  
  public AlteraNativeLauncher()
  {
    this.stdoutEnable = false;
    this.stderrEnable = false;
    this.startingDirectory = null;
    this.cygwinEnable = false;
    this.cygwinPathEnable = false;
    // Both locations are read once here, so later changes to the environment are not seen by this
    // launcher, and an unset variable leaves the field null.
    this.sopcKitNios2 = System.getenv("SOPC_KIT_NIOS2");
    this.quartusRootDir = System.getenv("QUARTUS_ROOTDIR");
    this.prependPathWith = "";
    this.stderrBuffer = new StringBuffer();
    this.stdoutBuffer = new StringBuffer();
    
    // The default reader blocks until both output streams are fully read; setProcessReader can
    // replace it.
    setProcessReader(new ProcessReader());
  }
  
  public AlteraNativeLauncher(String cmd)
  {
    this();
    setCmd(cmd);
  }
  
  public AlteraNativeLauncher(String[] cmd)
  {
    this();
    setCmd(cmd);
  }
  
  // Cygwin utilities
  private String getCygwinDir()
  {
    // Both cygwin helpers yield an empty string unless cygwin is enabled, which outside Windows it
    // never is.
    return isCygwinEnable() ?
      quartusRootDir + "\\bin\\cygwin\\bin" : "";
  }

  private String getCygwinExe()
  {
    return isCygwinEnable() ? getCygwinDir() + "\\bash.exe" : "";
  }
  
  public boolean isCygwinEnable()
  {
    // The flag is ignored off Windows, so enabling cygwin has no effect there.
    if (!isWindowsOS()) return false;
    return cygwinEnable;
  }

  public boolean isCygwinPathEnable()
  {
    if (!isWindowsOS()) return false;
    return cygwinPathEnable;
  }

  public void enableCygwin()
  {
    // Enabling also adds the cygwin bin directory to PATH; repeated calls add nothing more.
    if (!isCygwinEnable() && isWindowsOS())
    {
      cygwinEnable = true;
      cygwinPathSetup();
    }
  }
  
  public File getStartingDirectory()
  {
    return startingDirectory;
  }
  
  public void setStartingDirectory(File startingDirectory)
  {
    this.startingDirectory = startingDirectory;
  }
  
  private String[] getRunCommand()
  {
    Vector<String> vCmd = new Vector<String>();

    // Example on Windows with cygwin: [COMSPEC, "/C", quartusRootDir + \bin\cygwin\bin\bash.exe,
    // "-c", ""]; the trailing empty element is where getProcess() appends the command.
    if(isWindowsOS())
    {
      String comspec = System.getenv("COMSPEC");
      vCmd.add(comspec);

      vCmd.add("/C");
      if (isCygwinEnable())
      {
        vCmd.add(getCygwinExe());
        vCmd.add("-c");
      }
      vCmd.add("");
    }
    else
    {
      // Outside Windows the directory change is prepended to the bash script, e.g. starting
      // directory /tmp and command "ls " give "cd '/tmp';ls ".
      String cdCmd ="";

      if (getStartingDirectory() != null)
        cdCmd = "cd " + shellQuote(getStartingDirectory().toString()) + ";";

      vCmd.add("/bin/bash");
      vCmd.add("-c");
      vCmd.add(cdCmd);
    }
    
    return vCmd.toArray(new String[0]);
  }

  private static String shellQuote(String s)
  {
    // Wraps the text in single quotes and turns each embedded quote into '\'' so bash reads it
    // literally; e.g. it's becomes 'it'\''s'.
    return "'" + s.replace("'", "'\\''") + "'";
  }

  public String getCmd()
  {
    return cmd;
  }

  public void setCmd(String cmd)
  {
    this.cmd = cmd;
  }

  public void appendCmd(String appendCmd)
  {
    // Each part is followed by a space and is not quoted, so a part containing spaces splits into
    // several shell words; e.g. {"ls", "-l"} gives "ls -l ".
    this.cmd = this.cmd + appendCmd + " ";
  }
  
  public void setCmd(String[] cmd)
  {
    setCmd("");
    for (int i = 0; i < cmd.length; i++) appendCmd(cmd[i]);
  }

  public void prependPath(String directory)
  {
    // Each new directory goes after earlier ones, so the first directory prepended is searched
    // first; e.g. A then B yields "A;B;" on Windows, ahead of the old PATH.
    prependPathWith = prependPathWith + directory + (isWindowsOS() ? ";" : ":");
  }
  
  public void cygwinPathSetup()
  {
    // Guarded by the flag so the cygwin directory is added only once.
    if (!isCygwinPathEnable() && isWindowsOS())
    {
      prependPath(getCygwinDir());
      cygwinPathEnable = true;
    }
  }

  public void nios2edsPathSetup(boolean enableNios2Gcc4)
  {
    if(isWindowsOS())
    {
      // bin and sdk2/bin are prepended before the toolchain directory, so they are searched first;
      // enableNios2Gcc4 picks the bin/gnu toolchain directory instead of the nios2-gnutools one.
      prependPath(sopcKitNios2 + "\\bin");
      prependPath(sopcKitNios2 + "\\sdk2\\bin");    
      if (enableNios2Gcc4) {
          prependPath(sopcKitNios2 + "\\bin\\gnu\\H-i686-mingw32\\bin");
          System.out.println(sopcKitNios2 + "\\bin\\gnu\\H-i686-mingw32\\bin");
      } else {
          prependPath(sopcKitNios2 + "\\bin\\nios2-gnutools\\H-i686-pc-cygwin\\bin");
      }
    }
    else
    {
      prependPath(sopcKitNios2 + "/bin");
      prependPath(sopcKitNios2 + "/sdk2/bin");    
      if (enableNios2Gcc4) {
          prependPath(sopcKitNios2 + "/bin/gnu/H-i686-pc-linux-gnu/bin");
      } else {
          prependPath(sopcKitNios2 + "/bin/nios2-gnutools/H-i686-pc-linux-gnu/bin");
      }
    }          
  }
  
  public void nios2edsSopcBuilderPathSetup()
  {
    if(isWindowsOS())
    {
      // Prepended first, so sopc_builder/bin is searched ahead of the SOPC_KIT_NIOS2 directories
      // added next.
      prependPath(quartusRootDir + "\\sopc_builder\\bin");
    }
    else
    {
      prependPath(quartusRootDir + "/sopc_builder/bin");
    }
    nios2edsPathSetup(false);
  }
  
  public void nios2edsPathSetup()
  {
      nios2edsPathSetup(false);
  }
  
  public void nios2edsGcc4PathSetup()
  {
      nios2edsPathSetup(true);
  }
  
  public Process getProcess() throws IOException
  {
    // Get environment vars
    Map<String, String> envMap = System.getenv();
    
    // Create environment var name=value array
    String[] envStrArr = new String[envMap.size()];

    // Copy the environment, prepending to PATH and normalizing SOPC_KIT_NIOS2
    int cnt = 0;
    for(String varName : envMap.keySet())
    {
      String varValue = envMap.get(varName);  
      // Names are compared ignoring case because Windows may expose the variable as Path.
      if(varName.equalsIgnoreCase("PATH")) varValue = prependPathWith + varValue;
      if(varName.equalsIgnoreCase("SOPC_KIT_NIOS2")) varValue = AltFile.goodSlash(varValue);
      // The array is sized from the map, so every entry fills exactly one slot.
      envStrArr[cnt++] = varName + "=" + varValue;
    }
    
    // Assemble the command
    String[] fullCmd = getRunCommand();
    // The command is joined onto the last run-command element, so on Windows it follows /C (or
    // bash -c), and elsewhere it follows the cd prefix inside the bash script.
    fullCmd[fullCmd.length-1] = fullCmd[fullCmd.length-1] + getCmd();
    
    // Print the starting directory and command
    if(isOutputEnable()) 
    {
      // Prints "cd null" when no starting directory was set.
      System.out.println("cd " + getStartingDirectory());
      System.out.println(getCmd());
    }
    
    // Launch the process
    return getProcessFactory().createProcess(fullCmd, envStrArr, getStartingDirectory());    
  }
  
  public void setProcessFactory(IProcessFactory processFactory)
  {
    this.processFactory = processFactory;
  }

  public IProcessFactory getProcessFactory()
  {
    // Created on first use, so a factory supplied through setProcessFactory before exec() takes
    // its place.
    if(processFactory == null)
    {
      processFactory = new RuntimeProcessFactory();
    }
    return processFactory;
  }

  private IProcessFactory processFactory;
  private IProcessReader processReader;

  /**
   * Blocking call to execute the command and collect its outputs.
   * 
   * @return the exit code of the command, or -1 if it could not be run.
   */
  public int exec()
  {
    // Both guards return -1 without launching anything.
    if(isDone())
    {
      System.err.println("Error: Command already done");
      return -1;
    }

    if(isRunning())
    {
      System.err.println("ERROR: Command already running");
      return -1;  }

    int returnCode = -1;

    try
    {
      // Set before getProcess() so the running check above rejects overlapping calls; it is
      // cleared below even when launching fails, because those exceptions are caught.
      running = true;
      Process p = getProcess();

      // Returns after both output streams reach end of file, so waitFor() below runs once the
      // output has been collected; an interruption makes it return early and waitFor() throw.
      processReader.setProcess(p);
      
      // On IOException or InterruptedException the stack trace is printed and -1 is returned.
      returnCode = p.waitFor();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }

    running = false;
    done = true;
    return returnCode;
  }
  
  
  private class ProcessReader implements IProcessReader
  {

    @Override
    public void setProcess(Process p)
    {
      // A null echo stream means collect only; the buffers are filled either way.
      BufferedInputCollector inputCollector = new BufferedInputCollector(p.getInputStream(), stdoutBuffer, isStdoutEnable() ? System.out : null );
      BufferedInputCollector errorCollector = new BufferedInputCollector(p.getErrorStream(), stderrBuffer, isStderrEnable() ? System.err : null); 
      Thread inputCollectorThread = new Thread(inputCollector, "Input stream reader");
      Thread errorCollectorThread = new Thread(errorCollector, "Error stream reader");

      // Both streams are read concurrently, so a child that fills one pipe while the other is
      // being read is not left blocked.
      inputCollectorThread.start();
      errorCollectorThread.start();

      try
      {
        // An interruption during join is passed on, so exec() fails in waitFor() and returns -1
        // instead of a code with incomplete buffers.
        inputCollectorThread.join();
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
      }

      try
      {
        errorCollectorThread.join();
      }
      catch (InterruptedException e)
      {
        Thread.currentThread().interrupt();
      }

    }
    
  }
  
  class BufferedInputCollector implements Runnable
  {
    BufferedReader in;
    BufferedWriter out;
    StringBuffer buffer;
    String newLine = "\n";

    public BufferedInputCollector(InputStream in, StringBuffer buffer, OutputStream out)
    {
      // Output is decoded with the platform default charset.
      this.in = new BufferedReader(new InputStreamReader(in));
      if(out != null) this.out = new BufferedWriter(new OutputStreamWriter(out));
      this.buffer = buffer;
    }

    @Override
    public void run()
    {
      try
      {
        // readLine strips line terminators and each line is re-ended with "\n", so CRLF output is
        // stored with LF only, and a final line without a terminator still gains "\n".
        String s = in.readLine();
        while (s != null)
        {
          if(buffer != null)
          {
            buffer.append(s);
            buffer.append(newLine);
          }

          if(out != null)
          {
            out.write(s);
            out.write(newLine);
          }

          s = in.readLine();
        }
        // Flushed, not closed, since the echo stream is System.out or System.err; a read error
        // skips this and ends collection silently.
        if(out != null) out.flush();
      }
      catch (IOException e)
      {
      }
    }
  }
  
  public static interface IProcessReader
  {
    void setProcess(Process p);
  }

  public void setProcessReader(IProcessReader processReader)
  {
    this.processReader = processReader;
  }
  
  /**
   * When enabled, the command's stderr stream is echoed to System.err; it is always collected into a buffer.
   * 
   * @return true if stderr echoing is enabled.
   */
  public boolean isStderrEnable()
  {
    return stderrEnable;
  }

  /**
   * When enabled, the command's stderr stream is echoed to System.err; it is always collected into a buffer.
   * 
   * @param stderrEnable
   */
  public void setStderrEnable(boolean stderrEnable)
  {
    this.stderrEnable = stderrEnable;
  }

  /**
   * When enabled, the command's stdout stream is echoed to System.out; it is always collected into a buffer.
   * 
   * @return true if stdout echoing is enabled.
   */
  public boolean isStdoutEnable()
  {
    return stdoutEnable;
  }

  /**
   * When enabled, the command's stdout stream is echoed to System.out; it is always collected into a buffer.
   * 
   * @param stdoutEnable
   */
  public void setStdoutEnable(boolean stdoutEnable)
  {
    this.stdoutEnable = stdoutEnable;
  }

  /**
   * @return true while the command is running.
   */
  public boolean isRunning()
  {
    return running;
  }

  /**
   * @return true once exec() has run, so a second exec() is refused.
   */
  public boolean isDone()
  {
    return done;
  }


  /**
   * @return a buffer containing the collected output stream.
   */
  public StringBuffer getStdoutBuffer()
  {
    return stdoutBuffer;
  }

  /**
   * @return a buffer containing the collected error stream.
   */
  public StringBuffer getStderrBuffer()
  {
    return stderrBuffer;
  }

  /**
   * If output is enabled, the starting directory and the command are printed to System.out before launching.
   * 
   * @return true if output is enabled.
   */
  public boolean isOutputEnable()
  {
    return outputEnable;
  }

  /**
   * If output is enabled, the starting directory and the command are printed to System.out before launching.
   * 
   * @param outputEnable
   */
  public void setOutputEnable(boolean outputEnable)
  {
    this.outputEnable = outputEnable;
  }

  private boolean isWindowsOS()
  {
    return AlteraNativeLauncher.isWindows();
  }
  
  public static boolean isWindows()
  {
    // Case-insensitive prefix test on os.name, e.g. "Windows 10" matches.
    String osName = System.getProperty("os.name").toLowerCase();
    return osName.startsWith("windows");
  }

  public static String mixedpath(String path)
  {
      // Only backslashes change, drive letters stay, e.g. C:\a\b becomes C:/a/b.
      return path.replace('\\', '/');
  }

  /**
   * Performs a <pre>cygpath -m path</pre> command under cygwin iff this is the Windows platform.
   * If this is not the windows platform, then the original, unaltered path is returned.
   * 
   * @param path
   * @return A String containing the converted path.  If the command fails, null is returned.
   */
  public static String cygpath(String path)
  {
    if (!isWindows())
      return path;

    if (path == null)
      return null;

    // Checks run in order: outside Windows the input comes back untouched (null or padded
    // included), then null gives null, then blank input gives "" without launching anything.
    path = path.trim();
    if (path.length() == 0)
      return "";

    path = mixedpath(path);

    // The path is quoted for bash and run through COMSPEC and the cygwin bash; any non-zero exit
    // gives null.
    AlteraNativeLauncher cyglaunch = new AlteraNativeLauncher("cygpath -m "+shellQuote(path));
    cyglaunch.enableCygwin();
    if (cyglaunch.exec() != 0)
      return null;

    // Newlines are removed from the output, so the trailing newline does not end up in the path.
    return cyglaunch.getStdoutBuffer().toString().replace("\n", "");
  }

    
  public static void info(String warning)
  {
    System.out.println("INFO: " + warning);
  }

  public static void warn(String warning)
  {
    System.err.println("WARNING: " + warning);
  }

  public static void error(String error)
  {
    System.err.println("ERROR: " + error);
  }

  public String getQuartusRootDir()
  {
    return quartusRootDir;
  }

  public String getSopcBuilderRootDir()
  {
    // Uses File.separator, whereas getPerlExe spells out the separators for each platform.
    return getQuartusRootDir() + File.separator + "sopc_builder";
  }

  public String getSopcKitNios2()
  {
    return sopcKitNios2;
  }

  public String getPerlExe()
  {
    if (isWindowsOS())
    {
      // The two layouts differ beyond the separator: outside Windows the perl tree sits under a
      // linux subdirectory.
      return getQuartusRootDir() + "\\bin\\perl\\bin\\perl.exe";
    }
    else
    {
      return getQuartusRootDir() + "/linux/perl/bin/perl";
    }
  }
    
}
