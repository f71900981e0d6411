/*
 * Stand-in for the speech service SDK (stubs/, see README): the data sent by a data upload command.
 */
package com.nuance.nmdp.speechkit.util.dataupload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DataBlock {
	private final List<Data> data = new ArrayList<Data>();

	public void addData(Data item) {
		data.add(item);
	}

	public List<Data> getData() {
		return Collections.unmodifiableList(data);
	}

	/**
	 * @return a hash of the words and actions, equal for equal content
	 */
	public int getChecksum() {
		int checksum = 1;
		for (Data item : data) {
			for (Action action : item.getActions()) {
				checksum = 31 * checksum + (action.getType().name() + action.getWords()).hashCode();
			}
		}
		return checksum;
	}
}
