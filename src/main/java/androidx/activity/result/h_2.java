/*
 * Declares an abstract class whose subclasses implement m, given a request code and an input
 * object.
 */
package androidx.activity.result;

public abstract class h_2 {
    public abstract void m(int requestCode, Object input);
}
