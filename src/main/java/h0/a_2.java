/*
 * Declares an abstract class holding one public, mutable h_2 field named b.
 */
package h0;

import androidx.activity.result.h_2;

public abstract class a_2 {
    public h_2 b;
}
