/* Stand-in for WebSphere's PMI client, not the product: it serves the cell file named by -Dpmi.cell (see README). */
package com.ibm.websphere.pmi.client;

public class CpdLoad extends CpdValue {
	CpdLoad(double value) {
		super(value);
	}

	public double getCurrentLevel() {
		return value;
	}
}
