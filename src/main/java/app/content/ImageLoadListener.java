/*
 * Glide listener that reveals the search, theme and drawer views of the owning listener's activity
 * once an image has loaded. Both callbacks return false, so Glide still does its own handling. It
 * sets the image on success and runs its usual failure path otherwise, and on failure the three
 * views are left as they were.
 */
package app.content;

import android.view.View;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class ImageLoadListener implements RequestListener {
    public final SplashJsonListener owner;

    public ImageLoadListener(SplashJsonListener owner) {
        this.owner = owner;
    }

    @Override
    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
        // Runs only on a successful load. A failed load leaves these three views in whatever
        // visibility they already had.
        this.owner.activity.searchImageView.setVisibility(View.VISIBLE);
        this.owner.activity.themeImageView.setVisibility(View.VISIBLE);
        this.owner.activity.drawerMain.setVisibility(View.VISIBLE);

        return false;
    }

    @Override
    public boolean onLoadFailed(GlideException e, Object model, Target target, boolean isFirstResource) {
        return false;
    }
}
