/*
 * Opens a story from a saga row by adding a fragment over the main frame. Highlighted stories open
 * ModalFragment only when the network is available. Other stories open SubscriptionNewFragment
 * when the user has no subscription. With a subscription, they open ModalFragment if already
 * downloaded or if online. Every transaction passes the story and a copy of the adapter's list,
 * and slides out over 150 ms. The chosen story is stored on the adapter as selectedItem, which
 * other code sharing the adapter can read.
 */
package app.ui.adapter;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.auth.LayoutUtils;
import app.model.Story;
import app.ui.fragments.ModalFragment;

import com.welvavia.app.R;
import com.welvavia.app.ui.activities.MainActivity;
import com.welvavia.app.ui.fragments.SubscriptionNewFragment;
import com.welvavia.app.utils.StoryApplication;

import java.util.ArrayList;

public class ItemOpenClickListener implements View.OnClickListener {
    public final SagaAdapter.SagaViewHolder holder;
    public final SagaAdapter adapter;
    public final int position;
    public final Story item;

    public ItemOpenClickListener(SagaAdapter adapter, int position, final Story item, final SagaAdapter.SagaViewHolder holder) {
        this.adapter = adapter;
        this.position = position;
        this.item = item;
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // Requires the adapter's context to be MainActivity.
        FragmentManager fragmentManager = ((MainActivity) adapter.context).getSupportFragmentManager();
        // The story is read from the adapter's list at the captured position.
        adapter.selectedItem = adapter.items.get(position);
        if (adapter.selectedItem.highlighted) {
            if (StoryApplication.isNetworkAvailable(adapter.context)) {
                if (adapter.selectedItem != null) {
                    Fragment fragment = new ModalFragment();
                    try {
                        Bundle arg = new Bundle();
                        arg.putParcelable("item", adapter.selectedItem);
                        // The list is copied because putParcelableArrayList needs an ArrayList,
                        // and the fragment gets its own list.
                        arg.putParcelableArrayList("list", new ArrayList<>(adapter.items));
                        // A Slide exit transition, starting at once and lasting 150 ms, plays when
                        // the fragment leaves.
                        androidx.transition.Transition transition = new androidx.transition.Slide();
                        transition.setStartDelay(0L);
                        transition.setDuration(150L);
                        fragment.setArguments(arg);
                        fragment.setExitTransition(transition);
                        // add keeps the current screen beneath, and the back stack entry lets Back
                        // close the new fragment.
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        ft.add(R.id.main_frame, fragment);
                        ft.addToBackStack(null);
                        ft.commit();
                    } catch (IllegalStateException ise) {
                        LayoutUtils.logError("ex:", ise, "IllegalStateException");
                    }
                }
                // The audioPlaying flag flips on every online tap of a highlighted story, even when the
                // modal was not shown.
                adapter.audioPlaying = !adapter.audioPlaying;
            }
        } else {
            // A story that isn't highlighted and has no subscription behind it leads to the
            // subscription screen, which gets the same story and list.
            if (!adapter.prefs.getSubscription()) {
                Fragment fragment = new SubscriptionNewFragment();
                try {
                    Bundle arg = new Bundle();
                    arg.putParcelable("item", adapter.selectedItem);
                    arg.putParcelableArrayList("list", new ArrayList<>(adapter.items));
                    androidx.transition.Transition transition = new androidx.transition.Slide();
                    transition.setStartDelay(0L);
                    transition.setDuration(150L);
                    fragment.setArguments(arg);
                    fragment.setExitTransition(transition);
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.add(R.id.main_frame, fragment);
                    ft.addToBackStack(null);
                    ft.commit();
                } catch (IllegalStateException ise) {
                    LayoutUtils.logError("ex:", ise, "IllegalStateException");
                }
            } else {
                // The story's slug is saved as the play id before anything opens.
                adapter.prefs.setPlayId(item.slug);
                adapter.selectedItem = item;
                // A visible delete icon means the story is downloaded, so no network check is needed
                if (holder.deleteIcon.getVisibility() == View.VISIBLE) {
                    if (adapter.selectedItem != null) {
                        Fragment fragment = new ModalFragment();
                        try {
                            Bundle arg = new Bundle();
                            arg.putParcelable("item", adapter.selectedItem);
                            arg.putParcelableArrayList("list", new ArrayList<>(adapter.items));
                            androidx.transition.Transition transition = new androidx.transition.Slide();
                            transition.setStartDelay(0L);
                            transition.setDuration(150L);
                            fragment.setArguments(arg);
                            fragment.setExitTransition(transition);
                            FragmentTransaction ft = fragmentManager.beginTransaction();
                            ft.add(R.id.main_frame, fragment);
                            ft.addToBackStack(null);
                            ft.commit();
                        } catch (IllegalStateException ise) {
                            LayoutUtils.logError("ex:", ise, "IllegalStateException");
                        }
                    }
                } else {
                    // A story that isn't downloaded opens only online; offline the tap does
                    // nothing.
                    if (StoryApplication.isNetworkAvailable(adapter.context)) {
                        if (adapter.selectedItem != null) {
                            Fragment fragment = new ModalFragment();
                            try {
                                Bundle arg = new Bundle();
                                arg.putParcelable("item", adapter.selectedItem);
                                arg.putParcelableArrayList("list", new ArrayList<>(adapter.items));
                                androidx.transition.Transition transition = new androidx.transition.Slide();
                                transition.setStartDelay(0L);
                                transition.setDuration(150L);
                                fragment.setArguments(arg);
                                fragment.setExitTransition(transition);
                                FragmentTransaction ft = fragmentManager.beginTransaction();
                                ft.add(R.id.main_frame, fragment);
                                ft.addToBackStack(null);
                                ft.commit();
                            } catch (IllegalStateException ise) {
                                LayoutUtils.logError("ex:", ise, "IllegalStateException");
                            }
                        }
                    }
                }
            }
        }
    }
}
