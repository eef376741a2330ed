package com.privenex.filemanager.webstorage.google;

/**
 * The result of GET_PROPERTY: the folders and files inside a folder and their total size.
 */
public class FileProperty {
	/**
	 * The counts add up across the recursion in GoogleServiceOperation.count(), so each request
	 * needs a new FileProperty.
	 */
	int folderCount;
	int fileCount;
	long size;
	int entryNo;
}
