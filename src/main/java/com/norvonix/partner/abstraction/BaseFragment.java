package com.norvonix.partner.abstraction;

import android.support.v4.app.Fragment;

/**
 * The base of the main tabs and their pages.
 */
public class BaseFragment extends Fragment {
}
