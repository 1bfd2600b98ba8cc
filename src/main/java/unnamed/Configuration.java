/*
 * Holds configuration values in public fields and turns them into one XML element through toXml:
 * scalar settings become attributes of a configuration tag, and whitelist entries become child
 * elements. Entries added through addWhitelistEntry are kept in a Vector and written in the order
 * they were added.
 */
package unnamed;

import java.util.Vector;

public final class Configuration {
	public String HeartbeatUrl = "";
	public String DisableUrl = "";
	public int NumRetries;
	public int RetryInterval;
	public String HandsetType = "";
	public Boolean RoamingGprsTeasers;
	public Boolean RoamingGprsHeartbeat;
	public Boolean RoamingUmtsTeasers;
	public Boolean RoamingUmtsHeartbeat;
	public int homeMcc;
	public int homeMnc;
	public Boolean dismissTeaser;
	public int heartbeatInterval;
	/**
	 * Written out as LOCAL_last_heartbeat_sent_at; while unset, this long field is written as 0.
	 */
	private long LocalLastHeartbeatSentAt;

	public Vector roamingNetworkWhitelist = new Vector();

	/**
	 * Build the XML representation of this configuration.
	 * 
	 * @return xml data
	 */
	public final String toXml() {
		StringBuffer result = new StringBuffer();
		result.append("<configuration ");
		result.append("heartbeaturl=\"")
				.append(ConfigHandler.escape(HeartbeatUrl)).append("\" ");
		result.append("heartbeatinterval=\"").append(this.heartbeatInterval)
				.append("\" ");
		result.append("disableurl=\"").append(ConfigHandler.escape(DisableUrl)).append("\" ");
		result.append("home_network_mcc=\"").append(this.homeMcc)
				.append("\" ");
		result.append("home_network_mnc=\"").append(this.homeMnc)
				.append("\" ");
		// dismissTeaser is appended without a null check, so a null value is written as the text
		// null, giving disable="null".
		result.append("disable=\"").append(dismissTeaser).append("\" ");
		result.append("numretries=\"").append(this.NumRetries).append("\" ");
		result.append("retryinterval=\"").append(this.RetryInterval)
				.append("\" ");
		result.append("handset_type=\"").append(HandsetType).append("\" ");

		// When null, each of the four roaming flags is left out entirely, so a missing attribute
		// means unset rather than false.
		if (RoamingGprsTeasers != null) {
			result.append("roaming_gprs_teasers=\"").append(
					RoamingGprsTeasers).append("\" ");
		}
		if (RoamingGprsHeartbeat != null) {
			result.append("roaming_gprs_heartbeat=\"").append(
					RoamingGprsHeartbeat).append("\" ");
		}
		if (RoamingUmtsTeasers != null) {
			result.append("roaming_3g_teasers=\"").append(RoamingUmtsTeasers)
					.append("\" ");
		}
		if (RoamingUmtsHeartbeat != null) {
			result.append("roaming_3g_heartbeat=\"").append(
					RoamingUmtsHeartbeat).append("\" ");
		}
		result.append("LOCAL_last_heartbeat_sent_at=\"").append(
				this.LocalLastHeartbeatSentAt).append("\" ");
		result.append(">");

		// Each entry is cast to RoamingNetwork, so any other element type throws
		// ClassCastException; each becomes a self-closing child tag, with mnc written before mcc.
		for (int i = 0; i < roamingNetworkWhitelist.size(); i++) {
			RoamingNetwork network = (RoamingNetwork) roamingNetworkWhitelist
					.elementAt(i);
			result.append(
					"<roamingnetworkwhitelist mnc=\"").append(network.mnc).append(
					"\" mcc=\"").append(network.mcc).append("\"/>");
		}

		result.append("</configuration>");
		return result.toString();
	}

	/**
	 * Add a whitelist entry.
	 * 
	 * @param networkWhiteListEntry
	 *            info.
	 */
	public final void addWhitelistEntry(RoamingNetwork networkWhiteListEntry) {
		// Duplicates are not checked, so adding the same network twice writes it twice.
		roamingNetworkWhitelist.addElement(networkWhiteListEntry);
	}

}
