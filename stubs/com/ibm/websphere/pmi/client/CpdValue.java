/* Stand-in for WebSphere's PMI client, not the product: it serves the cell file named by -Dpmi.cell (see README). */
package com.ibm.websphere.pmi.client;

public class CpdValue {
	double value;

	CpdValue(double value) {
		this.value = value;
	}

	public double getValue() {
		return value;
	}
}
