/*
 * Stand-in for the speech service SDK (stubs/, see README): one recognition hypothesis, made of
 * tokens.
 */
package com.nuance.nmdp.speechkit.recognitionresult;

import java.util.List;

public interface DetailedResult {
	List<Token> getTokens();
}
