/*
 * Stand-in for the speech service SDK (stubs/, see README): a named, typed list of actions.
 */
package com.nuance.nmdp.speechkit.util.dataupload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Data {
	public enum DataType {
		CUSTOMWORDS
	}

	private final String name;
	private final DataType type;
	private final List<Action> actions = new ArrayList<Action>();

	public Data(String name, DataType type) {
		this.name = name;
		this.type = type;
	}

	public void addAction(Action action) {
		actions.add(action);
	}

	public String getName() {
		return name;
	}

	public DataType getType() {
		return type;
	}

	public List<Action> getActions() {
		return Collections.unmodifiableList(actions);
	}
}
