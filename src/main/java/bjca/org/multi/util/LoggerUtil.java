package bjca.org.multi.util;

/**
 * Errors only go to standard error; nothing is kept or thrown.
 */
public class LoggerUtil {
	/**
	 * Writes one line, "where: what", to standard error.
	 */
	public static void errorlog(String where, String what) {
		System.err.println(where + ": " + what);
	}
}
