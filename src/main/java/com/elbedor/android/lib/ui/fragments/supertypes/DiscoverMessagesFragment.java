package com.elbedor.android.lib.ui.fragments.supertypes;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.elbedor.android.lib.common.tracking.TrackingManager;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.hub.entities.HubTag;
import com.elbedor.android.lib.ui.activities.DiscoverActivity;
import com.elbedor.android.lib.ui.adapters.DiscoverAdapter;
import com.elbedor.android.lib.ui.fragments.FeedbackStoryFragment;
import com.elbedor.android.lib.ui.fragments.MonetizationStoryFragment;
import com.elbedor.android.lib.ui.fragments.TutorialFragment;
import com.elbedor.android.lib.ui.fragments.WebStoryFragment;

import java.util.Date;
import java.util.List;

/**
 * A list of Discover messages as cards: a tap opens the message's story (by its type: "WEB",
 * "TUTORIAL", "FEEDBACK" or "MONETIZATION"), the bookmark toggles the liked state, delete removes
 * the message from the user's Discover. Positions are those of the adapter's messages.
 */
public abstract class DiscoverMessagesFragment extends DiscoverNavigationFragment {

    protected DiscoverAdapter discoverAdapter;

    /** The destinations, by which the cards name their messages' places. */
    protected List<HubTag> initTagList(Activity activity) {
        return HubTag.query(activity.getContentResolver(), HubTag.TagType.Destination, null);
    }

    /**
     * A message not yet in the user's Discover (stored false: it comes from a destination's list)
     * is stored first, brought by browsing the destination, so that its story can load it.
     */
    protected void openMessage(int position, boolean stored, String source) {
        Activity activity = getActivity();
        // In any other host the tap does nothing: nothing is stored, tracked or shown.
        if (!(activity instanceof DiscoverActivity)) {
            return;
        }
        HubMessage message = discoverAdapter.getMessages().get(position);
        // Only an unseen message is stored here; an existing trigger is kept.
        if (!stored && !message.isSeen()) {
            if (message.getTrigger() == null) {
                message.setTrigger(HubMessage.MessageTrigger.BROWSE_BY_DESTINATION);
            }
            message.setSeenOn(new Date());
            message.persist(activity.getContentResolver());
        }
        TrackingManager.getInstance().tagEvent("Discover_message_opened", "message_id", message.getId(),
                "message_type", message.getType(), "source", source);
        ((DiscoverActivity) activity).showContentFragment(getStoryFragment(message, position));
    }

    private static Fragment getStoryFragment(HubMessage message, int position) {
        // String.valueOf turns a null type into "null", which, like any unknown type, opens a web
        // story.
        switch (String.valueOf(message.getType())) {
            case "TUTORIAL":
                return TutorialFragment.newInstance(message.getId(), position);
            case "FEEDBACK":
                return FeedbackStoryFragment.newInstance(message.getId(), position);
            case "MONETIZATION":
                // This story gets the message itself; the others get only its id.
                return MonetizationStoryFragment.newInstance(message, position);
            default:
                return WebStoryFragment.newInstance(message.getId(), position);
        }
    }

    /** Toggles the bookmark; a message bookmarked from a destination's list gets that trigger. */
    protected void bookmarkMessage(int position, HubMessage.MessageTrigger trigger, String source) {
        HubMessage message = discoverAdapter.getMessages().get(position);
        message.setLiked(!message.isLiked());
        // A trigger only fills an empty one, so the first trigger recorded stays.
        if (trigger != null && message.getTrigger() == null) {
            message.setTrigger(trigger);
        }
        message.persist(requireContext().getContentResolver());
        discoverAdapter.notifyDataSetChanged();
        TrackingManager.getInstance().tagEvent(message.isLiked() ? "Discover_message_bookmarked" : "Discover_message_unbookmarked",
                "message_id", message.getId(), "source", source);
    }

    protected void deleteMessage(int position) {
        // The position must be that of the shown list; it is removed from the adapter's list
        // first, and later positions shift down by one.
        HubMessage message = discoverAdapter.getMessages().remove(position);
        // Marked and stored, not erased, so the message stays in the store as deleted by the user.
        message.setDeletedByUser();
        message.persist(requireContext().getContentResolver());
        discoverAdapter.notifyDataSetChanged();
        TrackingManager.getInstance().tagEvent("Discover_message_deleted", "message_id", message.getId());
    }
}
