/* Stand-in for WebSphere's PMI client, not the product: it serves the cell file named by -Dpmi.cell (see README). */
package com.ibm.websphere.pmi.client;

public class CpdData {
	PerfDescriptor descriptor;
	CpdValue value;

	CpdData(String name, CpdValue value) {
		this.descriptor = new PerfDescriptor(null, name);
		this.value = value;
	}

	public PerfDescriptor getDescriptor() {
		return descriptor;
	}

	public CpdValue getValue() {
		return value;
	}
}
