// Stand-in for an image-chooser library (gallery pick or camera capture) so the project's code runs under Robolectric.
package com.a.a.a;

/** A chosen image: the path of its file and of its thumbnail. */
public class b {

    private final String filePath;
    private final String thumbnailPath;

    b(String filePath, String thumbnailPath) {
        this.filePath = filePath;
        this.thumbnailPath = thumbnailPath;
    }

    public String a() {
        return filePath;
    }

    public String b() {
        return thumbnailPath;
    }
}
