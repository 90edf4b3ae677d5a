package com.elbebex.driver.utils;

import java.util.List;

/**
 * Receives the paths of the images picked through ImagePickHelper. A null list means the user
 * chose "remove"; an empty list means nothing usable was picked.
 */
public interface ImagePickCallback {
    void onImagePick(List<String> imageList);
}
