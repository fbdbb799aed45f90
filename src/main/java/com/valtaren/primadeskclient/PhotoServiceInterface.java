package com.valtaren.primadeskclient;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists albums and photos for one provider chosen by its unique id; getPhotos narrows the result
 * to a single album within that provider.
 */
public interface PhotoServiceInterface {
	/**
	 *  Which albums does this provider offer
	 * @param context
	 * @param aProviderUniqueid - The unique id of the desired provider
	 * @return - A list of the albums offered by the provider.
	 */
	public List<Album> getAlbums(Context context, String aProviderUniqueid);	
	
	
	/**
	 * Return the photos inside the album
	 * @param context
	 * @param aProviderUniqueid - The unique id of the desired provider
	 * @param anAlbumId - The id of the album
	 * @return - the photos belonging to the album.
	 * */
	public ArrayList<Photo> getPhotos(Context context, String aProviderUniqueid, String anAlbumId);

}
