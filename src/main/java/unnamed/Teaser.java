package unnamed;

/**
 * The promoted item shown above the shortcuts for duration seconds from shownTime.
 */
public final class Teaser {
	public String id;
	public Strip bundle;
	public int status;
	public int deleteFlag;
	public int duration;
	public long shownTime;
	public int clickCount;

	public final void registerClick() {
		clickCount++;
	}

	/**
	 * Build the XML representation of this teaser.
	 * 
	 * @return xml data
	 */
	public final String toXml() {
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append("<teaser id=\"").append(ConfigHandler.escape(id))
				.append("\" status=\"").append(status).append("\" deleteflag=\"").append(deleteFlag)
				.append("\" duration=\"").append(duration).append("\" shown=\"").append(shownTime)
				.append("\" clicks=\"").append(clickCount).append("\">");
		if (bundle != null) {
			stringbuffer.append(bundle.toXml());
		}
		stringbuffer.append("</teaser>");
		return stringbuffer.toString();
	}
}
