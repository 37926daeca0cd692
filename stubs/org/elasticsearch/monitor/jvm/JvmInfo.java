// Stand-in for org.elasticsearch.monitor.jvm.JvmInfo of Elasticsearch 1.7.6: a small own replacement
// written from its callers in the Elasticsearch jar; not the maker's code. The jar's class asks the
// JVM for the boot class path in its static initialiser, which Java 9+ refuses, so no node or client
// could start. This one reads the running JVM and never asks for the boot class path.
package org.elasticsearch.monitor.jvm;

import java.io.IOException;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;

import org.elasticsearch.common.io.stream.StreamInput;
import org.elasticsearch.common.io.stream.StreamOutput;
import org.elasticsearch.common.io.stream.Streamable;
import org.elasticsearch.common.unit.ByteSizeValue;
import org.elasticsearch.common.xcontent.ToXContent;
import org.elasticsearch.common.xcontent.XContentBuilder;

/**
 * Reads the running JVM's process id, version strings, start time and heap sizes once, through the
 * management beans, into one shared instance. Callers read these values through accessors, get
 * them rendered as a "jvm" object, and can stream them. writeTo and readFrom must keep the same
 * field order, since neither writes any field names.
 */
public class JvmInfo implements Streamable, Serializable, ToXContent {

	private static final long serialVersionUID = 1L;

	private static final JvmInfo INSTANCE = current();

	long pid = -1;
	String version = "";
	String vmName = "";
	String vmVersion = "";
	String vmVendor = "";
	long startTime = -1;
	Mem mem = new Mem();

	private JvmInfo() {
	}

	/** The information of the running JVM, read once. */
	public static JvmInfo jvmInfo() {
		return INSTANCE;
	}

	private static JvmInfo current() {
		JvmInfo info = new JvmInfo();
		RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
		// The runtime name reads "pid@host" on the usual JVMs
		String name = runtime.getName();
		int at = name.indexOf('@');
		if (at > 0) {
			try {
				info.pid = Long.parseLong(name.substring(0, at));
			} catch (NumberFormatException e) {
				info.pid = -1;
			}
		}
		info.version = System.getProperty("java.version", "");
		info.vmName = runtime.getVmName();
		info.vmVersion = runtime.getVmVersion();
		info.vmVendor = runtime.getVmVendor();
		info.startTime = runtime.getStartTime();

		MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
		info.mem.heapInit = Math.max(heap.getInit(), 0);
		info.mem.heapMax = Math.max(heap.getMax(), 0);
		// Runtime.maxMemory() is the heap limit, so direct_max_in_bytes here reports the heap
		// maximum, unlike Elasticsearch, which asks the JVM for its own maximum direct memory.
		info.mem.directMemoryMax = Runtime.getRuntime().maxMemory();
		return info;
	}

	public long pid() {
		return pid;
	}

	public String version() {
		return version;
	}

	/**
	 * The first three numbers of the version joined as digits: "1.7.0_80" gives 170, "17.0.15"
	 * gives 17015. Missing numbers count as 0, so "9" gives 900.
	 */
	public int versionAsInteger() {
		String[] parts = versionNumbers().split("\\.");
		StringBuilder digits = new StringBuilder();
		for (int i = 0; i < 3; i++) {
			digits.append(i < parts.length ? leadingNumber(parts[i]) : 0);
		}
		try {
			return Integer.parseInt(digits.toString());
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	/**
	 * The update number: the part after '_' for "1.7.0_80" (80), otherwise the third number of the
	 * version ("17.0.15" gives 15), or 0 when there is none.
	 */
	public int versionUpdatePack() {
		int underscore = version.indexOf('_');
		if (underscore >= 0) {
			return leadingNumber(version.substring(underscore + 1));
		}
		String[] parts = versionNumbers().split("\\.");
		return parts.length > 2 ? leadingNumber(parts[2]) : 0;
	}

	// The version up to the first '_', '-' or '+'
	private String versionNumbers() {
		String v = version;
		for (char c : new char[] { '_', '-', '+' }) {
			int i = v.indexOf(c);
			if (i >= 0) {
				v = v.substring(0, i);
			}
		}
		return v;
	}

	private static int leadingNumber(String s) {
		int end = 0;
		while (end < s.length() && end < 9 && Character.isDigit(s.charAt(end))) {
			end++;
		}
		return end == 0 ? 0 : Integer.parseInt(s.substring(0, end));
	}

	public String vmName() {
		return vmName;
	}

	public String vmVersion() {
		return vmVersion;
	}

	public String vmVendor() {
		return vmVendor;
	}

	public Mem mem() {
		return mem;
	}

	public Mem getMem() {
		return mem;
	}

	@Override
	public XContentBuilder toXContent(XContentBuilder builder, Params params) throws IOException {
		builder.startObject("jvm");
		builder.field("pid", pid);
		builder.field("version", version);
		builder.field("vm_name", vmName);
		builder.field("vm_version", vmVersion);
		builder.field("vm_vendor", vmVendor);
		builder.field("start_time_in_millis", startTime);
		builder.startObject("mem");
		builder.field("heap_init_in_bytes", mem.heapInit);
		builder.field("heap_max_in_bytes", mem.heapMax);
		builder.field("direct_max_in_bytes", mem.directMemoryMax);
		builder.endObject();
		builder.endObject();
		return builder;
	}

	public static JvmInfo readJvmInfo(StreamInput in) throws IOException {
		JvmInfo info = new JvmInfo();
		info.readFrom(in);
		return info;
	}

	// Own wire format, written and read only by this class
	@Override
	public void readFrom(StreamInput in) throws IOException {
		pid = in.readLong();
		version = in.readString();
		vmName = in.readString();
		vmVersion = in.readString();
		vmVendor = in.readString();
		startTime = in.readLong();
		mem = new Mem();
		mem.heapInit = in.readVLong();
		mem.heapMax = in.readVLong();
		mem.directMemoryMax = in.readVLong();
	}

	@Override
	public void writeTo(StreamOutput out) throws IOException {
		out.writeLong(pid);
		out.writeString(version);
		out.writeString(vmName);
		out.writeString(vmVersion);
		out.writeString(vmVendor);
		out.writeLong(startTime);
		out.writeVLong(mem.heapInit);
		out.writeVLong(mem.heapMax);
		out.writeVLong(mem.directMemoryMax);
	}

	/** Heap and direct memory sizes of the JVM, in bytes. */
	public static class Mem implements Serializable {

		private static final long serialVersionUID = 1L;

		long heapInit;
		long heapMax;
		long directMemoryMax;

		Mem() {
		}

		public ByteSizeValue heapMax() {
			return new ByteSizeValue(heapMax);
		}

		public ByteSizeValue getHeapMax() {
			return heapMax();
		}

		public ByteSizeValue getHeapInit() {
			return new ByteSizeValue(heapInit);
		}

		public ByteSizeValue directMemoryMax() {
			return new ByteSizeValue(directMemoryMax);
		}
	}
}
