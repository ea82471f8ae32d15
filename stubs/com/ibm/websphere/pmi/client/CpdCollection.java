/* Stand-in for WebSphere's PMI client, not the product: it serves the cell file named by -Dpmi.cell (see README). */
package com.ibm.websphere.pmi.client;

import java.util.ArrayList;

public class CpdCollection {
	PerfDescriptor descriptor;
	CpdCollection parent;
	ArrayList data = new ArrayList();
	ArrayList children = new ArrayList();
	boolean off; // its module is at level 0: it reports no data

	CpdCollection(String name, CpdCollection parent) {
		this.descriptor = new PerfDescriptor(null, name);
		this.parent = parent;
	}

	public PerfDescriptor getDescriptor() {
		return descriptor;
	}

	public CpdCollection getParent() {
		return parent;
	}

	public CpdCollection[] subcollections() {
		return (CpdCollection[]) children.toArray(new CpdCollection[0]);
	}

	public CpdData[] dataMembers() {
		return off ? new CpdData[0] : (CpdData[]) data.toArray(new CpdData[0]);
	}

	// the subcollection of that name, added where it is new
	CpdCollection child(String name) {
		for (int i = 0; i < children.size(); i++)
			if (((CpdCollection) children.get(i)).descriptor.name.equals(name))
				return (CpdCollection) children.get(i);
		CpdCollection child = new CpdCollection(name, this);
		children.add(child);
		return child;
	}

	void setOff(boolean off) {
		this.off = off;
		for (int i = 0; i < children.size(); i++)
			((CpdCollection) children.get(i)).setOff(off);
	}
}
