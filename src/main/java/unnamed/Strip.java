package unnamed;

/**
 * A strip is a predefined set of content.
 * 
 */
public final class Strip extends Element {
	public int type;
	public String href;
	public int hrefType;
	public XmlFragment xmlfragment;

	/**
	 * Build the XML representation of this strip.
	 * 
	 * @return xml data
	 */
	public final String toXml() {
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append("<strip ");
		stringbuffer.append("type=\"").append(type).append("\" href=\"")
				.append(href).append("\" href_type=\"").append(hrefType)
				.append("\">");
		// srcDwl is written only inside the img element, so it is dropped when imageSrc is null.
		if (imageSrc != null) {
    		stringbuffer.append("<img src=\"").append(imageSrc)
    				.append("\"");
    		if (imageDownloadSrc != null) {
    			stringbuffer.append(" srcDwl=\"").append(
    					imageDownloadSrc).append("\"");
    		}
    		stringbuffer.append("/>");
    	}
		if (title != null) {
    		stringbuffer.append("<title text=\"").append(
    				title).append("\"");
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
    				body).append(
    				"\"");
    		if (bodyColor != -1) {
    			stringbuffer.append(" color=\"").append(
    					Integer.toHexString(bodyColor)).append("\"");
    		}
    		stringbuffer.append("/>");
    	}
		if (roamingText != null) {
    		stringbuffer.append("<roamingnotification disable=\"").append(
    				roamingNotificationDisabled).append("\">");
    		stringbuffer.append("<roamingtext>").append(
    				roamingText).append("</").append(
    				"roamingtext").append(">");
    		stringbuffer.append("</roamingnotification>");
    	}
		// The fragment's XML is inserted as is, inside the strip element.
		if (xmlfragment != null) {
			stringbuffer.append(xmlfragment.toXml());
		}
		stringbuffer.append("</strip>");
		return stringbuffer.toString();
	}
}
