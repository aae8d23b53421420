package com.bribenor.kindergarten.model;

import java.io.Serializable;

/**
 * A picture picked for upload, by the path of its file.
 */
public class ImageItem implements Serializable {
    private String sourcePath;

    public String getSourcePath() {
        return sourcePath;
    }
}
