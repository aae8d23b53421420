/*
 * Mutable holder for a named, selectable list of ImageItem entries with a count; count starts at 0
 * and selected starts false.
 */
package com.bribenor.kindergarten.model;

import java.util.List;

/**
 *
 * 类说明：图片文件夹实体类
 *
 */
public class ImageBucket {
    public int count = 0;
    public String bucketName;
    public boolean selected = false;
    public List<ImageItem> imageList;

}
