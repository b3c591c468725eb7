/*
 * Mutable image record holding a loader path, a raw file path, a media id and a selection flag.
 * clone gives a shallow copy via Object.clone.
 */
package com.teltarix.instavideo.bean;

import java.io.Serializable;

public class Image implements Serializable, Cloneable {
	private static final long serialVersionUID = -1308498613439106644L;
	public String imagePath;
	public boolean isSeleted = false;
	public int imageID;
	public String imageFile;

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

}
