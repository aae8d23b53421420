/*
 * Constants for image picking: a nine-photo selection cap, an app name and a SharedPreferences key
 * for temporary images.
 */
package com.bribenor.kindergarten.utils.selectimg;

public class CustomConstants {

	public static final int MAX_IMAGE_SIZE = 9;// 选择照片最大数
	public static final String APPLICATION_NAME = "myApp";
	// SharedPreferences key
	public static final String PREF_TEMP_IMAGES = "pref_temp_images";

}
