/*
 * Records a start and end position together with an index id, and toString prints all three.
 */
package com.quararex.inote.model;

public class TagMark {
	public int start;
	public int end;
	public int indexId;

	@Override
	public String toString() {
		return "TagMark [start=" + start + ", end=" + end + ", indexId="
				+ indexId + "]";
	}
}
