package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordFilter;

/**
 * Filter for record store access.
 * 
 */
final public class NameFilter implements RecordFilter {
	public String name;

	/**
	 * Default Constructor.
	 */
	NameFilter() {
	}

	/**
	 * Matches records whose leading UTF string equals {@link #name}.
	 * 
	 * @return true: Found image with the correct name. false: This is not the
	 *      image we are looking for.
	 */
	public final boolean matches(byte[] record) {
		DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(record));
		String recordName = null;
		try {
			// A record that does not start with a valid UTF string is logged and skipped instead
			// of ending the enumeration.
			recordName = datainputstream.readUTF();
		} catch (IOException ex) {
			Log.log(ex);
			return false;
		}
		// readUTF never returns null here, so a null name matches no record.
		if (recordName.equals(name)) {
			return true;
		}
		return false;
	}

}
