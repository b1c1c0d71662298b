/*
 * A one-method callback that passes a single Uri to its implementer.
 */
package com.company.project.fragment;

import android.net.Uri;

public interface OnFragmentInteractionListener {
    void onFragmentInteraction(Uri uri);
}
