package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;

import org.xml.sax.SAXException;

/**
 * Utility class for abstracting persistence.
 */
final public class RecordStoreUtil {

	/**
	 * Only used to reach getResourceAsStream. The leading slash in the path makes it absolute from
	 * the jar root.
	 */
	private static Object instance = new RecordStoreUtil();
	/**
	 * One filter is shared by loadImage and deleteImage. Its name is set just before each
	 * enumeration that uses it.
	 */
	private static NameFilter nameFilter = new NameFilter();

	/**
	 * Default Constructor.
	 * 
	 */
	private RecordStoreUtil() {
	}

	/**
	 * Save image in the image record store. Format: identifier string - image
	 * size - image data
	 * 
	 * @param name
	 *            name of the image
	 * @param image
	 *            to store in the record
	 * @throws RecordStoreException
	 *             accessing the image store
	 * @throws IOException
	 *             writing the record data
	 */
	public static void saveImage(String name, byte[] image)
			throws RecordStoreException, IOException {
		// Record layout is UTF name, int length, then the raw bytes. NameFilter matches on the
		// leading name. Each call adds a new record, so an earlier record with the same name is
		// kept.
		RecordStore recordstore = RecordStore.openRecordStore("ILimages", true);
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		DataOutputStream dataoutputstream = new DataOutputStream(
				bytearrayoutputstream);
		// writeUTF rejects names longer than 65535 encoded bytes with UTFDataFormatException.
		dataoutputstream.writeUTF(name);
		dataoutputstream.writeInt(image.length);
		dataoutputstream.write(image);
		byte[] objectdata = bytearrayoutputstream.toByteArray();
		recordstore.addRecord(objectdata, 0, objectdata.length);
		recordstore.closeRecordStore();
	}

	/**
	 * Load an image from the image record store.
	 * 
	 * @param name
	 *            name of the stored image
	 * @return loaded image data, or null if not found.
	 * @throws RecordStoreException
	 *             accessing the image store
	 * @throws IOException
	 *             reading the record data
	 */
	public static byte[] loadImage(String name)
			throws RecordStoreException, IOException {
		RecordStore recordStore = RecordStore.openRecordStore("ILimages", true);
		nameFilter.name = name;
		RecordEnumeration recordenumeration = recordStore.enumerateRecords(
				nameFilter, null, false);
		// The store is closed before returning null when no record matches.
		if (!recordenumeration.hasNextElement()) {
			recordStore.closeRecordStore();
			return null;
		}
		byte[] objectdata = recordenumeration.nextRecord();
		DataInputStream datainputstream = new DataInputStream(new ByteArrayInputStream(objectdata));
		// The name was already matched by the filter and is read only to skip it.
		datainputstream.readUTF();
		// The stored length sizes the buffer. readFully throws EOFException if the record holds
		// fewer bytes.
		byte[] image = new byte[datainputstream.readInt()];
		datainputstream.readFully(image);
		recordStore.closeRecordStore();
		return image;
	}

	/**
	 * Delete an image from the image record store.
	 * 
	 * @param name
	 *            name of the stored image
	 * @throws RecordStoreNotOpenException
	 *             record has not been opened
	 * @throws RecordStoreException
	 *             accessing the image store
	 */
	public static void deleteImage(String name)
			throws RecordStoreNotOpenException, RecordStoreException {
		// A null name does nothing, and the store is not opened.
		if (name != null) {
			RecordStore recordstore = RecordStore.openRecordStore("ILimages",
					true);
			nameFilter.name = name;
			RecordEnumeration recordenumeration = recordstore.enumerateRecords(
					nameFilter, null, false);
			if (recordenumeration.hasNextElement()) {
				// Only the first matching record is deleted.
				int recordId = recordenumeration.nextRecordId();
				Log.log("Deleting: " + name + " with ID " + recordId);
				recordstore.deleteRecord(recordId);
				Log.log("Image delected");
			}
			recordstore.closeRecordStore();
		}
	}

