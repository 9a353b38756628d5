/*
 * Handles the result of a Dexter multi-permission request for the modal: when every permission is
 * granted and a network is available, it marks a download as in progress, calls
 * MainActivity.loadTrack with the story's link and closes the modal.
 */
package app.ui.fragments;

import android.view.View;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.welvavia.app.R;
import com.welvavia.app.ui.activities.MainActivity;
import com.welvavia.app.utils.StoryApplication;

import java.util.List;

public class PermissionListener implements MultiplePermissionsListener {
    public final ModalFragment fragment;

    public PermissionListener(ModalFragment fragment) {

        this.fragment = fragment;
    }

    @Override
    public void onPermissionsChecked(MultiplePermissionsReport report) {
        // check if all permissions are granted
        if (report.areAllPermissionsGranted()) {
            // When offline, only an error message is shown and the modal stays open.
            if (!StoryApplication.isNetworkAvailable(fragment.requireActivity())) {
                StoryApplication.showMessage(fragment.requireActivity(), fragment.getString(R.string.error), fragment.getString(R.string.network_error));
            } else {
                // The button is shown with the in-progress drawable, replacing whatever visibility
                // onViewCreated chose.
                fragment.downloadButton.setVisibility(View.VISIBLE);

                fragment.downloadButton.setBackground(fragment.getResources().getDrawable(R.drawable.download_encours));

                // The finished flag is cleared before loadTrack is called.
                fragment.prefs.setDownloadingFinished(false);

                if (fragment.getActivity() != null || fragment.isAdded()) {
                    ((MainActivity) fragment.getActivity()).loadTrack(fragment.item.link, fragment.item);
                }
                fragment.requireActivity().onBackPressed();

            }
        }

        report.isAnyPermissionPermanentlyDenied();
    }

    @Override
    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
        // Continuing the request without showing a rationale lets the system permission dialog
        // appear.
        token.continuePermissionRequest();
    }


}
