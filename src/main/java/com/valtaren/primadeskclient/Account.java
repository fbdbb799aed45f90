/*
 * Holds one storage account's name, provider id, path, type and space figures as plain mutable
 * fields, set one by one with no checks. The numeric provider unique id can be set directly or
 * parsed from a decimal string. The type string drives the SD-card test, and setType logs each
 * change in debug builds. isLocalAccount is static and judges an id string on its own.
 */
package com.valtaren.primadeskclient;

import android.util.Log;

public class Account {
    private String     name;
    private String     providerId;
    private String          path;
    private long       spaceQuota;
    private long       spaceUsed;
    private String     type;
    private int        providerUniqueId;
    
    void setProviderUniqueId(String uniqueId)
    {
        // Throws NumberFormatException when uniqueId is null or not a decimal int.
        providerUniqueId = Integer.valueOf(uniqueId);
    }

    void setProviderUniqueId(int uniqueId)
    {
        providerUniqueId = uniqueId;
    }

    int getProviderUniqueId()
    {
        return providerUniqueId;
    }


    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getProviderId() {return providerId;}

    public void setProviderId(String accountId) {
        this.providerId = accountId;
	}

    public void setPath(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public long getspaceQuota() {
		return spaceQuota;
	}

	public void setspaceQuota(long spaceQuota) {
		this.spaceQuota = spaceQuota;
	}

    public long getspaceUsed(){
    	return spaceUsed;
    }
    
    public void setspaceUsed(long spaceUsed) {
		this.spaceUsed = spaceUsed;
	}

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;

        // getName may still be null here, in which case the log line simply shows "null".
        if(GlobalUtilities.isDebugBuild())
            Log.d("Valtaren", "Account.setType " + getName() + " type=" + type);
    }

    boolean isSDCard()
    {
        // setType must have been called first, because a null type throws NullPointerException;
        // the match ignores case, so "sdcard" also counts.
        return (type.compareToIgnoreCase("SDCard") == 0);
    }

    public static boolean isLocalAccount(String accountId)
    {
        // Exact, case-sensitive match on "1", so " 1" or "01" is not local; a null id throws
        // NullPointerException.
        return (accountId.compareTo("1") == 0);
    }
}
