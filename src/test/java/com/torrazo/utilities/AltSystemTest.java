/*
 * Tests of AltSystem: output capture, environment overrides, fed input, exit interception and
 * reset. ALT_REAL=real is set for the test JVM in pom.xml.
 */
package com.torrazo.utilities;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

public class AltSystemTest
{
  @Before
  public void setUp()
  {
    // AltSystem keeps its state in static members, so resetting before each test keeps captured
    // text, environment overrides, fed input and exit counts from one test out of the next.
    AltSystem.reset();
  }

  @Test
  public void stdoutIsCapturedEchoedAndDrained()
  {
    PrintStream real = System.out;
    ByteArrayOutputStream echo = new ByteArrayOutputStream();
    // System.out is swapped for a buffer so the echo can be checked; the finally block puts the
    // real stream back even if an AltSystem call throws.
    System.setOut(new PrintStream(echo, true));
    try
    {
      AltSystem.setStdOutCapture(true, true);
      AltSystem.print("a");
      AltSystem.printf("%d", 1);
      AltSystem.println("b");
      // Capture stays on but echo goes off, so "c" reaches only the captured text: the echo buffer
      // ends at "a1b\n" while the capture holds "a1b\nc".
      AltSystem.setStdOutCapture(true, false);
      AltSystem.print("c");
    }
    finally
    {
      System.setOut(real);
    }
    assertEquals("a1b\n", echo.toString());
    assertEquals("a1b\nc", AltSystem.getStdOutText());
    // Reading the captured text drains it, so a second call right after returns the empty string.
    assertEquals("", AltSystem.getStdOutText());
  }

  @Test
  public void stderrIsCapturedAndDrained()
  {
    AltSystem.setStdErrCapture(true, false);
    AltSystem.printErr("a");
    AltSystem.printlnErr("b");
    assertEquals("ab\n", AltSystem.getStdErrText());
    assertEquals("", AltSystem.getStdErrText());
  }

  @Test
  public void environmentOverrides()
  {
    AltSystem shown = new AltSystem();
    assertEquals("overridden env:\n   (none)\n", shown.toString());
    // Overriding on an instance makes its toString list the name, the new value and the real value
    // it hides, here "real".
    shown._setEnv("ALT_REAL", "over");
    assertEquals("overridden env:\n   ALT_REAL = over   (was real)\n", shown.toString());

    AltSystem.setenv("ALT_REAL", "over");
    assertEquals("over", AltSystem.getenv("ALT_REAL"));
    assertEquals("over", AltSystem.getenv().get("ALT_REAL"));

    AltSystem.clearenv("ALT_REAL");
    assertEquals("real", AltSystem.getenv("ALT_REAL"));
    // Setting null hides the real variable, so getenv gives null, whereas clearenv drops the
    // override and lets "real" show again.
    AltSystem.setenv("ALT_REAL", null);
    assertNull(AltSystem.getenv("ALT_REAL"));
    AltSystem.clearenv();
    assertEquals("real", AltSystem.getenv("ALT_REAL"));

    // With the real environment left out, only overrides remain, so the map holds just ALT_ONLY
    // and has size 1.
    AltSystem.setIncludeRealEnvironment(false);
    AltSystem.setenv("ALT_ONLY", "x");
    assertNull(AltSystem.getenv("ALT_REAL"));
    assertEquals(1, AltSystem.getenv().size());
    assertEquals("x", AltSystem.getenv("ALT_ONLY"));
  }

  @Test
  public void fedInputComesBackInOrderOnce()
  {
    // Turning stdin off makes read return only text fed through sendToRead.
    AltSystem.setIncludeStdInOnRead(false);
    AltSystem.sendToRead("one\n");
    AltSystem.sendToRead("two\n");
    assertEquals("one\ntwo\n", AltSystem.read());
    assertEquals("", AltSystem.read());
  }

  @Test
  public void fedInputFromThreadsIsNeitherLostNorRepeated() throws Exception
  {
    AltSystem.setIncludeStdInOnRead(false);
    StringBuffer got = new StringBuffer();
    Thread[] threads = new Thread[4];
    for (int t = 0; t < threads.length; t++)
    {
      // Thread 0 reads while three writers each feed 20000 "x", 60000 in all; the last read after
      // the joins collects the rest, so a total of exactly 60000 shows nothing was lost or read
      // twice.
      boolean reader = t == 0;
      threads[t] = new Thread(() ->
      {
        for (int i = 0; i < 20000; i++)
        {
          if (reader)
            got.append(AltSystem.read());
          else
            AltSystem.sendToRead("x");
        }
      });
      threads[t].start();
    }
    for (Thread thread : threads)
      thread.join();
    got.append(AltSystem.read());
    assertEquals(60000, got.length());
  }

  @Test
  public void exitIsRecordedNotPerformed()
  {
    AltSystem.setExitOnExit(false);
    AltSystem.exit(3);
    AltSystem.exit(4);
    assertEquals(4, AltSystem.getMostRecentExitCode());
    assertEquals(2, AltSystem.getExitCount());
    // getExitCount clears the count once returned, going from 2 to 0, while the most recent code
    // stays 4.
    assertEquals(0, AltSystem.getExitCount());
    assertEquals(4, AltSystem.getMostRecentExitCode());
  }

  @Test
  public void resetDropsState()
  {
    AltSystem.setStdOutCapture(true, false);
    AltSystem.print("x");
    AltSystem.setenv("ALT_REAL", "over");
    AltSystem.setIncludeStdInOnRead(false);
    AltSystem.sendToRead("fed");
    AltSystem.setExitOnExit(false);
    AltSystem.exit(5);
    AltSystem.reset();

    assertEquals("", AltSystem.getStdOutText());
    assertEquals("real", AltSystem.getenv("ALT_REAL"));
    assertTrue(AltSystem.isIncludeStdInOnRead());
    assertEquals(0, AltSystem.getExitCount());
    assertEquals(0, AltSystem.getMostRecentExitCode());
    // Stdin is switched off again because reset turned it back on, so read sees only the fed
    // input, which reset emptied.
    AltSystem.setIncludeStdInOnRead(false);
    assertEquals("", AltSystem.read());
  }
}
