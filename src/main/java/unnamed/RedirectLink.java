package unnamed;

/**
 * A server's order to open a URL and end the application.
 */
public final class RedirectLink {
	public String url;
}
