/*
 * Subscription offer screen hosted by MainActivity: it fills the button label and counters from
 * AppPreferences. When given an "item" argument, it sets the preferences to day mode and asks the
 * host to play that story. Subscribe starts the purchase through the host's BillingClient,
 * rebuilding and reconnecting the client when it is not ready. A user who is not logged in is sent
 * to SignupActivity instead, with the flag for a purchase without an account. The back image and a
 * right swipe both return to the previous screen, and Adjust events are tracked on view, back and
 * subscribe.
 */
package com.welvavia.app.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import androidx.lifecycle.LifecycleObserver;

import com.android.billingclient.api.BillingClient;
import app.model.Story;
import app.prefs.AppPreferences;
import app.prefs.SwipeTouchListener;
import app.ui.fragments.SubscriptionBillingListener;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.welvavia.app.R;
import com.welvavia.app.ui.activities.MainActivity;
import com.welvavia.app.ui.activities.SignupActivity;

import java.util.ArrayList;

import org.json.JSONException;

public class SubscriptionNewFragment extends Fragment  implements LifecycleObserver {

    public ArrayList<Story> selectedItems;
    public Story selectedItem;
    public AppPreferences prefs;

    public ConstraintLayout rootLayout;
    public Button subscribeButton;
    public TextView commitmentText, storyCountText, readCountText;
    public ImageView backImageView;
    /**
     * Empty public no-argument constructor, which Android needs to recreate the fragment.
     */
    public SubscriptionNewFragment() {

    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {


        // Inflate the layout for this fragment
        View rootView= inflater.inflate(R.layout.activity_subscription, container, false);
        // prefs is created here because onCreateView runs before onViewCreated, where it is first
        // read.
        prefs = new AppPreferences(requireContext());
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d("POSITION","in subscription new FRAGMENT");

        rootLayout = view.findViewById(R.id.constraintLayout0);
        TextView tv_title=view.findViewById(R.id.tv_episodename);

        backImageView = view.findViewById(R.id.backImageView);
        subscribeButton = view.findViewById(R.id.subscribeBtn);
        TextView connectText = view.findViewById(R.id.textView36);
        TextView rewardsText = view.findViewById(R.id.textView30);
        commitmentText = view.findViewById(R.id.textView39);
        storyCountText = view.findViewById(R.id.textView46);
        readCountText = view.findViewById(R.id.textView59);

        //For Adjust
        AdjustEvent adjustEvent = new AdjustEvent("ADJUST_EVENT_TOKEN_SUBSCRIPTION_VIEW");
        Adjust.trackEvent(adjustEvent);


        // The host must be MainActivity; this cast throws otherwise.
        MainActivity parentActivity = (MainActivity) requireActivity();

        selectedItems = new ArrayList<>();
        if (getArguments() != null) {
            selectedItem = getArguments().getParcelable("item");
            // Any arguments force the day_night preference to day, and commit writes it
            // synchronously before playback is requested.
            prefs.editor.putString("day_night", "day");
            prefs.editor.commit();
            // Expects the arguments to hold an "item" Story. Only a story with a cover is played,
            // as a one-element list, and a JSONException from playStories is dropped so the screen
            // still builds.
            if (selectedItem.cover != null) {
                selectedItems.add(selectedItem);
                try {
                    parentActivity.playStories(selectedItem.cover,selectedItems);
                } catch (JSONException e) {
                }
            }
        }
        String price=prefs.getPriceSubscriptionProduct();
        // Swaps the decimal point for a comma: a stored price of 4.99 makes the label "Je m'abonne
        // pour 4,99€ /mois.".
        price = price.replace('.', ',');
        subscribeButton.setText("Je m'abonne pour "+price+"€ /mois.");

        commitmentText.setText("Sans engagement".toUpperCase());

        // Counters are shown as stored text, blank when the key was never written.
        storyCountText.setText(prefs.prefs.getString("number_story", ""));
        readCountText.setText(prefs.prefs.getString("number_read_story", ""));
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //For Adjust
                AdjustEvent adjustEvent = new AdjustEvent("ADJUST_EVENT_TOKEN_BACK");
                Adjust.trackEvent(adjustEvent);

                requireActivity().onBackPressed();
            }
        });
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Logged-in users go to billing; others go to sign-up, where the flag makes the
                // have-account link continue on to login.
                if (prefs.getLogin()) {
                    AdjustEvent adjustEvent = new AdjustEvent("ADJUST_EVENT_TOKEN_SUBSCRIBE");
                    Adjust.trackEvent(adjustEvent);
                    // A ready client starts the purchase at once. Otherwise a new client is built
                    // with MainActivity as the purchase listener and then connected. The
                    // connection result reaches SubscriptionBillingListener, which holds this
                    // fragment.
                    if (((MainActivity) requireActivity()).billingClient.isReady()) {
                        ((MainActivity) requireActivity()).startSubscriptionPurchase();
                    } else {
                        Context context = getContext();
                        if (context == null) {
                            throw new IllegalArgumentException("Please provide a valid Context.");
                        }
                        ((MainActivity) requireActivity()).billingClient = BillingClient.newBuilder(context).enablePendingPurchases().setListener((MainActivity) requireActivity()).build();
                        ((MainActivity) requireActivity()).billingClient.startConnection(new SubscriptionBillingListener(SubscriptionNewFragment.this));
                    }
                } else {
                        Intent intent = new Intent(getContext(), SignupActivity.class);
                        intent.putExtra("is_subscription_purchase_no_account", true);
                        startActivity(intent);

                }
            }
        });
        // Only a right swipe acts, going back like the back image but without the Adjust event;
        // left swipes are ignored.
        rootLayout.setOnTouchListener(new SwipeTouchListener(getContext()){
            @Override
            public void onSwipeLeft() {
            }

            @Override
            public void onSwipeRight() {
                requireActivity().onBackPressed();
            }
        });
    }
}
