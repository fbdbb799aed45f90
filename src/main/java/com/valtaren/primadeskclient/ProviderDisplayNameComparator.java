/*
 * Orders providers by display name, ignoring case: "alpha" sorts before "Beta", and names
 * differing only in case compare as 0.
 */
package com.valtaren.primadeskclient;

import java.util.Comparator;

class ProviderDisplayNameComparator implements Comparator<Provider> {
	
	final ValtaRenService.GetProvidersResult outerResult;
	
	ProviderDisplayNameComparator(ValtaRenService.GetProvidersResult result) {
		outerResult = result;
	}
	
	public int compare(Provider p1, Provider p2) {
	    return p1.getDisplayName().compareToIgnoreCase(p2.getDisplayName());
	}
}
