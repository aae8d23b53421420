/*
 * Key strings for the values passed between image-selection screens; the sender and the reader
 * must use the same constant for a value to be found.
 */
package com.bribenor.kindergarten.utils.selectimg;

public class IntentConstants {
	// 当前文件夹下的所有图片列表
	public static final String EXTRA_IMAGE_LIST = "image_list";

	// 当前选中图片的位置
	public static final String EXTRA_CURRENT_IMG_POSITION = "current_img_position";

	// 可添加图片的最大数量
	public static final String EXTRA_CAN_ADD_IMAGE_SIZE = "can_add_image_size";

	// 文件夹名
	public static final String EXTRA_BUCKET_NAME = "buck_name";
}
