/*
 * Example use of the library: captures a line printed through AltSystem, then runs one shell
 * command with AlteraNativeLauncher in the given directory (default: the current one).
 * Run after the build: java -cp target/classes examples/Example.java [dir]
 */
import java.io.File;

import com.torrazo.utilities.AltSystem;
import com.torrazo.utilities.AlteraNativeLauncher;

public class Example
{
  public static void main(String[] args)
  {
    AltSystem.setStdOutCapture(true, false);
    AltSystem.println("hello through AltSystem");
    System.out.print("captured: " + AltSystem.getStdOutText());

    AlteraNativeLauncher launcher = new AlteraNativeLauncher("pwd; ls");
    launcher.setStartingDirectory(new File(args.length > 0 ? args[0] : "."));
    int code = launcher.exec();
    System.out.print("stdout:\n" + launcher.getStdoutBuffer());
    System.out.print("stderr:\n" + launcher.getStderrBuffer());
    System.out.println("exit code: " + code);
  }
}
