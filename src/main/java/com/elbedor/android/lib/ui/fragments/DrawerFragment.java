/*
 * Builds the map activity's navigation drawer and keeps its sections current: the account header
 * and account submenu, the upsell banner, the redeem button, the unread-message badge, the sync
 * spinner, the list of downloaded maps, nearby map suggestions and the restore-maps button.
 * Updates arrive through local broadcasts (registered in onCreateView, removed in onDestroyView)
 * and through content observers and a hub sync observer (registered in onResume, removed in
 * onPause); refreshUI re-reads all of the account and purchase state at once. Nearby suggestions
 * are computed off the UI thread on a one-thread executor that lives from onAttach to onDetach.
 * Two inner adapters feed the map lists and share one MapDownloadHelper for their cells.
 */
package com.elbedor.android.lib.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Pair;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.elbedor.android.lib.Logger;
import com.elbedor.android.lib.R;
import com.elbedor.android.lib.ElbedorBuildConfig;
import com.elbedor.android.lib.common.helpers.DeviceHelper;
import com.elbedor.android.lib.FrameworkHelper;
import com.elbedor.android.lib.common.helpers.NotificationHelper;
import com.elbedor.android.lib.common.helpers.PromotionHelper;
import com.elbedor.android.lib.StringHelper;
import com.elbedor.android.lib.common.helpers.concurrency.NamedThreadFactory;
import com.elbedor.android.lib.common.iap.ElbedorIAPHandler;
import com.elbedor.android.lib.common.iap.ElbedorProduct;
import com.elbedor.android.lib.common.iap.discounts.Discount;
import com.elbedor.android.lib.hub.ElbedorHub;
import com.elbedor.android.lib.hub.ElbedorImageLoader;
import com.elbedor.android.lib.hub.database.HubContract;
import com.elbedor.android.lib.hub.entities.HubMessage;
import com.elbedor.android.lib.hub.entities.HubUser;
import com.elbedor.android.lib.hub.requests.ResendVerificationEmailRequest;
import com.elbedor.android.lib.hub.sync.SyncCallback;
import com.elbedor.android.lib.hub.sync.SyncObserver;
import com.elbedor.android.lib.hub.tasks.HubTask;
import com.elbedor.android.lib.hub.tasks.LogoutTask;
import com.elbedor.android.lib.maps.MapDownloadHelper;
import com.elbedor.android.lib.maps.MapManager;
import com.elbedor.android.lib.maps.model.AvailableMap;
import com.elbedor.android.lib.maps.model.BoundingBox;
import com.elbedor.android.lib.maps.model.DownloadedMap;
import com.elbedor.android.lib.ui.activities.AllMapsActivity;
import com.elbedor.android.lib.ui.activities.ChangeEmailActivity;
import com.elbedor.android.lib.ui.activities.ChangePasswordActivity;
import com.elbedor.android.lib.ui.activities.EditProfileActivity;
import com.elbedor.android.lib.ui.activities.IAPActivity;
import com.elbedor.android.lib.ui.activities.MapActivity;
import com.elbedor.android.lib.ui.activities.MyListsActivity;
import com.elbedor.android.lib.ui.activities.RegistrationActivity;
import com.elbedor.android.lib.ui.activities.SettingsActivity;
import com.elbedor.android.lib.ui.dialogs.PreAccountActionSyncFailedDialog;
import com.elbedor.android.lib.ui.drawables.DiagonalRibbonDrawable;
import com.elbedor.android.lib.ui.fragments.supertypes.ElbedorFragment;
import com.elbedor.android.lib.ui.layouts.AdapterLinearLayout;
import com.elbedor.android.lib.ui.views.MyMapListCell;
import com.elbedor.android.lib.ui.views.NearbyMapListCell;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Acts as the click listener for the views that onClick tells apart by id; every other button gets
 * its own lambda in onCreateView.
 */
public class DrawerFragment extends ElbedorFragment implements View.OnClickListener {
    /**
     * Set in onAttach and cleared in onDetach, so a null value means the fragment is detached;
     * getMapActivity casts this field, so the host is expected to be a MapActivity.
     */
    private Context mContext;

    /**
     * Read once per view creation; when true, the offline-map sections, the upsell banner and the
     * redeem button are hidden, and nearby-map loading is skipped.
     */
    private boolean isGuideApp;

    private ViewGroup rootView;
    private LinearLayout standardMenu;

    private BroadcastReceiver broadcastReceiver;
    private LinearLayout llVerifyEmail;
    private ImageView ivNotVerified;
    private TextView tvNumOfNewMsg;
    private LinearLayout llUpsell;
    private TextView tvUpsellBtnSubtitle;
    private TextView tvUpsellDiscountDescription;
    private LinearLayout btnRedeem;
    private TextView btnRegister;
    private CircleImageView userImage;
    private TextDrawable.IBuilder userImageBuilder;
    private TextView userName;
    private TextView userEmail;
    private ImageLoader.ImageContainer imageContainer;
    private SyncObserver syncObserver;
    private Animation syncAnimation;
    private LinearLayout btnChangePassword;
    private ContentObserver userProfileContentObserver;
    /**
     * Holds the last result of MapManager substitution processing, which the restore-maps button
     * passes on; updateMapsSubstitutions replaces it when processing runs and empties it when
     * processing declines.
     */
    private HashMap<DownloadedMap, AvailableMap> substitutedMaps;

    private LinearLayout llMyMaps;
    private LinearLayout btnRestoreMaps;
    private LinearLayout llNearbyMaps;
    private ProgressBar pbNearbyMaps;
    private LinearLayout btnMoreNearbyMaps;
    private ImageView btnOpenAccountMenu;
    private LinearLayout accountMenu;
    private ImageView ivSyncIndicator;
    private ContentObserver discoverMessageCountContentObserver;

    private MapDownloadHelper mapDownloadHelper;

    /**
     * Created in onAttach with one worker, a queue of one slot and discard-oldest rejection, so at
     * most one nearby-map load can wait behind the running one.
     */
    private ThreadPoolExecutor threadPoolExecutor;

