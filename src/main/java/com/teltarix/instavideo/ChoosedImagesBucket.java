/*
 * Holds the ordered list of chosen images, shared by both choosing screens through one lazily
 * created instance. getChoosedImages returns the list itself, so changes callers make to it change
 * the bucket.
 */
package com.teltarix.instavideo;

import com.teltarix.instavideo.bean.Image;

import java.util.LinkedList;
import java.util.List;

public class ChoosedImagesBucket
{
	private LinkedList<Image> images = new LinkedList<Image>();

	public static ChoosedImagesBucket instance;

	public static ChoosedImagesBucket getInstance()
	{
		if (instance == null)
		{
			instance = new ChoosedImagesBucket();
		}
		return instance;
	} 
	
	public void addImage(Image image)
	{
		images.add(image);
	}

	/**
	 * The index follows LinkedList.add(int, E): it must be from 0 to the size, or an
	 * IndexOutOfBoundsException is thrown.
	 */
	public void insertImage(int index, Image image)
	{
		images.add(index, image);
	}

	// Appends the given list to the bucket's own list; the given list is left unchanged.
	public void addAllImage(List<Image> list)
	{
		images.addAll(list);
	}

	
	public void remove(Image image)
	{
		images.remove(image);
	}
	/**
	 * Resets every isSeleted flag and keeps all the images.
	 */
	public void clearAllSelectedState()
	{
		for (Image image : images)
		{
			if (image.isSeleted)
			{
				image.isSeleted = false;
			}
		}
	}

	public void clearAllImages()
	{
		images.clear();
	}

	public LinkedList<Image> getChoosedImages()
	{
		return this.images;
	}

	public int getImagesCount()
	{
		return images.size();
	}

	public Image getImage(int position)
	{
			return images.get(position);
	}

}
