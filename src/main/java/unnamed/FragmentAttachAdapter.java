/*
 * Forwards each attach notification from a FragmentManager to the wrapped fragment's
 * onAttachFragment, passing the attached child and dropping the manager argument.
 */
package unnamed;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentOnAttachListener;

public final class FragmentAttachAdapter implements FragmentOnAttachListener {
    public final Fragment fragment;

    public FragmentAttachAdapter(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onAttachFragment(FragmentManager fragmentManager, Fragment attachedFragment) {
        this.fragment.onAttachFragment(attachedFragment);
    }
}
