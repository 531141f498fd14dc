package androidx.activity.result;

/**
 * Holds the owner and key given at construction, nothing else.
 */
public final class e_2 extends c_2 {
   public final h_2 b;
   public final String a;

   public e_2(h_2 owner, String key) {
      this.b = owner;
      this.a = key;
   }
}
