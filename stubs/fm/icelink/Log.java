// Stand-in for the fm.icelink core class, which can't be had here: writes to the console.
package fm.icelink;

public class Log {
  public static void debug(String message) {
    System.out.println("DEBUG " + message);
  }

  public static void info(String message) {
    System.out.println("INFO " + message);
  }

  public static void error(String message, Exception ex) {
    System.err.println("ERROR " + message + " " + ex);
  }
}
