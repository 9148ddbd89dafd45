/*
 * Serializable record of an image url, upload time and size. The File constructor stores only the
 * file name as the url and converts lastModified milliseconds to whole seconds, so 1500 ms becomes
 * 1.
 */
package ba.euroexpress.kutak.client.model;

import java.io.File;
import java.io.Serializable;

public class Image implements Serializable {

    private String url;
    private long uploadDate;
    private long size;

    public String getUrl() {
        return url;
    }

    public long getSize() {
        return size;
    }

    public long getUploadDate() {
        return uploadDate;
    }

    public Image(File file) {
        url = file.getName();
        uploadDate = file.lastModified() / 1000;
        size = file.length();
    }

    public Image(String url) {
        this.url = url;
    }

    public Image() {
    }

}