    private MyMapsAdapter myMapsAdapter;
    private NearbyMapsAdapter nearbyMapsAdapter;

    @SuppressWarnings("deprecation,RedundantSuppression")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A retained instance survives configuration changes, so fields such as substitutedMaps
        // and the executor outlive a view rebuild while every view field is reassigned below.
        setRetainInstance(true);
        isGuideApp = ElbedorBuildConfig.isGuideApp();

        // Because inflate gets a non-null root with no attach flag, the layout is attached to
        // container and container itself is returned, so rootView is the container and not the
        // drawer layout.
        rootView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.fragment_drawer, container);
        standardMenu = rootView.findViewById(R.id.drawer_ll_content);
        LinearLayout btnDiscover = rootView.findViewById(R.id.drawer_btn_discover);
        tvNumOfNewMsg = rootView.findViewById(R.id.tv_number_new_discover_msg);
        LinearLayout btnFavorites = rootView.findViewById(R.id.drawer_btn_lists);
        LinearLayout btnSettings = rootView.findViewById(R.id.drawer_btn_settings);
        LinearLayout btnMapSearch = rootView.findViewById(R.id.drawer_btn_search);
        LinearLayout btnCountries = rootView.findViewById(R.id.drawer_btn_browse);
        llMyMaps = rootView.findViewById(R.id.drawer_ll_my_maps);
        AdapterLinearLayout lvMyMapsList = rootView.findViewById(R.id.drawer_lv_my_maps_list);
        btnRestoreMaps = rootView.findViewById(R.id.drawer_btn_restore_maps);
        llNearbyMaps = rootView.findViewById(R.id.drawer_ll_nearby_maps);
        AdapterLinearLayout lvNearbyMapsList = rootView.findViewById(R.id.drawer_ll_nearby_maps_list);
        pbNearbyMaps = rootView.findViewById(R.id.pb_nearby_maps);
        btnMoreNearbyMaps = rootView.findViewById(R.id.drawer_btn_more_nearby_maps);
        llUpsell = rootView.findViewById(R.id.drawer_ll_upsell);
        tvUpsellBtnSubtitle = rootView.findViewById(R.id.drawer_tv_upsell_btn_subtitle);
        tvUpsellDiscountDescription = rootView.findViewById(R.id.drawer_tv_upsell_discount_description);
        btnRedeem = rootView.findViewById(R.id.drawer_btn_redeem);
        btnRegister = rootView.findViewById(R.id.drawer_register);
        userImage = rootView.findViewById(R.id.drawer_user_photo);
        // Letter-avatar builder reused by updateAccountMenu; ColorGenerator.MATERIAL picks a color
        // from the string's hash, so "?" or a given pair of initials always gets the same color.
        userImageBuilder = TextDrawable.builder()
                .beginConfig().width(60)
                .height(609).endConfig().rect();
        String notAvailableLetters = "?";
        int color1 = ColorGenerator.MATERIAL.getColor(notAvailableLetters);
        TextDrawable notAvailableImage = userImageBuilder.build(notAvailableLetters, color1);
        userImage.setImageDrawable(notAvailableImage);
        userName = rootView.findViewById(R.id.drawer_user_name);
        userEmail = rootView.findViewById(R.id.drawer_user_email);
        ivNotVerified = rootView.findViewById(R.id.ivNotVerified);
        accountMenu = rootView.findViewById(R.id.account_menu);
        llVerifyEmail = rootView.findViewById(R.id.drawer_btn_verify_email);

        btnOpenAccountMenu = rootView.findViewById(R.id.drawer_open_account_menu);
        ivSyncIndicator = rootView.findViewById(R.id.drawer_sync_indicator);
        // Rotates from 360 down to 0 degrees around the view's center, which spins
        // counter-clockwise, repeating forever at 2000 ms a turn; it is attached only while a sync
        // runs.
        syncAnimation = new RotateAnimation(360, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        syncAnimation.setRepeatCount(Animation.INFINITE);
        syncAnimation.setDuration(2000);
        LinearLayout btnEditProfile = rootView.findViewById(R.id.drawer_btn_edit_profile);
        LinearLayout btnChangeEmail = rootView.findViewById(R.id.drawer_btn_change_email);
        btnChangePassword = rootView.findViewById(R.id.drawer_btn_change_password);
        LinearLayout btnLogout = rootView.findViewById(R.id.drawer_btn_logout);

        // The profile header starts hidden; updateAccountMenu, reached through refreshUI in
        // onResume, shows it once a non-anonymous user is found.
        userImage.setVisibility(View.GONE);
        userName.setVisibility(View.GONE);
        userEmail.setVisibility(View.GONE);
        btnOpenAccountMenu.setVisibility(View.GONE);

        // The guide build drops all offline-map browsing and the purchase entries and may offer an
        // upgrade card instead.
        if( isGuideApp ) {
            rootView.findViewById(R.id.v_offline_maps_separator).setVisibility(View.GONE);
            rootView.findViewById(R.id.drawer_tv_header_offline_maps).setVisibility(View.GONE);
            btnMapSearch.setVisibility(View.GONE);
            btnCountries.setVisibility(View.GONE);
            rootView.findViewById(R.id.drawer_tv_header_my_maps).setVisibility(View.GONE);
            rootView.findViewById(R.id.v_more_separator).setVisibility(View.GONE);
            llUpsell.setVisibility(View.GONE);
            btnRedeem.setVisibility(View.GONE);

            TextView tvGuideAppUpsellDescription = rootView.findViewById(R.id.tv_guide_app_upsell_description);
            tvGuideAppUpsellDescription.setText(Html.fromHtml(getString(R.string.guide_app_upsell_description)));

            FrameLayout flGuideAppUpgrade = rootView.findViewById(R.id.fl_guide_app_upgrade);
            String guideUpsellApplicationId = ElbedorBuildConfig.getGuideUpsellApplicationId();
            // The upgrade card appears only when an upsell application id is configured and that
            // app is not already installed; otherwise it stays hidden and gets no click listener.
            if( guideUpsellApplicationId != null && !DeviceHelper.isAppInstalled(mContext, guideUpsellApplicationId) ) {
                flGuideAppUpgrade.setVisibility(View.VISIBLE);
                flGuideAppUpgrade.setOnClickListener(this);
            } else {
                flGuideAppUpgrade.setVisibility(View.GONE);
            }
        } else {
            // These listeners exist only outside the guide build; onClick matches the upsell
            // banner and the more-nearby button by their ids.
            llUpsell.setOnClickListener(this);
            btnMoreNearbyMaps.setOnClickListener(this);
            btnCountries.setOnClickListener(v -> startBrowseByCountryActivity());
            btnMapSearch.setOnClickListener(v -> startMapSearchActivity());
            // Returning false leaves the long click unconsumed, so the normal long-click handling
            // still happens.
            btnMapSearch.setOnLongClickListener(v -> false);
        }

        btnOpenAccountMenu.setOnClickListener(this);
        btnRegister.setOnClickListener(v -> startRegistrationActivity());
        btnEditProfile.setOnClickListener(v -> startEditProfileActivity());
        btnChangeEmail.setOnClickListener(v -> startChangeEmailActivity());
        btnChangePassword.setOnClickListener(v -> startChangePasswordActivity());
        btnLogout.setOnClickListener(v -> logout());
        btnDiscover.setOnClickListener(v -> getMapActivity().startDiscoverActivity());
        btnFavorites.setOnClickListener(v -> startMyListsActivity());
        btnSettings.setOnClickListener(v -> startActivity(SettingsActivity.getDefaultIntent(mContext)));
        // Passes whatever updateMapsSubstitutions stored last; the button is shown only when that
        // result is non-empty.
        btnRestoreMaps.setOnClickListener(v -> getMapActivity().startSubstituteMapsActivity(substitutedMaps));

        btnDiscover.setVisibility( !DeviceHelper.supportsDiscover() ? View.GONE : View.VISIBLE );

        // One helper serves both list adapters, which hand it to every cell they build; the
        // listener below reacts to taps and deletions in those cells.
        mapDownloadHelper = new MapDownloadHelper(
                requireActivity(),
                "drawer",
                rootView,
                new MapDownloadHelper.MapInteractionListener() {
                    @Override
                    public void onMapClicked(DownloadedMap downloadedMap) {
                        // Only renderable maps are opened; the drawer is closed first so the map
                        // screen is visible, and any other status shows an error dialog.
                        if (downloadedMap.getStatus().isRenderable()) {
                            MapActivity mapActivity = getMapActivity();
                            if (mapActivity != null) {
                                mapActivity.closeDrawer();
                                startActivity(MapActivity.getShowMapIntent(mapActivity, downloadedMap.getMapId()));
                            }
                        } else {
                            Logger.d("DrawerFragment.onMapClicked", "map " + downloadedMap.getMapId() + " is not renderable");
                            NotificationHelper.showDialog(mContext, R.string.error_map_not_available);
                        }
                    }

                    @Override
                    public void onMapDeleted(DownloadedMap map) {
                        // Once no renderable downloaded map is left, the host activity is told so
                        // it can react to having no maps.
                        if (MapManager.getInstance().getRenderableDownloadedMaps().isEmpty()) {
                            // all downloaded maps are now deleted
                            FragmentActivity activity = getActivity();
                            if (activity instanceof MapActivity) {
                                ((MapActivity) activity).onLastMapDeleted();
                            }
                        }
                    }
                }
        );

        // The adapters must exist before updateMapLists runs, and that method also needs the list
        // container views found above.
        myMapsAdapter = new MyMapsAdapter(mContext);
        lvMyMapsList.setAdapter(myMapsAdapter);
        nearbyMapsAdapter = new NearbyMapsAdapter(mContext);
        lvNearbyMapsList.setAdapter(nearbyMapsAdapter);
        updateMapLists();

        // "uiDisplayableMapsChanged" rebuilds both map lists, while "downloadedMapChanged" only
        // recomputes substitutions and the restore-maps button.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }

                String action = intent.getAction();
                if (action == null) {
                    return;
                }

                switch (action) {
                    case "uiDisplayableMapsChanged":
                        updateMapLists();
                        break;

                    case "downloadedMapChanged":
                        updateMapsSubstitutions(null);
                        break;
                }
            }
        };

        // A Handler built without a looper binds to the current thread's looper, here the main
        // thread, so onChange can touch views directly.
        discoverMessageCountContentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                updateNumberOfNewMessage();
            }
        };

        userProfileContentObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                updateAccountMenu();
            }
        };

        // Registered for the view's lifetime, matching the unregister in onDestroyView; with no
        // context nothing is registered.
        if (mContext != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("uiDisplayableMapsChanged");
            filter.addAction("downloadedMapChanged");
            LocalBroadcastManager.getInstance(mContext).registerReceiver(broadcastReceiver, filter);
        }

        // Requests a new verification email; each toast is shown only if the fragment still has an
        // activity when the response arrives.
        llVerifyEmail.setOnClickListener(v -> {
            if (mContext != null)
                ElbedorHub.getInstance(mContext).query(new ResendVerificationEmailRequest(
                        response -> {
                            FragmentActivity activity = getActivity();
                            if (activity != null) {
                                Toast.makeText(activity, R.string.resend_verification_success, Toast.LENGTH_LONG).show();
                            }
                        },
                        error -> {
                            FragmentActivity activity = getActivity();
                            if (activity != null) {
                                Toast.makeText(activity, R.string.resend_verification_error,
                                        Toast.LENGTH_LONG).show();
                            }
                        }));
        });

        return rootView;
    }


    @SuppressWarnings("unused")
    private boolean consumeAllPurchases(View v) {
        ElbedorIAPHandler iapHandler = ElbedorIAPHandler.getInstance();
        if (iapHandler != null) {
            Toast.makeText(mContext, "Consuming all Purchases", Toast.LENGTH_LONG).show();
            iapHandler.consumeAllPurchases();
        }
        return true;
    }

    /**
     * Pairs each displayable downloaded map with its catalog entry, which may be null. Example:
     * downloaded ids 4 and 9 where only 4 has a catalog entry gives two rows, and only map 4's
     * entry is removed from nearby suggestions so it is not offered again.
     */
    private void updateMapLists() {
        MapManager mapManager = MapManager.getInstance();
        Collection<DownloadedMap> myMaps = mapManager.getUIDisplayableDownloadedMaps();
        if (myMaps == null || myMaps.isEmpty()) {
            myMapsAdapter.setData(new ArrayList<>());
            // Passing null restores every loaded suggestion, since no map is downloaded any more.
            nearbyMapsAdapter.excludeHiddenItems(null);
            llMyMaps.setVisibility(View.GONE);
        } else {
            Set<AvailableMap> availableMaps = new HashSet<>();
            List<Pair<AvailableMap, DownloadedMap>> data = new ArrayList<>(myMaps.size());
            for (DownloadedMap map : myMaps) {
                AvailableMap availableMap = mapManager.getAvailableMap(map.getMapId());
                data.add(new Pair<>(availableMap, map));

                if (availableMap != null) {
                    availableMaps.add(availableMap);
                }
            }
            myMapsAdapter.setData(data);

            nearbyMapsAdapter.excludeHiddenItems(availableMaps);
            // Nearby visibility is recomputed only here, after the exclusions shrink the
            // suggestion set.
            llNearbyMaps.setVisibility(nearbyMapsAdapter.hasMaps() ? View.VISIBLE : View.GONE);

            llMyMaps.setVisibility(View.VISIBLE);
            updateMapsSubstitutions(null);
        }
        // Runs in both branches, since excludeHiddenItems recomputes hasMore either way.
        btnMoreNearbyMaps.setVisibility(!nearbyMapsAdapter.hasMore() ? View.GONE : View.VISIBLE);
    }

    /**
     * Observers register with descendant notification on, so a change at any URI under the message
     * or user tables triggers a refresh; refreshUI then catches up on anything changed while
     * paused.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mContext != null) {
            ContentResolver resolver = mContext.getContentResolver();
            resolver.registerContentObserver(HubContract.UserMessages.getContentUri(), true, discoverMessageCountContentObserver);
            resolver.registerContentObserver(HubContract.Users.getContentUri(), true, userProfileContentObserver);

            syncObserver = ElbedorHub.getInstance(mContext).registerSyncObserver(mContext, new SyncCallback() {
                @Override
                public void onSyncStarted() {
                    updateSyncIndicator(true);
                }

                @Override
                public void onSyncFinished(boolean success) {
                    updateSyncIndicator(false);
                }
            }, false);
        }
        refreshUI();
    }

    /**
     * Undoes each registration made in onResume so no callback reaches views while the fragment is
     * not resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mContext != null) {
            ContentResolver resolver = mContext.getContentResolver();
            resolver.unregisterContentObserver(discoverMessageCountContentObserver);
            resolver.unregisterContentObserver(userProfileContentObserver);

            if (syncObserver != null) {
                syncObserver.unregister(mContext);
            }
        }
    }

    /**
     * Re-reads upsell, redeem, badge, sync and account state in one pass; it is public so the host
     * can force a refresh, for example after a purchase.
     */
    public void refreshUI() {
        updateUpselling();
        updateRedeemView();
        updateNumberOfNewMessage();
        updateSyncIndicator();
        updateAccountMenu();
    }

    /**
     * Asks the hub whether a sync is running now, so the spinner is right even if its start
     * callback fired while paused.
     */
    private void updateSyncIndicator() {
        if (mContext != null) {
            updateSyncIndicator(ElbedorHub.getInstance(mContext).isCurrentlySyncing());
        }
    }

    /**
     * setAnimation attaches the spinning animation while syncing and setAnimation(null) detaches
     * it before the view is hidden.
     */
    private void updateSyncIndicator(boolean syncing) {
        if (syncing) {
            ivSyncIndicator.setVisibility(View.VISIBLE);
            ivSyncIndicator.setAnimation(syncAnimation);
        } else {
            ivSyncIndicator.setAnimation(null);
            ivSyncIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * With no stored user or an anonymous one, only the register button shows and an open account
     * submenu is closed so the standard menu returns; otherwise the profile header is filled in.
     */
    private void updateAccountMenu() {
        Activity activity = getActivity();
        if (activity != null) {
            ContentResolver resolver = activity.getContentResolver();
            HubUser user = HubUser.getSelf(resolver);
            HubUser.AuthenticationStatus authenticationStatus = user != null ? user.getAuthenticationStatus() : null;
            if (authenticationStatus == null || authenticationStatus == HubUser.AuthenticationStatus.ANONYMOUS) {
                ivNotVerified.setVisibility(View.GONE);
                llVerifyEmail.setVisibility(View.GONE);
                btnRegister.setVisibility(View.VISIBLE);
                userImage.setVisibility(View.GONE);
                userName.setVisibility(View.GONE);
                userEmail.setVisibility(View.GONE);
                btnOpenAccountMenu.setVisibility(View.GONE);
                if (isAccountMenuActive())
                    toggleAccountMenu();
            } else {
                // A registration whose email is not yet confirmed shows the warning icon and the
                // resend-verification entry.
                if (authenticationStatus == HubUser.AuthenticationStatus.REGISTERED_AUTHENTICATION_PENDING) {
                    ivNotVerified.setVisibility(View.VISIBLE);
                    llVerifyEmail.setVisibility(View.VISIBLE);
                } else {
                    ivNotVerified.setVisibility(View.GONE);
                    llVerifyEmail.setVisibility(View.GONE);
                }

                userName.setText(user.getName());
                String email = user.getEmail();
                boolean emailAddressIsSpecified = StringHelper.isNotEmpty(email);
                // Changing the password is offered only when an email address is set, and the
                // email line shows only then too.
                btnChangePassword.setVisibility(emailAddressIsSpecified ? View.VISIBLE : View.GONE);
                userEmail.setVisibility(emailAddressIsSpecified ? View.VISIBLE : View.GONE);
                if (emailAddressIsSpecified) {
                    userEmail.setText(email);
                }
                btnRegister.setVisibility(View.GONE);
                userImage.setVisibility(View.VISIBLE);

                String smallPicUrl = user.getPicUrlPreview();
                if (smallPicUrl != null) {
                    // An earlier container is cancelled and dropped so the current URL is
                    // requested, and a changed image at the same URL is picked up.
                    if (imageContainer != null) {
                        // image already requested, request the current url again
                        imageContainer.cancelRequest();
                        imageContainer = null;
                    }

                    if (imageContainer == null) {
                        // Volley calls onResponse at once with isImmediate true, carrying a cached
                        // bitmap or null, and calls it again when a network load finishes.
                        imageContainer = ElbedorImageLoader.getInstance().get(smallPicUrl, new ImageLoader.ImageListener() {
                            @Override
                            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                userImage.setImageBitmap(response.getBitmap());
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                            }
                        });
                    }
                }

                String name = user.getName();
                // Runs after get() has returned, so if the immediate response had no bitmap the
                // initials avatar fills in until the network image arrives; up to two capital
                // initials are taken from the name.
                if ((imageContainer == null || imageContainer.getBitmap() == null) && name != null) {
                    String userNameIdentifiers = StringHelper.extractCapitalFirstLetters(name, 2);
                    userImage.setImageDrawable(userImageBuilder.build(userNameIdentifiers, ColorGenerator.MATERIAL.getColor(userNameIdentifiers)));
                }
                userName.setVisibility(View.VISIBLE);
                btnOpenAccountMenu.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Zero hides the badge; a count of 3 becomes "3" and the upper-cased "new" string joined by a
     * space through the two-strings format.
     */
    private void updateNumberOfNewMessage() {
        int count = HubMessage.queryNumberOfUnseenMessages(mContext.getContentResolver());
        if (count == 0) {
            tvNumOfNewMsg.setVisibility(View.GONE);
        } else {
            tvNumOfNewMsg.setText(getString(R.string.two_strings_separated_by_space, String.valueOf(count), getString(R.string.discover_item_new).toUpperCase()));
            tvNumOfNewMsg.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Public entry for the host when the visible map area changes; the guide build never loads
     * suggestions.
     */
    public void updateNearbyMaps(BoundingBox boundingBox) {
        if (!isGuideApp)
            loadNearbyMaps(boundingBox);
    }

    /**
     * processMapsSubstitutions reports whether it took the job; if it did, its callback stores the
     * result, toggles the restore button and forwards the result to handler.
     */
    public boolean updateMapsSubstitutions(MapManager.SubstituteMapsProcessor handler) {
        boolean handled = MapManager.getInstance().processMapsSubstitutions(newSubstituteMaps -> {
            substitutedMaps = newSubstituteMaps;
            // This public method can run before onCreateView has found the button, hence the null
            // check.
            if (btnRestoreMaps != null) {
                btnRestoreMaps.setVisibility(newSubstituteMaps.isEmpty() ? View.GONE : View.VISIBLE);
            }
            if (handler != null) {
                handler.onSubstituteMaps(newSubstituteMaps);
            }
        });
        // When processing declined, the stored result is emptied and the button hidden; handler is
        // not called on this path.
        if (handled) {
            return true;
        }
        if (substitutedMaps == null) {
            substitutedMaps = new HashMap<>();
        } else {
            substitutedMaps.clear();
        }
        if (btnRestoreMaps != null) {
            btnRestoreMaps.setVisibility(View.GONE);
        }
        return false;
    }

    /**
     * Pairs with the receiver registration in onCreateView.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (mContext != null) {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(broadcastReceiver);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // With one thread and a queue of one, DiscardOldestPolicy drops the queued load when a new
        // one arrives. Example: loads A, B and C submitted quickly run as A, then C, while B is
        // dropped.
        threadPoolExecutor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(1),
                new NamedThreadFactory("nearbymap-worker-%1$d"),
                new ThreadPoolExecutor.DiscardOldestPolicy());
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mContext = null;
        // shutdown lets the running and queued loads finish but refuses new ones; the next
        // onAttach builds a fresh executor.
        threadPoolExecutor.shutdown();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Each load empties the list and resets the cap to three before starting, so old suggestions
     * never mix with new ones; a null bounding box hides the whole section.
     */
    private void loadNearbyMaps(final BoundingBox boundingBox) {
        Logger.i("DrawerFragment", "loadNearbyMaps");
        nearbyMapsAdapter.setItems(new ArrayList<>());
        nearbyMapsAdapter.resetMoreNearbyMapsToShow();
        pbNearbyMaps.setVisibility(View.VISIBLE);
        btnMoreNearbyMaps.setVisibility(View.GONE);
        if (boundingBox == null) {
            llNearbyMaps.setVisibility(View.GONE);
        } else {
            final MapManager mapManager = MapManager.getInstance();
            // The background step gathers the sorted suggestions and the catalog entries of
            // downloaded maps; onPostExecute runs on the UI thread and applies them.
            new AsyncTask<Void, Void, Pair<Collection<AvailableMap>, Collection<AvailableMap>>>() {
                @Override
                protected Pair<Collection<AvailableMap>, Collection<AvailableMap>> doInBackground(Void... params) {
                    final List<AvailableMap> nearbyAvailableMapSuggestions = mapManager.getSortedNearbyAvailableMapSuggestions(boundingBox);

                    // Add all downloaded maps to hidden set
                    Collection<DownloadedMap> downloadedMaps = mapManager.getUIDisplayableDownloadedMaps();
                    Collection<Integer> mapIds = new ArrayList<>(downloadedMaps.size());
                    for (DownloadedMap downloadedMap : downloadedMaps) {
                        mapIds.add(downloadedMap.getMapId());
                    }
                    Collection<AvailableMap> hiddenMaps = mapManager.getAvailableMaps(mapIds);

                    return new Pair<>(nearbyAvailableMapSuggestions, hiddenMaps);
                }

                @Override
                protected void onPostExecute(Pair<Collection<AvailableMap>, Collection<AvailableMap>> maps) {
                    // Items are set before exclusions so the three-map cap counts only maps that
                    // may actually be suggested.
                    nearbyMapsAdapter.setItems(maps.first);
                    nearbyMapsAdapter.excludeHiddenItems(maps.second);

                    btnMoreNearbyMaps.setVisibility(nearbyMapsAdapter.hasMore() ? View.VISIBLE : View.GONE);
                    llNearbyMaps.setVisibility(nearbyMapsAdapter.hasMaps() ? View.VISIBLE : View.GONE);
                    pbNearbyMaps.setVisibility(View.GONE);
                }
            }.executeOnExecutor(threadPoolExecutor);
        }
    }

    /**
     * The banner hides once PRO is unlocked or cannot be bought; otherwise each call first clears
     * the overlay ribbon and discount text so a discount shown earlier does not linger.
     */
    private void updateUpselling() {

        if (isGuideApp) return;

        if (ElbedorProduct.PRO.isUnlocked() ||
                !ElbedorProduct.PRO.isAvailable()) {
            llUpsell.setVisibility(View.GONE);
        } else {
            llUpsell.setVisibility(View.VISIBLE);
            llUpsell.getOverlay().clear();
            tvUpsellDiscountDescription.setVisibility(View.GONE);
            tvUpsellBtnSubtitle.setText(R.string.map_paywall_banner_description);

            Activity activity = this.getActivity();
            ElbedorIAPHandler iapHandler = ElbedorIAPHandler.getInstance();

            // Without an activity or IAP handler the plain banner stays visible with its default
            // subtitle.
            if (activity == null || iapHandler == null)
                return;

            Discount activeDiscount = iapHandler.getActiveDiscountForProduct(ElbedorProduct.PRO);
            String regularProductId = iapHandler.getRegularProductIdForProduct(ElbedorProduct.PRO);

            // A discount is drawn only when both an active discount and the regular product id
            // exist, because its badge and texts are computed against that regular product.
            if (activeDiscount != null && regularProductId != null) {
                Resources res = activity.getResources();
                DiagonalRibbonDrawable ribbon = new DiagonalRibbonDrawable(
                        ContextCompat.getColor(activity, R.color.iap_discount_ribbon_red),
                        ContextCompat.getColor(activity, android.R.color.white),
                        activeDiscount.getBadgeText(activity, iapHandler, regularProductId)
                );
                llUpsell.getOverlay().add(ribbon
                        .setDesiredTextSize(res.getDimension(R.dimen.iap_discount_ribbon_text_size))
                        .setMaxSideLength(res.getDimension(R.dimen.iap_discount_ribbon_max_width_drawer)));
                tvUpsellDiscountDescription.setVisibility(View.VISIBLE);
                tvUpsellDiscountDescription.setText(activeDiscount.getDescriptionText(activity, iapHandler, regularProductId));
                String savedAmountFormatted = activeDiscount.getSavedAmountFormatted(iapHandler, regularProductId);
                // The "and save" subtitle replaces the default only when the saved amount can be
                // formatted.
                if (savedAmountFormatted != null) {
                    tvUpsellBtnSubtitle.setText(Html.fromHtml(activity.getString(R.string.and_save_amount, savedAmountFormatted)));
                }
            }
        }
    }

    private void startRegistrationActivity() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.startActivity(RegistrationActivity.getDefaultIntent(activity));
        }
    }

    private void startEditProfileActivity() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.startActivity(EditProfileActivity.getDefaultIntent(activity));
        }
    }

    private void startChangeEmailActivity() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.startActivity(ChangeEmailActivity.getDefaultIntent(activity));
        }
    }

    private void startChangePasswordActivity() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.startActivity(ChangePasswordActivity.getDefaultIntent(activity));
        }
    }

    /**
     * Shows a progress dialog and drives LogoutTask through its callbacks: a failed pre-logout
     * sync offers continue, retry or abort, a confirmation precedes the actual logout, and failure
     * or success hides the dialog.
     */
    @SuppressWarnings("deprecation,RedundantSuppression")
    private void logout() {
        final Activity act = getActivity();
        if (act == null)
            return;

        final ProgressDialog progressDialog = new ProgressDialog(act);
        progressDialog.setMessage(getString(R.string.syncing_unsynced_data));
        progressDialog.setIndeterminate(true);
        // Not cancelable, so the dialog can only go away through the task callbacks.
        progressDialog.setCancelable(false);
        progressDialog.show();

        //noinspection deprecation
        new LogoutTask(act, new LogoutTask.LogoutListener() {

            @Override
            public <T extends HubTask.Continueable & HubTask.Abortable & HubTask.Retryable> void onPreLogoutSyncFailed(final T continueable) {
                // The dialog is hidden rather than dismissed so the same instance can be shown
                // again after a retry or a confirmed logout.
                progressDialog.hide();
                new PreAccountActionSyncFailedDialog(act,
                        (dialog, which) -> continueable.doContinue(),
                        (dialog, which) -> {
                            //noinspection ConstantConditions, ConditionCoveredByFurtherCondition
                            ((HubTask.Retryable) continueable).doRetry();
                            progressDialog.show();
                        },
                        (dialog, which) -> {
                            //noinspection ConstantConditions, ConditionCoveredByFurtherCondition
                            ((HubTask.Abortable) continueable).doAbort();
                        }
                ).show();
            }

            @Override
            public <T extends HubTask.Continueable & HubTask.Abortable> void onLogoutAboutToStart(final T continueable) {
                progressDialog.hide();
                new AlertDialog.Builder(act)
                        .setTitle(R.string.logout_confirmation_dialog_title)
                        .setMessage(R.string.logout_confirmation_dialog_text)
                        .setPositiveButton(R.string.continue_button,
                                (dialog, which) -> {
                                    continueable.doContinue();
                                    progressDialog.setMessage(getString(R.string.logging_out));
                                    progressDialog.show();
                                }
                        )
                        .setNegativeButton(R.string.cancel,
                                (dialog, which) -> continueable.doAbort())
                        .create()
                        .show();
            }

            @Override
            public void onLogoutFailed() {
                progressDialog.hide();
                Toast.makeText(act, R.string.logout_failed, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onLogoutCompletedSuccessfully() {
                progressDialog.hide();
                ElbedorIAPHandler iapHandler = ElbedorIAPHandler.getInstance();
                if (iapHandler != null) {
                    // Inventory is queried again so purchase state reflects the logged-out
                    // account.
                    iapHandler.queryInventory();
                }
                Toast.makeText(act, R.string.logout_success, Toast.LENGTH_LONG).show();
            }
        }, null).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startMyListsActivity() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.startActivity(MyListsActivity.getDefaultIntent(activity));
        }
    }

    private void startBrowseByCountryActivity() {
        Activity activity = getActivity();
        if (activity != null) {
            // Started from the activity, so the result for request code 111 goes to the host's
            // onActivityResult and not to this fragment.
            activity.startActivityForResult(AllMapsActivity.getBrowseIntent(activity, "country_list"), 111);
        }
    }

    private void startMapSearchActivity() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.startActivityForResult(AllMapsActivity.getSearchIntent(activity, "search_map_name", ""), 111);
        }
    }

    @SuppressWarnings("unused")
    private void startFakeMapDownload() {
        Context context = getContext();
        if (context == null)
            return;

        MapManager mapManager = MapManager.getInstance();
        mapManager.startMapDownload(context, 1, "fake", true, true, null);
        mapManager.startMapDownload(context, 2, "fake", true, true, null);
        mapManager.startMapDownload(context, 3, "fake", true, true, null);
        mapManager.startMapDownload(context, 4, "fake", true, true, null);
        mapManager.startMapDownload(context, 5, "fake", true, true, null);
        mapManager.startMapDownload(context, 6, "fake", true, true, null);
        mapManager.startMapDownload(context, 7, "fake", true, true, null);
        mapManager.startMapDownload(context, 8, "fake", true, true, null);
        mapManager.startMapDownload(context, 9, "fake", true, true, null);
        mapManager.startMapDownload(context, 10, "fake", true, true, null);
        mapManager.startMapDownload(context, 11, "fake", true, true, null);
        mapManager.startMapDownload(context, 12, "fake", true, true, null);
        mapManager.startMapDownload(context, 13, "fake", true, true, null);
        mapManager.startMapDownload(context, 14, "fake", true, true, null);
        mapManager.startMapDownload(context, 15, "fake", true, true, null);
    }

    /**
     * Only the views that received this fragment as their click listener arrive here; each tap on
     * "more nearby" raises the cap by five, so three grows to eight, then thirteen.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.drawer_ll_upsell) {
            Activity activity = getActivity();
            if (activity != null) {
                activity.startActivity(IAPActivity.getIntentForProduct(activity, ElbedorProduct.PRO,
                        "in_app_purchase_drawer_banner",
                        null));
            }
        } else if (v.getId() == R.id.fl_guide_app_upgrade) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                FrameworkHelper.startGuideToCmtgUpsell(activity, "Drawer");
            }
        } else if (v.getId() == R.id.drawer_btn_redeem) {
            showRedeemDialog();
        } else if (v.getId() == R.id.drawer_btn_more_nearby_maps) {
            nearbyMapsAdapter.setMoreNearbyMapsToShow(5);
            btnMoreNearbyMaps.setVisibility(nearbyMapsAdapter.hasMore() ? View.VISIBLE : View.GONE);
        } else if (v.getId() == R.id.drawer_open_account_menu)
            toggleAccountMenu();
    }

    /**
     * The submenu's visibility is the only record of whether it is open.
     */
    private boolean isAccountMenuActive() {
        return accountMenu.getVisibility() == View.VISIBLE;
    }

    /**
     * Swaps which of the two panels is visible and switches the toggle icon to match.
     */
    private void toggleAccountMenu() {
        if (!isAccountMenuActive()) {
            accountMenu.setVisibility(View.VISIBLE);
            standardMenu.setVisibility(View.GONE);
            btnOpenAccountMenu.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.close_accountmenu));
        } else {
            standardMenu.setVisibility(View.VISIBLE);
            accountMenu.setVisibility(View.GONE);
            btnOpenAccountMenu.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.open_accountmenu));
        }
    }

    /**
     * Returns null after onDetach because mContext is cleared then; a host that is not a
     * MapActivity would fail this cast.
     */
    private MapActivity getMapActivity() {
        return (MapActivity) mContext;
    }

    /**
     * The click listener is set here rather than in onCreateView; the button disappears once
     * PREMIUM is unlocked.
     */
    private void updateRedeemView() {
        if (isGuideApp)
            return;

        if (btnRedeem != null) {
            btnRedeem.setOnClickListener(this);
            btnRedeem.setVisibility(ElbedorProduct.PREMIUM.isUnlocked() ? View.GONE : View.VISIBLE);
        }
    }

    public void showRedeemDialog() {
        MapActivity activity = getMapActivity();
        if (activity == null) {
            return;
        }
        // Inflating with rootView as parent but not attaching lets the dialog layout resolve its
        // layout parameters.
        @SuppressWarnings("SameParameterValue") View content = LayoutInflater.from(activity).inflate(R.layout.dlg_redeem, rootView, false);
        final EditText et = content.findViewById(R.id.et);
        AlertDialog dlg = new AlertDialog.Builder(activity).setTitle(R.string.redeem).setView(content).setPositiveButton(R.string.ok, (dialog, which) -> {
            dialog.dismiss();
            String verificationCode = et.getText().toString();
            // An empty code is ignored; otherwise the host shows its progress dialog and
            // PromotionHelper redeems the code for it.
            if (!StringHelper.isEmpty(verificationCode)) {
                activity.showRedeemProgressDialog();
                PromotionHelper.redeemCode(activity, activity, verificationCode);
            }
        }).create();
        dlg.show();
    }

    /**
     * Keeps the ordered suggestions in allItems, the allowed subset in shownItems and a display
     * cap; update turns these three into the adapter's visible rows.
     */
    private class NearbyMapsAdapter extends ArrayAdapter<AvailableMap> {

        final private int MIN_NEARBY_MAPS_VISIBLE = 3;
        final private int MORE_NEARBY_MAPS_VISIBLE = 5;

        /**
         * Starts at three; setMoreNearbyMapsToShow raises it and resetMoreNearbyMapsToShow
         * restores it.
         */
        private int maxMapsToShow = MIN_NEARBY_MAPS_VISIBLE;
        private boolean hasMore;

        private Collection<AvailableMap> allItems;
        private Set<AvailableMap> shownItems; // items allowed to be shown

        NearbyMapsAdapter(Context context) {
            super(context, -1);
        }

        /**
         * A new suggestion set drops earlier exclusions, so callers apply excludeHiddenItems again
         * afterwards.
         */
        void setItems(Collection<AvailableMap> items) {
            allItems = items;
            shownItems = new HashSet<>();
            shownItems.addAll(allItems);
            update();
        }

        /**
         * Rebuilds the allowed set from allItems each time, so exclusions never pile up; null
         * hides nothing.
         */
        void excludeHiddenItems(Collection<AvailableMap> hiddenItems) {
            shownItems = new HashSet<>();
            if (allItems != null) {
                shownItems.addAll(allItems);
            }
            if (hiddenItems != null) {
                shownItems.removeAll(hiddenItems);
            }
            update();
        }

        /**
         * A negative count lifts the cap entirely; otherwise the count is added to the current
         * cap.
         */
        void setMoreNearbyMapsToShow(int count) {
            if( count < 0 )
                maxMapsToShow = Integer.MAX_VALUE;
            else
                maxMapsToShow += count;
            update();
        }

        void resetMoreNearbyMapsToShow() {
            maxMapsToShow = MIN_NEARBY_MAPS_VISIBLE;
            update();
        }

        boolean hasMore() {
            return hasMore;
        }

        /**
         * Counts every allowed suggestion, not only those under the cap; shownItems is null only
         * before the first setItems or excludeHiddenItems.
         */
        boolean hasMaps() {
            return (shownItems != null) ? !shownItems.isEmpty() : (allItems != null) && !allItems.isEmpty();
        }

        /**
         * Walks allItems in order, counting only allowed maps, and stops at the first allowed map
         * past the cap. Example: cap three with five allowed shows three and sets hasMore; with
         * exactly three allowed, hasMore stays false.
         */
        private void update() {
            if (allItems == null || shownItems == null) {
                return;
            }
            List<AvailableMap> filteredItems = new ArrayList<>();
            int itemNumber = 0;
            hasMore = false;
            for (AvailableMap item : allItems) {
                if (shownItems.contains(item)) {
                    // seems it's a map that can be suggested
                    if (++itemNumber <= maxMapsToShow) {
                        // first N items
                        filteredItems.add(item);
                    } else {
                        // remaining items exist, but we don't want to show them
                        hasMore = true;
                        break;
                    }
                }
            }
            // ArrayAdapter's clear and addAll notify the list, so the rows redraw without an extra
            // call.
            clear();
            if (!filteredItems.isEmpty()) {
                addAll(filteredItems);
            }
        }

        /**
         * A recycled NearbyMapListCell is refilled in place; a null item still yields an empty
         * cell so the list never receives null.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final AvailableMap cellData = getItem(position);
            if (cellData != null) {
                if (convertView instanceof NearbyMapListCell) {
                    return ((NearbyMapListCell) convertView).set(mapDownloadHelper, cellData, cellData.getCountryNameLocalized());
                } else {
                    return new NearbyMapListCell(mContext, mapDownloadHelper, cellData, cellData.getCountryNameLocalized());
                }
            } else {
                return new NearbyMapListCell(mContext);
            }
        }
    }

    /**
     * Rows pair a catalog entry, possibly null, with its downloaded map; built cells are
     * remembered weakly by map id so they can still be collected.
     */
    private class MyMapsAdapter extends ArrayAdapter<Pair<AvailableMap, DownloadedMap>> {
        private SparseArray<WeakReference<MyMapListCell>> views = new SparseArray<>();
        /**
         * Compared against each row's map id in getView to set the cell's selected state.
         */
        private int selectedMapId = 0;

        MyMapsAdapter(Context context) {
            super(context, -1);
        }

        /**
         * Goes through the overridden clear, so the cell cache empties along with the rows.
         */
        public void setData(Collection<Pair<AvailableMap, DownloadedMap>> data) {
            clear();
            addAll(data);
        }

        /**
         * Looks up the cell cache by the given key; getView stores cells under map ids.
         */
        public MyMapListCell getView(int position) {
            WeakReference<MyMapListCell> ref = views.get(position);
            if (ref != null) {
                return ref.get();
            }
            return null;
        }

        /**
         * Drops the cached cells too, since they belong to rows that no longer exist.
         */
        @Override
        public void clear() {
            super.clear();
            views.clear();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Pair<AvailableMap, DownloadedMap> data = getItem(position);

            // items may be null
            if (data == null) {
                // A null item becomes a pair of nulls so the cell code gets a non-null pair.
                data = new Pair<>(null, null);
            }

            MyMapListCell resultView;
            if (convertView instanceof MyMapListCell) {
                resultView = ((MyMapListCell) convertView).set(mapDownloadHelper, data.first, data.second);
            } else {
                resultView = new MyMapListCell(mContext, mapDownloadHelper, data.first, data.second);
            }

            // make sure the new view state is in sync with data
            resultView.setSelected(data.second.getMapId() == selectedMapId);
            // Records the cell under its map id, replacing any cell cached earlier for that map.
            views.put(data.second.getMapId(), new WeakReference<>(resultView));

            return resultView;
        }
    }
}
