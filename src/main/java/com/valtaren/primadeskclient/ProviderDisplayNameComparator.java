package com.valtaren.primadeskclient;

import java.util.Comparator;

class ProviderDisplayNameComparator implements Comparator<Provider> {
	
	final ValtaRenService.GetProvidersResult outerResult;
	
	ProviderDisplayNameComparator(ValtaRenService.GetProvidersResult result) {
		outerResult = result;
	}
	
	/**
	 * Display names are compared ignoring case, so "alpha" sorts before "Beta".
	 */
	public int compare(Provider f1, Provider f2) {
	    return f1.getDisplayName().compareToIgnoreCase(f2.getDisplayName());
	}
}
