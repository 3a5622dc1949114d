// Stand-in for the server's interface through which the licence checker gets its data.
package telnolor.licence;

public interface LicenceCheckerUpdateCallback {
	void updateData();

	String getMissingLicenseWarning();
}
