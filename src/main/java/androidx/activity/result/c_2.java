/*
 * Declares an empty abstract class with no members of its own.
 */
package androidx.activity.result;

public abstract class c_2 {
}
