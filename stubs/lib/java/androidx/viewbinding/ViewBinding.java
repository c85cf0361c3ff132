// Stand-in for androidx.viewbinding:viewbinding (ViewBinding), which the Maven registry does not serve.
// The hand-written binding classes in com.lorralix.meribee.databinding implement it.
package androidx.viewbinding;

import android.view.View;

import androidx.annotation.NonNull;

/** A binding of a layout's views; its root is the inflated layout. */
public interface ViewBinding {
  @NonNull
  View getRoot();
}
