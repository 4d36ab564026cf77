// Stand-in for an image-chooser library (gallery pick or camera capture) so the project's code runs under Robolectric.
package com.a.a.a;

/** Receives the outcome of an image chooser {@link g}. */
public interface f {

    /** The chosen image, made a file of its own. */
    void a(b image);

    /** Why no image could be delivered. */
    void a(String error);

    /** Several chosen images; the single-image chooser never delivers these. */
    void a(c images);
}
