/*
 * On click, requests external storage read and write permissions through Dexter for the modal
 * fragment's activity. The result goes to a PermissionListener bound to the same fragment, and
 * callbacks run on the calling thread.
 */
package app.ui.fragments;

import android.view.View;

import com.karumi.dexter.Dexter;

public final class StoragePermissionClickListener implements View.OnClickListener {
    public final ModalFragment modalFragment;

    public StoragePermissionClickListener(ModalFragment modalFragment) {
        this.modalFragment = modalFragment;
    }

    @Override
    public final void onClick(View view) {
        Dexter.withActivity(modalFragment.requireActivity()).withPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE").withListener(new PermissionListener(modalFragment)).onSameThread().check();
    }
}