	/**
	 * Load the default initial config xml from jar.
	 * 
	 * @return configuration data
	 * @throws ParserConfigurationException
	 *             parsing config file
	 * @throws SAXException
	 *             parsing config file
	 * @throws IOException
	 *             parsing config file
	 */
	private static ConfigData loadDefaultConfig() throws ParserConfigurationException,
			SAXException, IOException {
		// A missing resource yields null, and the parse below then throws
		// IllegalArgumentException.
		InputStream inputstream = instance.getClass().getResourceAsStream(
				"/config.xml");
		SAXParser saxparser = XmlParsers.newParser();
		ConfigHandler confighandler = new ConfigHandler();
		try {
			saxparser.parse(inputstream, confighandler);
		} finally {
			if (inputstream != null) {
				inputstream.close();
			}
		}
		// Re-parse the serialized configuration; the result of the first parse is returned.
		byte[] data = confighandler.config.toXml().getBytes();
		SAXParser checkParser = XmlParsers.newParser();
		ConfigHandler checkHandler = new ConfigHandler();
		checkParser.parse(new ByteArrayInputStream(data), checkHandler);
		return confighandler.config;
	}

	/**
	 * Load the saved configuration, falling back to the bundled default.
	 * 
	 * @return configuration data
	 * @throws RecordStoreException
	 *             load configuration file
	 * @throws ParserConfigurationException
	 *             parsing config file
	 * @throws SAXException
	 *             parsing config file
	 * @throws IOException
	 *             parsing config file
	 */
	public static ConfigData loadConfig() throws RecordStoreException,
			ParserConfigurationException, SAXException, IOException {
		Log.log("... loading saved configuration...");
		RecordStore recordStore = RecordStore.openRecordStore("ILlive", true);
		ConfigData configData = null;
		// An empty store means nothing was saved yet. The bundled default is returned but not
		// stored here.
		if (recordStore.getNumRecords() == 0) {
			Log.log("... configuration not found, trying static data...");
			configData = loadDefaultConfig();
		} else {
			// The configuration always lives in record 1, the first id a fresh store hands out,
			// which saveConfig keeps overwriting.
			byte[] record = recordStore.getRecord(1);
			SAXParser saxparser = XmlParsers.newParser();
			ConfigHandler confighandler = new ConfigHandler();
			try {
				saxparser.parse(new ByteArrayInputStream(record), confighandler);
			} catch (SAXException ex) {
				// Closed here too, so that Controller can delete a store whose record does not parse.
				recordStore.closeRecordStore();
				throw ex;
			}
			configData = confighandler.config;
		}
		recordStore.closeRecordStore();
		return configData;
	}

	/**
	 * Save the configuration as XML in the main record store (record 1).
	 * 
	 * @param configData
	 *            configuration to store
	 * @throws RecordStoreException
	 *             accessing the main store
	 */
	public static void saveConfig(ConfigData configData)
			throws RecordStoreException {
		RecordStore recordStore = RecordStore.openRecordStore("ILlive", true);
		byte[] data = configData.toXml().getBytes();
		// The first save adds the record, and later saves overwrite record 1, so the store keeps
		// one record. Timers and counts follow the same pattern.
		if (recordStore.getNumRecords() == 0) {
			recordStore.addRecord(data, 0, data.length);
		} else {
			recordStore.setRecord(1, data, 0, data.length);
		}
		recordStore.closeRecordStore();
	}

	/**
	 * Save timers to the timer record store. (Record 1)
	 * 
	 * @param timers
	 *            timers to store
	 * 
	 * @throws RecordStoreException
	 *             accesing timer store
	 * @throws IOException
	 *             accesing timer store
	 */
	public static void saveTimers(long[] timers) throws RecordStoreException,
			IOException {
		RecordStore recordStore = RecordStore.openRecordStore("ILtimer", true);
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		DataOutputStream dataoutputstream = new DataOutputStream(
				bytearrayoutputstream);
		// Layout is an int count followed by that many longs, e.g. 3 timers take 4 + 3 * 8 = 28
		// bytes.
		dataoutputstream.writeInt(timers.length);
		for (int j = 0; j < timers.length; j++) {
			dataoutputstream.writeLong(timers[j]);
		}
		byte[] data = bytearrayoutputstream.toByteArray();
		if (recordStore.getNumRecords() == 0) {
			recordStore.addRecord(data, 0, data.length);
		} else {
			recordStore.setRecord(1, data, 0, data.length);
		}
		recordStore.closeRecordStore();
	}

