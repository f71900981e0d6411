/*
 * Stand-in for the speech service SDK (stubs/, see README): what a Recognizer reports when it is
 * done.
 */
package com.nuance.nmdp.speechkit;

import java.util.List;

import com.nuance.nmdp.speechkit.recognitionresult.DetailedResult;

public interface Recognition {
	List<DetailedResult> getDetailedResults();
}
