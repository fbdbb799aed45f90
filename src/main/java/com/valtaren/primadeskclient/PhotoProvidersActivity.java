package com.valtaren.primadeskclient;

public class PhotoProvidersActivity extends ProvidersActivity {

	/**
	 * Constructor - Initialize with the appropriate int ID to ask providers for.
	 */
	public PhotoProvidersActivity() {
		super();
		// Provider type 1, the same value Photo.getType() returns.
		myProviderType = Content.TYPE_PHOTO;
	}
	
}
