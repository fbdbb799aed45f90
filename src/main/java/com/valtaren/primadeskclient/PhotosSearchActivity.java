/*
 * Content search screen fixed to photos by setting the content type in its constructor.
 */
package com.valtaren.primadeskclient;

public class PhotosSearchActivity extends ContentSearchActivity {

	public PhotosSearchActivity() {
		super();
		myContentType = Content.TYPE_PHOTO;
	}

}
