// Stand-in for an image-chooser library (gallery pick or camera capture) so the project's code runs under Robolectric.
package com.a.a.a;

/** Several chosen images at once, the type of a listener method; this chooser picks one image at a time. */
public class c {
}
