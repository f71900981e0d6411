/*
 * Stand-in for the speech service SDK (stubs/, see README): the result of a data upload. The
 * stand-in talks to no service, so it carries nothing.
 */
package com.nuance.nmdp.speechkit;

public class DataUploadResult {
}
