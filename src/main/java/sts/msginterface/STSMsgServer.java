package sts.msginterface;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Label;
import java.awt.Toolkit;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * The base of the message servers: it reads the message server registry, shows the splash (the
 * application and its status), owns the Smart NS manager that drives the local reader, traces,
 * beeps, and stops the program (optionally rebooting the computer first).
 * <p>
 * The splash is a small AWT window; with no display the same lines are written to the console.
 */
public abstract class STSMsgServer {

  // Version string
  private static final String version = "STSMsgServer 1.00 17/12/2026";

  /** The message server settings */
  protected STSMsgRegistry registry = null;

  /** The Smart NS manager: the local terminal and its reader */
  protected STSSmartNSManager smartNS = null;

  // True when card events are sent to the client
  private boolean asyncMode = false;

  // True to trace on the console
  private boolean debugOn = false;

  // The application shown on the splash
  private String application = "";

  // The splash window and its labels; null with no display or once closed
  private Frame splash = null;
  private Label statusLabel = null;

  public STSMsgServer() {
  }//end constructor

  public String getVersion() {
    return version;
  }//end method

  /**
   * Read in properties, show the splash screen and create the Smart NS manager
   *
   * @param propertyFilename Name of the resource property file
   * @param application The name of the application that is displayed on the splashscreen
   * @param startupMsg The startup text that is initially displayed on the splashscreen
   * @exception STSMsgRegistryException If any of the `essential' registry entries are missing
   */
  public void open(String propertyFilename, String application, String startupMsg) throws STSMsgRegistryException {
    STSMsgRegistry newRegistry = new STSMsgRegistry();
    newRegistry.open(propertyFilename);
    registry = newRegistry;
    debugOn = registry.isDebug();
    this.application = application;
    showSplash(startupMsg);
    smartNS = new STSSmartNSManager(this);
  }//end method

  /**
   * Sends an event to the client
   *
   * @param data The whole message
   */
  public abstract void sendEvent(String data);

  /**
   * @param asyncMode True to send card events to the client
   */
  public void setAsyncMode(boolean asyncMode) {
    debugTime("[STSMsgServer-setAsyncMode] " + asyncMode + "\n");
    this.asyncMode = asyncMode;
  }//end method

  public boolean isAsyncMode() {
    return asyncMode;
  }//end method

  // -------------------------------------------------------------- tracing

  /**
   * Traces the text with the time in front, when debugging is on
   */
  public void debugTime(String s) {
    if (debugOn) {
      System.out.print(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + s);
      System.out.flush();
    }//end if
  }//end method

  /**
   * Traces the text, when debugging is on
   */
  public void debug(String s) {
    if (debugOn) {
      System.out.print(s);
      System.out.flush();
    }//end if
  }//end method

  // -------------------------------------------------------------- splash

  private void showSplash(String startupMsg) {
    if (GraphicsEnvironment.isHeadless()) {
      System.out.println(application + ": " + startupMsg);
      return;
    }//end if
    try {
      Frame frame = new Frame(application);
      frame.setUndecorated(true);
      frame.setLayout(new BorderLayout());
      frame.setBackground(Color.white);
      Label title = new Label(application, Label.CENTER);
      title.setFont(new Font("SansSerif", Font.BOLD, 16));
      statusLabel = new Label(startupMsg, Label.CENTER);
      statusLabel.setFont(new Font("SansSerif", Font.PLAIN, 14));
      frame.add(title, BorderLayout.CENTER);
      frame.add(statusLabel, BorderLayout.SOUTH);
      frame.setSize(320, 120);
      Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
      frame.setLocation((screen.width - 320) / 2, (screen.height - 120) / 2);
      frame.setVisible(true);
      splash = frame;
    } catch (Exception e) {
      // No usable display after all
      splash = null;
      System.out.println(application + ": " + startupMsg);
    }//end try catch
  }//end method

  /**
   * Shows the status on the splash screen
   */
  public void updateSplashLabel(String s) {
    Frame frame = splash;
    if (frame != null) {
      statusLabel.setForeground(Color.black);
      statusLabel.setText(s);
    } else {
      System.out.println(application + ": " + s);
    }//end if else
  }//end method

  /**
   * Shows an error on the splash screen
   */
  public void updateSplashError(String s) {
    Frame frame = splash;
    if (frame != null) {
      statusLabel.setForeground(Color.red);
      statusLabel.setText("ERROR: " + s);
    } else {
      System.out.println(application + ": ERROR: " + s);
    }//end if else
  }//end method

  /**
   * Closes the splash screen once the splash screen timeout has passed
   */
  public void startSplashTimerExit() {
    if (splash == null) {
      return;
    }//end if
    final int timeout = registry.getSplashscreenTimeout();
    Thread timer = new Thread("Splash timer") {
      public void run() {
        try {
          Thread.sleep(timeout);
        } catch (InterruptedException e) {
        }//end try catch
        closeSplash();
      }//end method
    };
    timer.setDaemon(true);
    timer.start();
  }//end method

  private void closeSplash() {
    Frame frame = splash;
    splash = null;
    if (frame != null) {
      frame.dispose();
    }//end if
  }//end method

  /**
   * Beeps
   *
   * @param beeps The number of beeps, at the registry's beep interval
   */
  public void beep(int beeps) {
    int interval = (registry != null) ? registry.getSplashbeepInterval() : 200;
    STSSmartNSManager.beep(beeps, interval);
  }//end method

  // -------------------------------------------------------------- stop

  /**
   * Closes the local reader and ends the program; with reboot the computer's reboot command
   * (RebootCommand) is run first
   *
   * @param reboot True to reboot the computer
   */
  public void stop(boolean reboot) {
    debugTime("[STSMsgServer-stop] Stopping (reboot:" + reboot + ")\n");
    updateSplashLabel(reboot ? "REBOOTING" : "STOPPING");
    if (smartNS != null) {
      smartNS.close();
    }//end if
    if (reboot) {
      runRebootCommand();
    }//end if
    closeSplash();
    System.exit(0);
  }//end method

  private void runRebootCommand() {
    String command = (registry != null) ? registry.getRebootCommand() : null;
    if (command == null) {
      updateSplashError("No RebootCommand set");
      return;
    }//end if
    try {
      debugTime("[STSMsgServer-stop] Running " + command + "\n");
      StringTokenizer st = new StringTokenizer(command);
      String[] words = new String[st.countTokens()];
      for (int i = 0; i < words.length; i++) {
        words[i] = st.nextToken();
      }//end for
      ProcessBuilder builder = new ProcessBuilder(words);
      builder.redirectErrorStream(true);
      Process process = builder.start();
      process.getOutputStream().close();
      BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
      String line;
      while ((line = out.readLine()) != null) {
        System.out.println(line);
      }//end while
      int exitCode = process.waitFor();
      if (exitCode != 0) {
        updateSplashError("Reboot command ended with " + exitCode);
      }//end if
    } catch (Exception e) {
      updateSplashError("Reboot command failed: " + e.getMessage());
    }//end try catch
  }//end method

}//end class
