/*
 * Named group of images, as built per media bucket by the album loader.
 */
package com.teltarix.instavideo.bean;

import java.util.List;

public class Album {

	public String name;
	public List<Image> images;
}
