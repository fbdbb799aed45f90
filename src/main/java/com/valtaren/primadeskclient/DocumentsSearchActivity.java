/*
 * Sets myContentType to documents at construction for the inherited ContentSearchActivity logic.
 */
package com.valtaren.primadeskclient;

public class DocumentsSearchActivity extends ContentSearchActivity {

    public DocumentsSearchActivity() {
        myContentType = Content.TYPE_DOCUMENT;
    }

}
