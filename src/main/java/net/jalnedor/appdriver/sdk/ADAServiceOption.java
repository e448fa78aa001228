package net.jalnedor.appdriver.sdk;

/**
 * Options for ADAService.setup.
 */
public class ADAServiceOption {

  /** Bit 1: AppDriver requests, bit 2: Gyro requests (0 to 3). */
  public int mode;
  /** Sends verbose=1 with every request. */
  public boolean verboseMode;
  /** The user's identifier, sent in place of the stored UUID. */
  public String identifier;
  /** Seconds in the refresh parameter ("<refreshTime>;URL=..."). */
  public int refreshTime;

}
