/*
 * Holds an activity's result code together with an optional returned Intent and lets the pair
 * travel in a Parcel. writeToParcel writes the code, then a presence flag, then the Intent only
 * when the flag is 1. The Parcel constructor reads the same fields in the same order, so the two
 * must always change together.
 */
package androidx.activity.result;

import support.ActivityResultCreator;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class ActivityResult implements Parcelable {
   public static final Creator<ActivityResult> CREATOR = new ActivityResultCreator(1);
   public final Intent data;
   public final int resultCode;

   public ActivityResult(Intent data, int resultCode) {
      this.resultCode = resultCode;
      this.data = data;
   }

   public int describeContents() {
      return 0;
   }

   public String toString() {
      // Example: code -1 prints as RESULT_OK, code 0 as RESULT_CANCELED, and code 5 simply as 5.
      StringBuilder builder = new StringBuilder("ActivityResult{resultCode=");
      String label;
      // Codes other than RESULT_OK and RESULT_CANCELED print as their number.
      if(this.resultCode != Activity.RESULT_OK) {
         if(this.resultCode != Activity.RESULT_CANCELED) {
            label = String.valueOf(this.resultCode);
         } else {
            label = "RESULT_CANCELED";
         }
      } else {
         label = "RESULT_OK";
      }

      builder.append(label);
      builder.append(", data=");
      builder.append(this.data);
      builder.append('}');
      return builder.toString();
   }

   public void writeToParcel(Parcel parcel, int flags) {
      parcel.writeInt(this.resultCode);
      // A flag of 0 marks a null Intent, which tells the reader that no Intent bytes follow.
      byte present;
      if(data == null) {
         present = 0;
      } else {
         present = 1;
      }

      parcel.writeInt(present);
      if(data != null) {
         data.writeToParcel(parcel, flags);
      }

   }

   public ActivityResult(Parcel parcel) {
      this.resultCode = parcel.readInt();
      this.data = parcel.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(parcel);
   }
}
