/*
 * Opens and closes the pin pad's USB link through a native-library connection object. openUSB
 * builds and configures a new connection, then calls openLink. A nonzero result closes the link
 * again and raises an exception with the result's text. closeUSB closes any existing link and
 * always clears connectionUSB.
 */
package sts.drivers.cardholder;

/**
 * 
 * Ingenico Pin Pad Reader using the USB DLL connection.
 * 
 */

public class IFPinPadUSBDLLDriver extends IFUSBSmartHybridPinPadReader {
  
  private final static String version = "Ingenico USB DLL Driver 1.20 30/09/2004";
  
 /**
  * This is a real driver not a simulator
  */
  private static final boolean isSimulator = false;
  
  public IFPinPadUSBDLLDriver() {
    super();
  }
 
  protected void openUSB() throws STSCardReaderException {
    try {
     connectionUSB = new USBCardReaderDLL();
     connectionUSB.setSimulator(isSimulator);
     connectionUSB.setDebug(isDebugOn());
     connectionUSB.setParent(terminal); // give the connection access to the terminal
     int openResult = connectionUSB.openLink();
     debugTime("[IFPinPadUSBDLLDriver openUSB()] Result of openLink()=" + openResult + " " + getUSBResultCodeString(openResult)+"\n");
     // Only 0 means success; closeUSB runs first so connectionUSB is null before the exception is
     // raised.
     if(openResult != 0) {
       debugTime("[IFPinPadUSBDLLDriver openUSB()] Failure of openLink=" + openResult + " " + getUSBResultCodeString(openResult)+"\n");
       closeUSB();
       throw new STSCardReaderException(getUSBResultCodeString(openResult));
     }
    } catch (Exception e) {
      throw new STSCardReaderException("Unable to open USB Connection " + e.toString());
    } catch (UnsatisfiedLinkError er) {
      throw new STSCardReaderException("Could not find DLL - check path!" + er.toString());
    } 
  }
 
  protected void closeUSB() {
   // Any close failure is swallowed, since the finally block clears connectionUSB either way.
   try {
      if (connectionUSB!=null) {
        int closeResult = connectionUSB.closeLink();
        debugTime("[IFPinPadUSBDLLDriver openUSB()] Result of closeLink()=" + closeResult + " " + getUSBResultCodeString(closeResult)+"\n");
      }
   } catch(UnsatisfiedLinkError | Exception e) {
   } finally {
     connectionUSB = null; // But signal we don't have a link regardless
   }
  }
}
