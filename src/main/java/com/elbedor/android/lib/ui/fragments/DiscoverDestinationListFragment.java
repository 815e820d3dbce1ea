/*
 * Shows the Discover messages for one destination tag under a collapsing header whose title and
 * image come from the locally stored tag, and loads further pages as the user scrolls near the
 * end. The tag id arrives in the bundle built by getArguments and is read in onCreate.
 * onCreateView creates the adapter empty and starts a background fetch of the first page;
 * ScrollListener then asks for the next page once the last visible item is within ten of the end.
 * messagesResponse and fetchInProgress are shared by the fetch tasks and the scroll listener: the
 * flag blocks overlapping fetches, and a null response stops paging. Item and bookmark taps go to
 * base-class helpers with this screen's tracking label.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.RequestFuture;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.hub.entities.HubTag;
import com.elbedor.android.lib.hub.requests.MessagesRequest;
import com.elbedor.android.lib.hub.responses.MessagesResponse;
import com.elbedor.android.lib.ui.adapters.DiscoverAdapter;
import com.elbedor.android.lib.ui.fragments.supertypes.DiscoverMessagesFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class DiscoverDestinationListFragment extends DiscoverMessagesFragment implements DiscoverAdapter.OnDiscoverClickListener {

    /**
     * Argument key written by getArguments and read in onCreate.
     */
    private static final String EXTRA_TAG_ID = "EXTRA_TAG_ID";
    private long tagId;
    /**
     * The most recent page response, used as the cursor for the next page; null stops further
     * paging.
     */
    private MessagesResponse messagesResponse;
    /**
     * Raised when a fetch starts and lowered in each task's onPostExecute; both run on the main
     * thread, as does the scroll listener that reads it.
     */
    private boolean fetchInProgress = false;
    private LinearLayoutManager linearLayoutManager;

    /**
     * Creates a new instance for the given destination tag.
     *
     * @param tagId the id of the {@link HubTag} to show messages for.
     * @return the newly created instance
     */
    public static DiscoverDestinationListFragment newInstance(long tagId) {
        DiscoverDestinationListFragment instance = new DiscoverDestinationListFragment();
        instance.setArguments(getArguments(tagId));
        return instance;
    }

    /**
     * Public so a caller can build the arguments for this fragment without creating an instance.
     */
    public static Bundle getArguments(long tagId) {
        Bundle args = new Bundle();
        args.putLong(EXTRA_TAG_ID, tagId);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Expects the bundle from getArguments; if no arguments were set, getArguments() returns
        // null and this line throws.
        tagId = args.getLong(EXTRA_TAG_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final Activity activity = getActivity();

        // With no activity there is no content resolver, so no view is built.
        if(activity == null) {
            return null;
        }

        HubTag destinationTag = HubTag.queryByLocalId(activity.getContentResolver(), tagId);

        // Stays null when the tag is not stored locally or has no image, and the header image is
        // then not loaded.
        Long imageid = null;
        if (destinationTag != null) {
            imageid = destinationTag.getImageId();
        }
        // inflate the layout
        final ViewGroup fragmentInstance = (ViewGroup) inflater.inflate(R.layout.fragment_discover_destination_list, container, false);

        final CollapsingToolbarLayout collapsingToolbarLayout = (CollapsingToolbarLayout) fragmentInstance.findViewById(R.id.ctl_destinationtag);

        // the recycler view
        RecyclerView recyclerView = (RecyclerView) fragmentInstance.findViewById(R.id.rv_discover_message_list);
        // Starts with an empty message list; the first page is filled in by the fetch task's
        // onPostExecute.
        discoverAdapter = new DiscoverAdapter(
        			activity,
					ElbedorBuildConfig.getFacebookNativeDiscoverPlacementIdDestination(),
					new ArrayList<HubMessage>(),
					initTagList(activity),
					true,
					true,
					this);
        linearLayoutManager = new LinearLayoutManager(activity);
        recyclerView.setAdapter(discoverAdapter);
        recyclerView.setLayoutManager(linearLayoutManager);

        // define scroll listener
        recyclerView.addOnScrollListener(new ScrollListener());

        if (destinationTag != null) {
            // set the title
            collapsingToolbarLayout.setTitle(destinationTag.getName());
        }
        if (imageid != null) {

            final ImageView ivHeaderImage = (ImageView) fragmentInstance.findViewById(R.id.iv_destinationtag_headerimage);

            // load the image
            ElbedorImageLoader.getInstance().getImage(imageid, ElbedorImageLoader.Size.LARGE, true, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer imageContainer, boolean isImmediate) {
                    // Volley's image listener can be called with a null bitmap, e.g. an immediate
                    // callback before the image is loaded, so only a real bitmap replaces the
                    // header.
                    Bitmap bitmap = imageContainer.getBitmap();
                    if (bitmap != null) {
                        ivHeaderImage.setImageBitmap(bitmap);
                    }
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    Logger.d("DiscoverDestinationListFragment.onBindViewHolder.onErrorResponse", volleyError);
                }
            });
        }


        // fetch messages
        new AsyncTask<Void, Void, MessagesResponse>() {

            @Override
            protected MessagesResponse doInBackground(Void... params) {
                RequestFuture<MessagesResponse> requestFuture = RequestFuture.newFuture();

                ElbedorHub elbedorHub = ElbedorHub.getInstance(activity);

                String lang = DeviceHelper.getCurrentLanguage().getUiLang();

                MessagesRequest request;
                // other languages fall back to English as well
                switch (lang) {
                    case "de":
                    case "en":
                        request = new MessagesRequest(tagId, lang, requestFuture, requestFuture);
                        break;
                    default:
                        request = new MessagesRequest(
                                tagId,
                                new String[]{lang, "en"},
                                requestFuture,
                                requestFuture
                        );
                        break;
                }

                // Paging is driven here through the response's next-page parameters instead of
                // inside the request.
                request.setHandlePagingInternally(false);

                elbedorHub.query(request);

                // An interrupt only retries the blocking get, so the task still waits for the
                // request; a failed request surfaces as ExecutionException and yields null.
                while (true) {
                    try {
                        return requestFuture.get();
                    } catch (InterruptedException ignored) {
                    } catch (ExecutionException e) {
                        return null;
                    }
                }
            }

            @Override
            protected void onPostExecute(MessagesResponse result) {

                // A null result leaves paging off, since the scroll listener needs a response to
                // continue from.
                messagesResponse = result;

                if (result != null) {

                    List<HubMessage> messages = result.getMessages();

                    if (messages != null) {

                        // Uses the activity captured at onCreateView; each message runs loadFromDb
                        // before the adapter receives the list.
                        ContentResolver contentResolver = activity.getContentResolver();

                        for (HubMessage message : messages) {
                            message.loadFromDb(contentResolver);
                        }

                        discoverAdapter.setMessages(messages);
                        discoverAdapter.notifyDataSetChanged();
                    } else {
                        // A response without a message list is treated like no response, ending
                        // further paging.
                        messagesResponse = null;
                    }
                }

                fetchInProgress = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        // Safe to set after starting the task because onPostExecute is posted to the main thread,
        // which is busy running this method, so it cannot lower the flag first.
        fetchInProgress = true;

        return fragmentInstance;
    }

    @Override
    public void onItemClick(int position) {
        openMessage(position, false, "destination_screen");
    }

    @Override
    public void onBookmarkClick(int position) {
        bookmarkMessage(position, HubMessage.MessageTrigger.BROWSE_BY_DESTINATION, "destination_screen");
    }

    @Override
    public void onDeleteClick(int position) {
        // Deleting has no effect on this screen.
        return;
    }

    /**
     * The message scroll listener.
     */
    private class ScrollListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            if (!fetchInProgress && messagesResponse != null) {

                // check for next page
                int totalItemCount = linearLayoutManager.getItemCount();
                int lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                int visibleThreshold = 10;
                // With 30 items, a last visible position of 21 gives 31 > 30 and fetches, while 19
                // gives 29 and does not.
                if (lastVisibleItem + visibleThreshold > totalItemCount) {
                    fetchSubsequentMessages(messagesResponse);
                    // When there is no next page the call returns at once, leaving this flag
                    // raised, so no further fetch starts.
                    fetchInProgress = true;
                }
            }
        }

        /**
         * Fetches subsequent messages.
         *
         * @param prevResult the previous {@link MessagesResponse}
         */
        private void fetchSubsequentMessages(final MessagesResponse prevResult) {

            // Null next-page parameters mark the last page.
            if (prevResult.getNextPageGetParams() == null) {
                return;
            }

            new AsyncTask<Void, Void, MessagesResponse>() {

                @Override
                protected MessagesResponse doInBackground(Void... params) {
                    RequestFuture<MessagesResponse> requestFuture = RequestFuture.newFuture();

                    // If the fragment has lost its activity, null is returned, which clears
                    // messagesResponse and ends paging.
                    FragmentActivity activity = getActivity();

                    if (activity != null) {
                        ElbedorHub elbedorHub = ElbedorHub.getInstance(activity);
                        MessagesRequest request = new MessagesRequest(prevResult, requestFuture, requestFuture);
                        request.setHandlePagingInternally(false);

                        elbedorHub.query(request);

                        while (true) {
                            try {
                                return requestFuture.get();
                            } catch (InterruptedException ignored) {
                            } catch (ExecutionException e) {
                                return null;
                            }
                        }
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(MessagesResponse result) {

                    // Replaced by each new page so the next request continues from it.
                    messagesResponse = result;

                    if (result != null) {
                        ArrayList<HubMessage> messages = result.getMessages();
                        if (messages != null) {
                            final Activity activity = getActivity();
                            // Without an activity the page's messages are dropped, though
                            // messagesResponse still holds the new page.
                            if (activity != null) {

                                ContentResolver contentResolver = activity.getContentResolver();
                                for (HubMessage message : messages) {
                                    message.loadFromDb(contentResolver);
                                }

                                // Appends this page after the messages already shown, unlike
                                // setMessages on the first page.
                                discoverAdapter.addMessages(messages);
                                discoverAdapter.notifyDataSetChanged();

                            }
                        } else {
                            messagesResponse = null;
                        }
                    }

                    fetchInProgress = false;

                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
