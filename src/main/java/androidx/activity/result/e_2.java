/*
 * Pairs an h_2 owner with a string key, both fixed at construction.
 */
package androidx.activity.result;

public final class e_2 extends c_2 {
   public final h_2 owner;
   public final String key;

   public e_2(h_2 owner, String key) {
      this.owner = owner;
      this.key = key;
   }
}
