package unnamed;

/**
 * The application a shortcut starts, and where to download it from.
 */
public final class AppDescriptor {
	public String vendor;
	public String name;
	public String version;
	public String downloadUrl;
	public boolean installed;
	public boolean previouslyInstalled;
}
