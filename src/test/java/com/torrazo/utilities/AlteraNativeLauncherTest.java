/*
 * Tests of AlteraNativeLauncher: running a command, PATH setup, a caller's factory and reader,
 * the Windows wrapping and the tool locations. SOPC_KIT_NIOS2, QUARTUS_ROOTDIR and COMSPEC are set
 * for the test JVM in pom.xml.
 */
package com.torrazo.utilities;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AlteraNativeLauncherTest
{
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Both values come from the environment set for the test JVM, and the expected paths below are
   * built from them.
   */
  private final String sopcKitNios2 = System.getenv("SOPC_KIT_NIOS2");
  private final String quartusRootDir = System.getenv("QUARTUS_ROOTDIR");

  /** Records what the launcher asks for and starts a harmless process instead. */
  static class RecordingFactory implements IProcessFactory
  {
    /**
     * These hold the arguments and process of the most recent call, so tests can inspect them
     * after exec returns.
     */
    String[] cmd;
    String[] env;
    Process created;

    @Override
    public Process createProcess(String[] cmd, String[] env, File dir) throws IOException
    {
      this.cmd = cmd;
      this.env = env;
      // "true" exits with 0 and prints nothing, so exec returns 0 and the buffers stay empty.
      return created = new ProcessBuilder("true").start();
    }

    String path()
    {
      // Environment entries are name=value strings; substring(5) skips "PATH=", and null means no
      // PATH entry was passed.
      for (String e : env) if (e.startsWith("PATH=")) return e.substring(5);
      return null;
    }
  }

  @Test
  public void runsCommandInStartingDirectoryOnce() throws IOException
  {
    // The space and the apostrophe in the name mean pwd matches the canonical path only if the
    // directory reaches the process unaltered.
    File dir = tmp.newFolder("it's a dir");
    // The parts are joined into one shell command: the quoted 'a  b' keeps both spaces, the echo
    // to fd 2 lands in the stderr buffer, and exit 3 sets the exit code to 3.
    AlteraNativeLauncher launcher = new AlteraNativeLauncher(new String[] {"echo", "'a  b';", "pwd;", "echo oops >&2;", "printf end;", "exit 3"});
    launcher.setStartingDirectory(dir);
    // With both enabled, output is buffered and also echoed to System.out and System.err, as the
    // asserts on out and err check.
    launcher.setStdoutEnable(true);
    launcher.setStderrEnable(true);

    PrintStream realOut = System.out, realErr = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    System.setErr(new PrintStream(err, true));
    int first, second;
    try
    {
      first = launcher.exec();
      // A launcher runs only once; a second exec returns -1 and prints "Error: Command already
      // done" to stderr.
      second = launcher.exec();
      // Printing after exec checks that all echoed output was written before exec returned, since
      // "after" must come last.
      System.out.println("after");
    }
    finally
    {
      System.setOut(realOut);
      System.setErr(realErr);
    }
    String expected = "a  b\n" + dir.getCanonicalPath() + "\nend\n";
    assertEquals(3, first);
    assertEquals(expected, launcher.getStdoutBuffer().toString());
    assertEquals("oops\n", launcher.getStderrBuffer().toString());
    assertEquals(-1, second);
    assertEquals(expected + "after\n", out.toString());
    assertEquals("oops\nError: Command already done\n", err.toString());
  }

  @Test
  public void pathPrefixesComeFirstAndKitPathIsNormalized()
  {
    AlteraNativeLauncher launcher = new AlteraNativeLauncher("echo \"$PATH\"; echo \"$SOPC_KIT_NIOS2\"");
    // Prefixes from prependPath go ahead of those added by the setup method, and the inherited
    // PATH comes last, joined with ':'.
    launcher.prependPath("/first");
    launcher.nios2edsSopcBuilderPathSetup();
    assertEquals(0, launcher.exec());
    String[] lines = launcher.getStdoutBuffer().toString().split("\n");
    assertEquals("/first:" + quartusRootDir + "/sopc_builder/bin:" + sopcKitNios2 + "/bin:" + sopcKitNios2 + "/sdk2/bin:"
      + sopcKitNios2 + "/bin/nios2-gnutools/H-i686-pc-linux-gnu/bin:" + System.getenv("PATH"), lines[0]);
    // The kit variable handed to the child has its backslashes turned into forward slashes.
    assertEquals(sopcKitNios2.replace('\\', '/'), lines[1]);

    RecordingFactory factory = new RecordingFactory();
    AlteraNativeLauncher gcc4 = new AlteraNativeLauncher("true");
    gcc4.setProcessFactory(factory);
    // The gcc4 setup adds the bin/gnu tool directory, where the SOPC builder setup adds
    // bin/nios2-gnutools.
    gcc4.nios2edsGcc4PathSetup();
    assertEquals(0, gcc4.exec());
    assertTrue(factory.path().startsWith(sopcKitNios2 + "/bin:" + sopcKitNios2 + "/sdk2/bin:" + sopcKitNios2 + "/bin/gnu/H-i686-pc-linux-gnu/bin:"));
  }

  @Test
  public void callersFactoryAndReaderAreUsed()
  {
    RecordingFactory factory = new RecordingFactory();
    AlteraNativeLauncher launcher = new AlteraNativeLauncher("echo hi");
    Process[] read = new Process[1];
    int[] nested = new int[1];
    launcher.setProcessFactory(factory);
    // A caller's reader replaces the default reading, so nothing fills the stdout buffer; an exec
    // nested inside it returns -1 because the launch already counts as done.
    launcher.setProcessReader(p ->
    {
      read[0] = p;
      nested[0] = launcher.exec();
    });
    assertEquals(0, launcher.exec());
    assertSame(factory.created, read[0]);
    assertEquals(-1, nested[0]);
    // Off Windows the joined command runs as /bin/bash -c.
    assertArrayEquals(new String[] {"/bin/bash", "-c", "echo hi"}, factory.cmd);
    assertEquals("", launcher.getStdoutBuffer().toString());
  }

  @Test
  public void windowsWrapsInComspecWithCygwinBash() throws IOException
  {
    String osName = System.getProperty("os.name");
    // os.name is faked so the launcher takes its Windows path; getProcess only goes through the
    // recording factory, so no real cmd.exe is needed until cygpath.
    System.setProperty("os.name", "Windows 10");
    PrintStream realErr = System.err;
    try
    {
      RecordingFactory factory = new RecordingFactory();
      AlteraNativeLauncher plain = new AlteraNativeLauncher("dir");
      plain.setProcessFactory(factory);
      plain.setStartingDirectory(tmp.getRoot());
      plain.getProcess();
      assertArrayEquals(new String[] {"cmd.exe", "/C", "dir"}, factory.cmd);

      AlteraNativeLauncher cygwin = new AlteraNativeLauncher("ls");
      cygwin.setProcessFactory(factory);
      cygwin.enableCygwin();
      // A second enableCygwin still leaves one Cygwin bin entry at the front of PATH.
      cygwin.enableCygwin();
      cygwin.prependPath("C:\\tools");
      cygwin.getProcess();
      String bin = quartusRootDir + "\\bin\\cygwin\\bin";
      assertArrayEquals(new String[] {"cmd.exe", "/C", bin + "\\bash.exe", "-c", "ls"}, factory.cmd);
      // On Windows the PATH parts are joined with ';': the Cygwin bin comes first, then prepended
      // entries, then the inherited PATH.
      assertEquals(bin + ";C:\\tools;" + System.getenv("PATH"), factory.path());
      assertEquals(quartusRootDir + "\\bin\\perl\\bin\\perl.exe", cygwin.getPerlExe());

      assertEquals("C:/a b/c", AlteraNativeLauncher.mixedpath("C:\\a b\\c"));
      assertNull(AlteraNativeLauncher.cygpath(null));
      assertEquals("", AlteraNativeLauncher.cygpath("  "));
      // No cmd.exe here: the launch fails, so cygpath gives null.
      System.setErr(new PrintStream(new ByteArrayOutputStream()));
      assertNull(AlteraNativeLauncher.cygpath("C:\\a"));
    }
    finally
    {
      System.setErr(realErr);
      System.setProperty("os.name", osName);
    }
    // With the real OS name restored, cygpath returns its input unchanged, surrounding spaces
    // included.
    assertEquals(" C:\\a ", AlteraNativeLauncher.cygpath(" C:\\a "));
  }

  @Test
  public void toolLocationsAndMessages()
  {
    AlteraNativeLauncher launcher = new AlteraNativeLauncher();
    // The SOPC builder root is joined with File.separator, while the Perl path uses '/' and the
    // linux directory.
    assertEquals(quartusRootDir + File.separator + "sopc_builder", launcher.getSopcBuilderRootDir());
    assertEquals(quartusRootDir + "/linux/perl/bin/perl", launcher.getPerlExe());
    launcher.enableCygwin();
    // Off Windows enableCygwin leaves Cygwin disabled.
    assertFalse(launcher.isCygwinEnable());

    PrintStream realOut = System.out, realErr = System.err;
    ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    System.setErr(new PrintStream(err, true));
    try
    {
      AlteraNativeLauncher.info("i");
      AlteraNativeLauncher.warn("w");
      AlteraNativeLauncher.error("e");
    }
    finally
    {
      System.setOut(realOut);
      System.setErr(realErr);
    }
    assertEquals("INFO: i\n", out.toString());
    // info writes to stdout, while warn and error write to stderr, each with its own prefix.
    assertEquals("WARNING: w\nERROR: e\n", err.toString());
  }
}
