/*
 * Reacts to the header image load that StoryTextFragment starts and decides whether to load that
 * image a second time. When Glide delivers the drawable, its intrinsic width is compared with 1700
 * pixels. In both cases the fragment's header view is made visible. For wider images a second
 * Glide request for the story's textUrl is also run into the same view with a cross-fade. Both
 * callbacks return false, so Glide still updates the target or handles the failure itself.
 */
package app.ui.fragments;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

/**
 * Listener du chargement de l'image d'en-tête de StoryTextFragment.
 * Recharge l'image avec un fondu enchaîné lorsqu'elle est large.
 */
public class StoryImageLoadListener implements RequestListener<Drawable> {
    public final StoryTextFragment storyFragment;
    
    public StoryImageLoadListener(StoryTextFragment fragment) {
        this.storyFragment = fragment;
    }
    
    @Override
    public boolean onResourceReady(Drawable resource, Object model, 
            Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
        
        int imageWidth = resource.getIntrinsicWidth();
        int imageHeight = resource.getIntrinsicHeight();
        
        // The test is strictly greater: a 2000 px wide image is loaded again, while one exactly
        // 1700 px wide is only shown. The second request has no listener, so it never comes back
        // to this method.
        if (imageWidth > 1700) {
            // Image large (plus de 1700 px)
            storyFragment.headerImage.setVisibility(View.VISIBLE);
            Glide.with(storyFragment.requireActivity())
                    .load(storyFragment.currentStory.textUrl)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(storyFragment.headerImage);
        } else {
            // Image standard
            storyFragment.headerImage.setVisibility(View.VISIBLE);
        }
        
        return false;
    }
    
    @Override
    public boolean onLoadFailed(GlideException e, Object model, 
            Target<Drawable> target, boolean isFirstResource) {
        return false;
    }
}
