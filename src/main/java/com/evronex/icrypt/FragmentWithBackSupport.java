package com.evronex.icrypt;

/**
 * A fragment that can handle the back button itself before its host does.
 */
public interface FragmentWithBackSupport {
    /**
     * @return true if the back press was handled by the fragment.
     */
    public boolean onBackPressed();
}
