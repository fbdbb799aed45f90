/*
 * Sets myProviderType to documents at construction for the inherited ProvidersActivity logic.
 */
package com.valtaren.primadeskclient;

public class DocumentProvidersActivity extends ProvidersActivity {

    public DocumentProvidersActivity() {
        myProviderType = Content.TYPE_DOCUMENT;
    }
}
