// Stand-in for the image loader bundled with the EZVIZ client: the served universal-image-loader
// 1.9.3 does the work, so this only hands on to it.
package com.videogo.universalimageloader.core;

public class ImageLoader extends com.nostra13.universalimageloader.core.ImageLoader {
}
