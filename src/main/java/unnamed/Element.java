package unnamed;

import javax.microedition.lcdui.Image;

/**
 * What a strip and a shortcut both show: images, title, body and the roaming notice.
 */
public class Element {
	public String name;
	public String thumbnailUrl;
	public Image thumbnail;
	public String logoUrl;
	public Image logo;
	public String title;
	public int titleColor = -1;
	public String body;
	public int bodyColor = -1;
	public String roamingText;
	public boolean disableRoamingNotify;

	/**
	 * Append the img, title, body and roamingnotification elements of this item.
	 */
	final void appendContent(StringBuffer stringbuffer) {
		// srcDwl is written only inside the img element, so it is dropped when thumbnailUrl is null.
		if (thumbnailUrl != null) {
    		stringbuffer.append("<img src=\"").append(ConfigHandler.escape(thumbnailUrl))
    				.append("\"");
    		if (logoUrl != null) {
    			stringbuffer.append(" srcDwl=\"").append(
    					ConfigHandler.escape(logoUrl)).append("\"");
    		}
    		stringbuffer.append("/>");
    	}
		if (title != null) {
    		stringbuffer.append("<title text=\"").append(
    				ConfigHandler.escape(title)).append("\"");
    		// -1 means no color. Other values are written as lowercase hex without leading zeros,
    		// e.g. 0x00FF00 becomes "ff00".
    		if (titleColor != -1) {
    			stringbuffer.append(" color=\"").append(
    					Integer.toHexString(titleColor)).append("\"");
    		}
    		stringbuffer.append("/>");
    	}
		if (body != null) {
    		stringbuffer.append("<body text=\"").append(
    				ConfigHandler.escape(body)).append(
    				"\"");
    		if (bodyColor != -1) {
    			stringbuffer.append(" color=\"").append(
    					Integer.toHexString(bodyColor)).append("\"");
    		}
    		stringbuffer.append("/>");
    	}
		if (roamingText != null) {
    		stringbuffer.append("<roamingnotification disable=\"").append(
    				disableRoamingNotify).append("\">");
    		stringbuffer.append("<roamingtext>").append(
    				ConfigHandler.escape(roamingText)).append("</").append(
    				"roamingtext").append(">");
    		stringbuffer.append("</roamingnotification>");
    	}
	}
}
