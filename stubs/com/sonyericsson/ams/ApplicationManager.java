package com.sonyericsson.ams;

/**
 * Stand-in for the phone's application manager, a device API that only the phone has. The
 * installed applications are a setting: the system property ams.installed lists them as
 * name,vendor,version entries separated by ";". It is read anew on each call.
 */
public final class ApplicationManager {
	private static ApplicationManager instance = new ApplicationManager();

	public static ApplicationManager getApplicationManager() {
		return instance;
	}

	/**
	 * @return the installed application, or null
	 */
	public Application getApplication(String name, String vendor) {
		String[] entries = System.getProperty("ams.installed", "").split(";");
		for (int i = 0; i < entries.length; i++) {
			String[] fields = entries[i].split(",");
			if (fields.length == 3 && fields[0].trim().equals(name) && fields[1].trim().equals(vendor)) {
				return new Application(fields[2].trim());
			}
		}
		return null;
	}

	public void startApplication(String name, String vendor) {
		System.out.println("ApplicationManager: started " + name + " by " + vendor);
	}
}
