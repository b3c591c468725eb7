/*
 * Serializable image entry holding only a path and a selection flag.
 */
package com.teltarix.instavideo.bean;

import java.io.Serializable;

public class Photo implements Serializable {
	private static final long serialVersionUID = -1308498613439106644L;

	public String imagePath;
	public boolean isSeleted = false;
}
