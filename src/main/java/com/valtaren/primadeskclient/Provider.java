/*
 * Models one provider for the client, holding its ids, names, type and authentication type.
 * Screens decide how its accounts can be registered or re-authenticated through the two
 * canRegister methods, which read only the authentication type. The static unique-id constants are
 * the values that providerUniqueId takes. ProvidersAccountsEditActivity matches account unique ids
 * against that field and against the backup constants.
 */
package com.valtaren.primadeskclient;

public class Provider {
	
	/**
	 * Matched by value against account unique ids to find this account's provider, so two Provider
	 * objects with the same value are treated as the same provider.
	 */
	private int providerUniqueId;
	private String displayName;
	private String providerType;
	private String name;
	private int providerID;
	/**
	 * Stays 0 until setProviderAuthType is called, so a fresh Provider reports that it can
	 * register locally.
	 */
	private int providerAuthType;
	
	// Provider unique IDs
	static final int PROVIDER_GMAIL = 100;
	static final int PROVIDER_YAHOO_MAIL = 101;
	static final int PROVIDER_HOTMAIL = 102;
	static final int PROVIDER_AOL_MAIL = 103;
	static final int PROVIDER_COMCAST_MAIL = 104;
	static final int PROVIDER_POP3 = 105;
	static final int PROVIDER_IMAP = 106;
	static final int PROVIDER_SIFY_MAIL = 107;
	static final int PROVIDER_REDIFF_MAIL = 108;
	static final int PROVIDER_YAHOO_FLICKR = 109;
	static final int PROVIDER_23PHOTOS = 110;
	static final int PROVIDER_GOOGLE_PICASA = 111;
	static final int PROVIDER_SMUGMUG = 112;
	static final int PROVIDER_PHOTOBUCKET = 113;
	static final int PROVIDER_FACEBOOK = 114;
	static final int PROVIDER_BEBO_PHOTOS = 115;
	static final int PROVIDER_KODAK_GALLERIES = 116;
	static final int PROVIDER_SHUTTERFLY = 117;
	static final int PROVIDER_WEBSHOTS = 118;
	static final int PROVIDER_ORKUT = 119;
	static final int PROVIDER_MYSPACE = 120;
	static final int PROVIDER_GOOGLE_DOCS = 121;
	static final int PROVIDER_BOXNET = 122;
	static final int PROVIDER_ZOHO = 123;
	static final int PROVIDER_SUGARSYNC = 124;
	static final int PROVIDER_EXPEDIA = 125;
	static final int PROVIDER_UNITED = 126;
	static final int PROVIDER_AMAZON = 127;
	static final int PROVIDER_EBAY = 128;
	static final int PROVIDER_TOYSRUS = 129;
	static final int PROVIDER_COSTCO = 130;
	static final int PROVIDER_SNAPFISH = 132;
	/**
	 * Lies outside the 100-and-up range used by the other ids and differs from PROVIDER_SDCARD
	 * (155).
	 */
	static final int PROVIDER_VALTAREN_SDCARD = 1;
	static final int PROVIDER_BACKUP = 133;
	static final int PROVIDER_DROPBOX = 134;
	static final int PROVIDER_POGOPLUG = 135;
	static final int PROVIDER_BACKUP2 = 136;
	static final int PROVIDER_BACKUP3 = 137;
	static final int PROVIDER_IDRIVE = 140;
	static final int PROVIDER_SKYDRIVE_PHOTOS = 141;
	static final int PROVIDER_SHAREFILE = 142;
	static final int PROVIDER_SKYDRIVE = 143;
	static final int PROVIDER_EVERNOTE = 144;
	static final int PROVIDER_FTP = 146;
	static final int PROVIDER_YOUSENDIT = 147;
	static final int PROVIDER_WEBDAV = 149;
	static final int PROVIDER_4SHARE = 151;
	static final int PROVIDER_MYDRIVE = 152;
	static final int PROVIDER_ADRIVE = 153;
	static final int PROVIDER_CUBBY = 154;
	static final int PROVIDER_SDCARD = 155;
	static final int PROVIDER_BITCASA = 160;	

	/**
	 * Has the same value as PROVIDER_BACKUP, so a comparison against either constant matches the
	 * same accounts.
	 */
	static final int PROVIDER_VALTAREN_DOCS_BACKUP = 133;
	
	
	/**
	 * Parses the text and unboxes it to an int, so "114" stores 114, which equals
	 * PROVIDER_FACEBOOK. Null or non-numeric text throws NumberFormatException and leaves the old
	 * value unchanged.
	 */
	void setProviderUniqueId(String uniqueId) {
		this.providerUniqueId = Integer.valueOf(uniqueId);
	}
	
	void setProviderUniqueId(int uniqueId) {		
		this.providerUniqueId = uniqueId;
	}
	
	int getProviderUniqueId() {		
		return this.providerUniqueId;
	}
	
	
	public void setProviderID(int providerID) {
		this.providerID = providerID;
	}

	public int getProviderID() {
		return this.providerID;
	}
	
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setProviderType(String providerType) {
		this.providerType = providerType;
	}

	public String getProviderType() {
		return providerType;
	}

    
    // 0 = Local Authentication, 1 or 2 = Oauth
    public void setProviderAuthType(int authType) {
        providerAuthType = authType;
    }

    public int getProviderAuthType() {
        return providerAuthType;
    }

    /**
     * True only for auth type 0.
     */
    public boolean canRegisterProviderLocally() {
    	boolean bCanRegister = false;
        if(this.getProviderAuthType() == 0) {
        	bCanRegister = true;
            
        }
        return bCanRegister;
    }
    
    /**
     * True for auth types 1 and 2. For any other value, such as 3 or -1, both this method and
     * canRegisterProviderLocally return false.
     */
    public boolean canRegisterProviderWithOauth() {

    	boolean bCanRegister = false;
    	if(1 == this.getProviderAuthType() || 2 == this.getProviderAuthType()) {
    		bCanRegister = true;
    	}
    	return bCanRegister;
    }
}
