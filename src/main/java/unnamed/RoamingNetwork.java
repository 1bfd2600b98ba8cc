package unnamed;

/**
 * An entry of the roaming network whitelist.
 */
public final class RoamingNetwork {
	public int mcc;
	public int mnc;
}
