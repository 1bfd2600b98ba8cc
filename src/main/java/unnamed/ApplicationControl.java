package unnamed;

import com.sonyericsson.ams.Application;
import com.sonyericsson.ams.ApplicationManager;

import javax.microedition.lcdui.Display;

/**
 * Utility class for managing and launching applications.
 */
public final class ApplicationControl {

	private ApplicationManager mApplicationManager;

	/**
	 * Constructor, gets the reference to the application manager service.
	 */
	public ApplicationControl() {
		mApplicationManager = ApplicationManager.getApplicationManager();
	}

	/**
	 * Check whether the application with the specified vendor and name is installed.
	 * 
	 * @return true if the application was found.
	 */
	public boolean isInstalled(String vendor, String name) {
		Application application = null;
		try {
			// The manager takes name before vendor. Any lookup exception is logged and reported as
			// not installed.
			application = mApplicationManager.getApplication(name, vendor);
		} catch (Exception ex) {
			Log.log(ex);
		}
		if (application != null) {
			return true;
		}
		return false;
	}

	/**
	 * Check whether the application described by the descriptor is installed.
	 * 
	 * @return true if the application was found.
	 */
	public boolean isAppInstalled(AppDescriptor appDescriptor) {
		return isInstalled(appDescriptor.vendor, appDescriptor.name);
	}

	/**
	 * Launch application specified by name and vendor.
	 * 
	 * @param vendor
	 *            vendor of application
	 * @param name
	 *            name of application
	 */
	public void launchApplication(String vendor, String name) {
		// The arguments are passed as name, then vendor, which is the reverse of this method's
		// parameters.
		mApplicationManager.startApplication(name, vendor);
	}

	/**
	 * Get MCC of the network the phone is on now.
	 * 
	 * @return int MCC of the current network.
	 */
	public int getMcc() {
		// Integer.parseInt throws NumberFormatException when the property is absent or not
		// numeric.
		return Integer.parseInt(System.getProperty("com.sonyericsson.net.cmcc"));
	}

	/**
	 * Get MNC of the network the phone is on now.
	 * 
	 * @return int MNC of the current network.
	 */
	public int getMnc() {
		return Integer.parseInt(System.getProperty("com.sonyericsson.net.cmnc"));
	}

	/**
	 * Get the network type that is currently used.
	 * 
	 * @return 1 if the radio access technology is not reported, 2 for GPRS,
	 *         3 for WCDMA, 0 otherwise
	 */
	public int getNetworkType() {
		String networkTechnology = System.getProperty("com.sonyericsson.net.rat");
		// A missing property gives 1, which callers can tell apart from an unrecognised technology
		// (0). Matching ignores case.
		if (networkTechnology == null)
			return 1;
		if (networkTechnology.equalsIgnoreCase("gprs"))
			return 2;
		else if (networkTechnology.equalsIgnoreCase("wcdma"))
			return 3;
		return 0;
	}

	/**
	 * Clear the content of a display.
	 * 
	 * @param display
	 *            the display to clear
	 */
	public void clearDisplay(Display display) {
		display.setCurrent(null);
	}

	/**
	 * Get version of application described by the descriptor.
	 * 
	 * @param appDescriptor
	 *            descriptor of application
	 */
	public String getVersion(AppDescriptor appDescriptor) {
		return getVersion(appDescriptor.vendor, appDescriptor.name);
	}

	private String getVersion(String vendor, String name) {
		Application application = null;
		try {
			// The manager takes name before vendor. A failed lookup is logged and gives null.
			application = mApplicationManager.getApplication(name, vendor);
		} catch (Exception ex) {
			Log.log(ex);
		}
		if (application != null) {
			// This is the MIDlet-Version attribute of the installed application. It is null when
			// the application is not found.
			return application.getProperty("MIDlet-Version");
		}
		return null;
	}
}
