/* Stand-in for WebSphere's PMI client, not the product: it serves the cell file named by -Dpmi.cell (see README). */
package com.ibm.websphere.pmi.client;

public class PerfDescriptor {
	String node;
	String name;

	PerfDescriptor(String node, String name) {
		this.node = node;
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
