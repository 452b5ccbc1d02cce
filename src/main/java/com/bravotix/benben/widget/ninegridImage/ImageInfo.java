/*
 * Addresses of one image's thumbnail and full-size version.
 */
package com.bravotix.benben.widget.ninegridImage;

import java.io.Serializable;

/**
 * 预览图片信息：缩略图和大图地址
 */
public class ImageInfo implements Serializable {
    public String thumbnailUrl;
    public String bigImageUrl;
}