	/**
	 * Load timers from the timer record store. Recreate the long array. (Record
	 * 1)
	 * 
	 * @throws RecordStoreException
	 *             accesing timer store
	 * @throws IOException
	 *             accesing timer store
	 */
	public static long[] loadTimers() throws RecordStoreException, IOException {
		RecordStore recordStore = RecordStore.openRecordStore("ILtimer", true);
		// Returns null when nothing was saved, which callers can tell apart from a saved empty
		// array.
		if (recordStore.getNumRecords() != 0) {
			byte[] record = recordStore.getRecord(1);
			DataInputStream datainputstream = new DataInputStream(
					new ByteArrayInputStream(record));
			int count = datainputstream.readInt();
			long[] timers = new long[count];
			for (int j = 0; j < count; j++) {
				timers[j] = datainputstream.readLong();
			}
			recordStore.closeRecordStore();
			return timers;
		}
		recordStore.closeRecordStore();
		return null;
	}

	/**
	 * Save counters to the count record store. (Record 1)
	 * 
	 * @param counts
	 *            counters to store
	 * @throws RecordStoreException
	 *             accessing count store
	 * @throws IOException
	 *             accessing count store
	 */
	public static void saveCounts(int counts[]) throws RecordStoreException,
			IOException {
		RecordStore recordStore = RecordStore.openRecordStore("ILcount", true);
		ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
		DataOutputStream dataoutputstream = new DataOutputStream(
				bytearrayoutputstream);
		// Layout is an int count followed by that many ints, e.g. 2 counters take 4 + 2 * 4 = 12
		// bytes.
		dataoutputstream.writeInt(counts.length);
		for (int j = 0; j < counts.length; j++) {
			dataoutputstream.writeInt(counts[j]);
		}
		byte[] data = bytearrayoutputstream.toByteArray();
		if (recordStore.getNumRecords() == 0) {
			recordStore.addRecord(data, 0, data.length);
		} else {
			recordStore.setRecord(1, data, 0, data.length);
		}
		recordStore.closeRecordStore();
	}

	/**
	 * Load counters from the count record store. (Record 1)
	 * 
	 * @return stored counters, or null if none are stored
	 * @throws RecordStoreException
	 *             accessing count store
	 * @throws IOException
	 *             accessing count store
	 */
	public static int[] loadCounts() throws RecordStoreException, IOException {
		RecordStore recordStore = RecordStore.openRecordStore("ILcount", true);
		if (recordStore.getNumRecords() != 0) {
			byte[] record = recordStore.getRecord(1);
			DataInputStream datainputstream = new DataInputStream(
					new ByteArrayInputStream(record));
			int count = datainputstream.readInt();
			int[] counts = new int[count];
			for (int j = 0; j < count; j++) {
				counts[j] = datainputstream.readInt();
			}
			recordStore.closeRecordStore();
			return counts;
		}
		recordStore.closeRecordStore();
		return null;
	}

	/**
	 * Load bundled / precached images from jar/resource directory.
	 * 
	 * @throws IOException
	 *             loading image
	 */
	public static Image loadBundledImage(String name) throws IOException {
		// The name is resolved under /images/ from the jar root, e.g. "a.png" becomes
		// "/images/a.png".
		return Image.createImage("/images/" + name);
	}

	/**
	 * Delete the image record store.
	 */
	public static void deleteImageStore() {
		// Failures, including a store that does not exist, are logged and not thrown.
		try {
			RecordStore.deleteRecordStore("ILimages");
		} catch (RecordStoreException recordstoreexception) {
			Log.log(recordstoreexception);
		}
	}

	/**
	 * Delete all record stores.
	 */
	public static void deleteAllStores() {
		// Each store is deleted in its own try, so one failure does not stop the remaining
		// deletions.
		try {
			RecordStore.deleteRecordStore("ILlive");
		} catch (RecordStoreException recordstoreexception) {
			Log.log("Error deleting main record store");
			Log.log(recordstoreexception);
		}
		try {
			RecordStore.deleteRecordStore("ILimages");
		} catch (RecordStoreException recordstoreexception) {
			Log.log("Error deleting image record store");
			Log.log(recordstoreexception);
		}
		try {
			RecordStore.deleteRecordStore("ILcount");
		} catch (RecordStoreException recordstoreexception) {
			Log.log("Error deleting count record store");
			Log.log(recordstoreexception);
		}
		try {
			RecordStore.deleteRecordStore("ILtimer");
		} catch (RecordStoreException recordstoreexception) {
			Log.log("Error deleting timer record store");
			Log.log(recordstoreexception);
		}
	}
}
