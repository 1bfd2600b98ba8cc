package unnamed;

/**
 * Writes each line to standard output and onto the debug console, which keeps the last 100.
 */
public final class Log {

	private Log() {
	}

	public static void log(String message) {
		write(message);
	}

	public static void log(Exception ex) {
		write(ex.toString());
	}

	public static void error(Exception ex) {
		write("ERROR " + ex);
	}

	public static void debug(String message) {
		write("DEBUG " + message);
	}

	private static synchronized void write(String line) {
		System.out.println(line);
		if (DebugConsole.form.size() == 100) {
			DebugConsole.form.delete(0);
		}
		DebugConsole.form.append(line + "\n");
	}
}
