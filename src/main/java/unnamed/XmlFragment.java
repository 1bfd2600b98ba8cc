package unnamed;

/**
 * A shortcut of the launcher: it opens a URL or, with no URL, the application it describes.
 */
public final class XmlFragment extends Element {
	public String url;
	public AppDescriptor appDescriptor;
	public boolean autoAdd;
	public boolean locked;
	public boolean deletable;
	public boolean fromTeaser;
	public int clickCount;

	public final void registerClick() {
		clickCount++;
	}

	/**
	 * Build the XML representation of this shortcut.
	 * 
	 * @return xml data
	 */
	public final String toXml() {
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append("<shortcut name=\"").append(ConfigHandler.escape(name)).append("\"");
		// A missing url marks an application shortcut, so none is written for it.
		if (url != null) {
			stringbuffer.append(" url=\"").append(ConfigHandler.escape(url)).append("\"");
		}
		stringbuffer.append(" autoadd=\"").append(autoAdd).append("\" locked=\"").append(locked)
				.append("\" deletable=\"").append(deletable).append("\" fromteaser=\"")
				.append(fromTeaser).append("\" clicks=\"").append(clickCount).append("\">");
		appendContent(stringbuffer);
		if (appDescriptor != null) {
			stringbuffer.append("<app vendor=\"").append(ConfigHandler.escape(appDescriptor.vendor))
					.append("\" name=\"").append(ConfigHandler.escape(appDescriptor.name))
					.append("\" version=\"").append(ConfigHandler.escape(appDescriptor.version))
					.append("\" downloadurl=\"").append(ConfigHandler.escape(appDescriptor.downloadUrl))
					.append("\" installed=\"").append(appDescriptor.installed)
					.append("\" previouslyinstalled=\"").append(appDescriptor.previouslyInstalled)
					.append("\"/>");
		}
		stringbuffer.append("</shortcut>");
		return stringbuffer.toString();
	}
}
