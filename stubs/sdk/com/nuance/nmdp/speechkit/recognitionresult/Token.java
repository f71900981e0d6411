/*
 * Stand-in for the speech service SDK (stubs/, see README): one recognized word.
 */
package com.nuance.nmdp.speechkit.recognitionresult;

public interface Token {
	double getConfidenceScore();

	/**
	 * @return the token's text
	 */
	@Override
	String toString();
}
