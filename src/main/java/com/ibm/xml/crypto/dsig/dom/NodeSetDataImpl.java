package com.ibm.xml.crypto.dsig.dom;

import java.util.Iterator;

import javax.xml.crypto.NodeSetData;

/**
 * A node-set handed on through an iterator over its nodes. The iterator given is the one
 * returned, so each instance is read once; callers wrap the nodes in a new one to read them again.
 */
public class NodeSetDataImpl implements NodeSetData {

	private Iterator nodes;

	public NodeSetDataImpl(Iterator nodes) {
		this.nodes = nodes;
	}

	public Iterator iterator() {
		return nodes;
	}
}
