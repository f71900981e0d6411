/*
 * Stand-in for the speech service SDK (stubs/, see README): the result of a generic command. The
 * stand-in talks to no service, so it carries nothing.
 */
package com.nuance.nmdp.speechkit;

public class GenericResult {
}
