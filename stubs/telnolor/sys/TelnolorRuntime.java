// Stand-in for the server's runtime figures: this JVM's uptime and heap.
package telnolor.sys;

import java.lang.management.ManagementFactory;

public class TelnolorRuntime {
	private static final TelnolorRuntime runtime = new TelnolorRuntime();

	public static TelnolorRuntime getTelnolorRuntime() {
		return runtime;
	}

	public long getUptime() {
		return ManagementFactory.getRuntimeMXBean().getUptime();
	}

	public long getHeapMemUsed() {
		return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
	}

	public long getHeapMemMax() {
		return Runtime.getRuntime().maxMemory();
	}
}
