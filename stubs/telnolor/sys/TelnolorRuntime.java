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
		return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getUsed();
	}

	public long getHeapMemMax() {
		return ManagementFactory.getMemoryMXBean().getHeapMemoryUsage().getMax();
	}
}
