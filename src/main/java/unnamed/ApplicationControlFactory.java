package unnamed;

/**
 * Hands out the one ApplicationControl of the application.
 */
public final class ApplicationControlFactory {
	private static ApplicationControl instance;

	private ApplicationControlFactory() {
	}

	public static synchronized ApplicationControl getInstance() {
		if (instance == null) {
			instance = new ApplicationControl();
		}
		return instance;
	}
}
