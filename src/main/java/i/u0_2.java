/*
 * Declares an abstract class whose subclasses implement b, which receives a Typeface.
 */
package i;

import android.graphics.Typeface;

public abstract class u0_2 {
    public abstract void b(Typeface typeface);
}
