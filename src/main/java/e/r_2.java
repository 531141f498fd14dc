/*
 * Declares an abstract class whose subclasses implement a, which takes no arguments.
 */
package e;

public abstract class r_2 {
    public abstract void a();
}
