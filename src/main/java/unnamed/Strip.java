package unnamed;

/**
 * A strip is a predefined set of content.
 * 
 */
public final class Strip extends Element {
	public int type;
	public String href;
	public int hrefType;
	public XmlFragment shortcut;

	/**
	 * Build the XML representation of this strip.
	 * 
	 * @return xml data
	 */
	public final String toXml() {
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append("<strip ");
		stringbuffer.append("type=\"").append(type).append("\" href=\"")
				.append(ConfigHandler.escape(href)).append("\" href_type=\"").append(hrefType)
				.append("\">");
		appendContent(stringbuffer);
		// The fragment's XML is inserted as is, inside the strip element.
		if (shortcut != null) {
			stringbuffer.append(shortcut.toXml());
		}
		stringbuffer.append("</strip>");
		return stringbuffer.toString();
	}
}
