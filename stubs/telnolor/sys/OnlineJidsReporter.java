// Stand-in for the server's interface of a component that knows which JIDs are online.
package telnolor.sys;

public interface OnlineJidsReporter {
	boolean hasCompleteJidsInfo();

	boolean needsSync();
}
