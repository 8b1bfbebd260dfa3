package com.vivo.ad.model;

import java.util.List;

/**
 * An ad, as far as the file cache needs it: the URLs of its material files.
 */
public class AdData {

    private List<String> fileUrls;

    public List<String> getFileUrls() {
        return fileUrls;
    }

    public void setFileUrls(List<String> fileUrls) {
        this.fileUrls = fileUrls;
    }
}
