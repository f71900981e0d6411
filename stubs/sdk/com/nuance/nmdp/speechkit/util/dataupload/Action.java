/*
 * Stand-in for the speech service SDK (stubs/, see README): words to add to or remove from the
 * custom vocabulary.
 */
package com.nuance.nmdp.speechkit.util.dataupload;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Action {
	public enum ActionType {
		ADD, REMOVE
	}

	private final ActionType type;
	private final List<String> words = new ArrayList<String>();

	public Action(ActionType type) {
		this.type = type;
	}

	public void addWord(String word) {
		words.add(word);
	}

	public ActionType getType() {
		return type;
	}

	public List<String> getWords() {
		return Collections.unmodifiableList(words);
	}
}
