package unnamed;

import androidx.fragment.app.Fragment;

/**
 * Forwards each attach callback to the wrapped fragment's onAttachFragment, with no extra
 * handling.
 */
public final class FragmentAttachAdapter implements FragmentAttachListener {
    public final Fragment fragment;

    public FragmentAttachAdapter(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void attachFragment(Fragment attachedFragment) {
        this.fragment.onAttachFragment(attachedFragment);
    }
}
