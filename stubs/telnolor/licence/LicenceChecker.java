// Stand-in for the server's licence checker. No licence is ever installed here, and the licence
// server always refuses: the data handed to setData is logged and never delivered.
package telnolor.licence;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import telnolor.stats.collector.StatisticsData;

public class LicenceChecker {
	private static final Logger log = Logger.getLogger(LicenceChecker.class.getName());
	private static final Map<String, LicenceChecker> checkers = new ConcurrentHashMap<String, LicenceChecker>();
	private final String code;
	private final LicenceCheckerUpdateCallback callback;

	/** Without a licence the callback's warning is shown at once. */
	public LicenceChecker(String code, LicenceCheckerUpdateCallback callback) {
		this.code = code;
		this.callback = callback;
		checkers.put(code, this);
		log.warning(callback.getMissingLicenseWarning());
	}

	public static LicenceChecker getLicenceChecker(String code) {
		return checkers.get(code);
	}

	/** One run of the update that the server's timer would start: the callback builds the data. */
	public void update() {
		callback.updateData();
	}

	public void setData(StatisticsData data) {
		log.warning("Licence server refused the statistics of '" + code + "': " + data);
	}
}
