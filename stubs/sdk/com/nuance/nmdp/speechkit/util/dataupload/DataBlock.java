/*
 * Stand-in for the speech service SDK (stubs/, see README): the data sent by a data upload command.
 */
package com.nuance.nmdp.speechkit.util.dataupload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class DataBlock {
	private final List<Data> data = new ArrayList<Data>();

	public void addData(Data item) {
		data.add(item);
	}

	public List<Data> getData() {
		return Collections.unmodifiableList(data);
	}

	/**
	 * @return a hash of the content (names, types, actions and words), so equal content gives an
	 *         equal checksum
	 */
	public int getChecksum() {
		int checksum = 1;
		for (Data item : data) {
			checksum = 31 * checksum + Objects.hashCode(item.getName());
			checksum = 31 * checksum + nameHash(item.getType());
			for (Action action : item.getActions()) {
				checksum = 31 * checksum + nameHash(action.getType());
				checksum = 31 * checksum + action.getWords().hashCode();
			}
		}
		return checksum;
	}

	// Enum hash codes change from run to run; their names do not.
	private static int nameHash(Enum<?> value) {
		return value == null ? 0 : value.name().hashCode();
	}
}
