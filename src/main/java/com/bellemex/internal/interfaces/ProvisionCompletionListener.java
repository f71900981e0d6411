/*
 * A single callback for when provisioning has completed.
 */
package com.bellemex.internal.interfaces;

public interface ProvisionCompletionListener {
	void onProvisionComplete();
}
