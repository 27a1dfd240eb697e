/*
 * Runs the app's main screen: a five-tab bottom bar where each tab keeps its own fragment history
 * through BackStackActivity's push and pop calls. currentFragment and currentTabID are the shared
 * state that every navigation path reads and updates, and every fragment change is committed into
 * R.id.fl_main by replaceFragment. The activity also starts and binds MP and DownloadService,
 * shows download progress from local broadcasts, and reacts to EventBus events for playback state,
 * badges, hashtag clicks and logout. Tab listening, first-tab selection, shared-file handling and
 * notification routing are run from musicConnection once MP is bound.
 */
package com.bravenex.bravenex.main;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.util.Pair;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.Toolbar;
import android.util.LongSparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;
import com.jetradar.multibackstack.BackStackActivity;
import com.bravenex.bravenex.MyApplication;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.api.APIService;
import com.bravenex.bravenex.chat.XMPP;
import com.bravenex.bravenex.events.HashTagAndMentionClickedEvent;
import com.bravenex.bravenex.events.PushNotificationEvent;
import com.bravenex.bravenex.events.ScrollToPositionEvent;
import com.bravenex.bravenex.events.UserLogoutEvent;
import com.bravenex.bravenex.events.player.MPItemOrItemStateChangedEvent;
import com.bravenex.bravenex.events.xmpp.XMPPUnreadMessagesCountChangedEvent;
import com.bravenex.bravenex.main.fragments.AddNewPostFragment;
import com.bravenex.bravenex.main.fragments.ChatFragment;
import com.bravenex.bravenex.main.fragments.ContactsFragment;
import com.bravenex.bravenex.main.fragments.ExploreFragment;
import com.bravenex.bravenex.main.fragments.HomeFragment;
import com.bravenex.bravenex.main.fragments.NotificationListFragment;
import com.bravenex.bravenex.main.fragments.PlayerFragment;
import com.bravenex.bravenex.main.fragments.SearchFragment;
import com.bravenex.bravenex.main.fragments.rayan.RayanCreateActivationFragment;
import com.bravenex.bravenex.main.fragments.bank.BankOperationsFragment;
import com.bravenex.bravenex.main.fragments.rayan.RayanOperationsFragment;
import com.bravenex.bravenex.main.fragments.setting.InfoFragment;
import com.bravenex.bravenex.main.fragments.setting.ReportFragment;
import com.bravenex.bravenex.main.fragments.setting.SettingFragment;
import com.bravenex.bravenex.main.login.EnterActivity;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.models.Download;
import com.bravenex.bravenex.models.LoginInfo;
import com.bravenex.bravenex.models.Post;
import com.bravenex.bravenex.models.ProfileData;
import com.bravenex.bravenex.models.RayanSecurityInfo;
import com.bravenex.bravenex.player.MP;
import com.bravenex.bravenex.types.PostTypes;
import com.bravenex.bravenex.utility.Backable;
import com.bravenex.bravenex.utility.CircularTextView;
import com.bravenex.bravenex.utility.DownloadService;
import com.bravenex.bravenex.utility.FilePathUtils;
import com.bravenex.bravenex.utility.Utils;
import com.theartofdev.edmodo.cropper.CropImage;

import io.codetail.animation.arcanimator.ArcAnimator;
import io.codetail.animation.arcanimator.Side;
import io.realm.Realm;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own tab listener and as the click listener for the three download-panel labels.
 * Per-tab history is kept with pushFragmentToBackStack and popFragmentFromBackStack, keyed by the
 * tab index held in currentTabID.
 */
public class MainActivity extends BackStackActivity implements TabLayout.OnTabSelectedListener, View.OnClickListener {

    /**
     * Key under which onSaveInstanceState stores currentTabID and from which
     * onRestoreInstanceState reads it back.
     */
    private static final String STATE_CURRENT_TAB_ID = "";
    private TabLayout tabLayout;
    /**
     * Fragment most recently committed into R.id.fl_main by replaceFragment. When it is non-null
     * as MP binds, musicConnection treats the activity as restored.
     */
    private Fragment currentFragment;
    /**
     * Tab index from 0 to 4 used as the back stack key. It never becomes 2, because onTabSelected
     * returns early for the add tab without touching it.
     */
    private int currentTabID;
    /**
     * Static, so entries outlive any one activity instance. Keys come from putToStack, and an
     * entry leaves only through getFromStack or clearBackStack.
     */
    private static LongSparseArray<Bundle> backStack = new LongSparseArray<>();

    private Realm realm;
    public MP mp;
    /**
     * Set by musicConnection and cleared on disconnect or after unbindService in onDestroy, so the
     * connection is only unbound while it is bound.
     */
    private boolean musicBound = false;
    /**
     * Same role as musicBound, for downloadConnection.
     */
    private boolean downloadBound = false;
    private ImageView imgOptions, imgShowContactsList, imgShowBankOperations, imgInfo, imgAppLogo;
    private Toolbar toolbar;
    private AppCompatImageView imgPlayingItem;
    private Intent playIntent, downloadIntent;
    private RelativeLayout rlAddPost, rlSelectMP3, rlSelectImage, rlPasteURL, rlNormalToolbar, rlSearchToolbar, rlDownloadProgress;
    private LinearLayout rlChatToolbar;
    /**
     * Remembers which picker getMedia was asked for, so that a granted storage permission can
     * reopen the same picker from onRequestPermissionsResult.
     */
    private int currentGetMediaType = PostTypes.IMAGE;
    /**
     * True only while a shared file is waiting for storage permission. It routes the granted
     * result to handleSharedFile instead of getMedia, and every permission result resets it.
     */
    private boolean handlingFileShare = false;
    private FrameLayout flPlayingImageWrapper;
    /**
     * Number shown on the notifications tab badge. Each PushNotificationEvent adds one, or resets
     * it to zero when the event asks for a reset.
     */
    private int unreadNotificationsCount = 0;
    private EditText etSearchTerm;
    private TextView txtCancelDownload, txtHideDownload, txtDownloadCompleted, txtDownloadPercent;
    private ProgressBar pbDownload;
    /**
     * Post whose file DownloadService is fetching. It is copied into Realm when progress reaches
     * 100, and doAdapterOperationsForDownloadingPost clears it unless a HomeFragment is shown.
     */
    private Post downloadingPost;
    /**
     * Extras from the latest onNewIntent. They take precedence over the launch intent's extras and
     * stay here until handleNotificationClick consumes them and nulls the field.
     */
    private Bundle extras;

    // Uses the current time as key, moving forward until a free one is found
    public static long putToStack(Bundle bundle) {
        long key = new Date().getTime();
        // If two bundles are stored within the same millisecond T, the first gets key T and the
        // second finds T taken and gets T+1.
        while (backStack.get(key) != null)
            key++;
        backStack.put(key, bundle);
        return key;
    }

    public static void clearBackStack() {
        backStack.clear();
    }

    /**
     * The entry is deleted as it is read, so each key yields its bundle once. A second call, or an
     * unknown key, returns null.
     */
    public static Bundle getFromStack(long id) {
        Bundle b = backStack.get(id);
        backStack.delete(id);
        return b;
    }

    /**
     * downloadService stays null until this callback runs, and the stopDownload calls in
     * broadcastReceiver and onClick go through it.
     */
    public ServiceConnection downloadConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder binder) {
            DownloadService.LocalBinder lBinder = (DownloadService.LocalBinder) binder;
            downloadService = lBinder.getService();
            downloadBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            downloadBound = false;
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme and the stored language are applied before super.onCreate and before
        // setContentView, so the layout is inflated with them.
        setTheme(R.style.AppTheme);
        MyApplication.setLanguageFromPref(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.tb_main);
        setSupportActionBar(toolbar);
        // One Realm instance is held for the activity's whole life. broadcastReceiver uses it to
        // store finished downloads, and onDestroy closes it.
        realm = Realm.getDefaultInstance();
        // Registers the local receiver for "downloading_intent" progress broadcasts. onDestroy
        // unregisters both this receiver and the noisy-audio receiver.
        registerReceiver();
        IntentFilter filter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // The platform sends ACTION_AUDIO_BECOMING_NOISY when audio output is about to move to the
        // speaker, for example when headphones are unplugged. mNoisyReceiver pauses mp at that
        // point.
        registerReceiver(mNoisyReceiver, filter);

        imgPlayingItem = findViewById(R.id.img_playing_item);
        tabLayout = findViewById(R.id.tl_main_navigation);
        imgOptions = findViewById(R.id.img_options);
        imgShowContactsList = findViewById(R.id.img_show_contacts_list);
        imgShowBankOperations = findViewById(R.id.img_show_bank_operations);
        imgInfo = findViewById(R.id.img_info);
        imgAppLogo = findViewById(R.id.img_app_logo);
        rlDownloadProgress = findViewById(R.id.rl_download_progress);
        pbDownload = findViewById(R.id.pb_download_progress);
        txtCancelDownload = findViewById(R.id.txt_cancel_download);
        txtHideDownload = findViewById(R.id.txt_hide_download);
        txtDownloadPercent = findViewById(R.id.txt_download_percent);
        txtDownloadCompleted = findViewById(R.id.txt_download_completed);

        rlChatToolbar = findViewById(R.id.rl_chat_toolbar);
        rlSearchToolbar = findViewById(R.id.rl_search_toolbar);
        rlNormalToolbar = findViewById(R.id.rl_normal_toolbar);
        etSearchTerm = findViewById(R.id.et_search_term);
        rlAddPost = findViewById(R.id.rl_add_post);
        rlSelectMP3 = findViewById(R.id.rl_select_mp3);
        rlSelectImage = findViewById(R.id.rl_select_image);
        rlPasteURL = findViewById(R.id.rl_paste_url);

        imgShowContactsList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without READ_CONTACTS, a permission request is shown instead, and
                // ContactsFragment is opened later from onRequestPermissionsResult under request
                // code 2441.
                if (requestContactsPermission()) {
                    showFragment(ContactsFragment.newInstance());
                }
            }
        });

        imgShowBankOperations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Rayan info's public PEM key decides the screen. With no key, the activation
                // fragment is shown; once a key is set, the operations fragment is shown.
                if (MyApplication.getRayanInfo().getPublicPemKey() == null) {
                    showFragment(RayanCreateActivationFragment.newInstance());
                } else {
                    showFragment(RayanOperationsFragment.newInstance());
                }
            }
        });
        // A long press on the same icon opens the app's own wallet.
        imgShowBankOperations.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                showFragment(BankOperationsFragment.newInstance());
                return true;
            }
        });

        rlSelectMP3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMedia(PostTypes.MUSIC);
            }
        });

        rlSelectImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getMedia(PostTypes.IMAGE);
            }
        });

        rlPasteURL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The add-post panel is closed before the new-post screen opens with an empty path
                // and the FROM_URL type.
                setAddPostVisibility(View.GONE);
                showFragment(AddNewPostFragment.newInstance("", PostTypes.FROM_URL));
            }
        });

        rlAddPost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the panel's background area closes it, the same as tapping the add tab
                // again.
                setAddPostVisibility(View.GONE);
            }
        });

        txtCancelDownload.setOnClickListener(this);
        txtHideDownload.setOnClickListener(this);
        txtDownloadPercent.setOnClickListener(this);
        // A duration of 0 moves the download panel and the percent label below their resting place
        // at once. startDownload later slides the panel back in.
        hideObjectWithAnimation(rlDownloadProgress, true, 0);
        hideObjectWithAnimation(txtDownloadPercent, true, 0);

        downloadIntent = new Intent(this, DownloadService.class);
        // BIND_AUTO_CREATE creates DownloadService if it is not running. downloadService becomes
        // usable only after downloadConnection is called back.
        bindService(downloadIntent, downloadConnection, Context.BIND_AUTO_CREATE);

        imgInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.showFragment(new InfoFragment());
            }
        });

        imgPlayingItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.showFragment(PlayerFragment.newInstance(false));
            }
        });

        flPlayingImageWrapper = findViewById(R.id.fl_playing_image_wrapper);

        // The five tabs are added in a fixed order, giving positions 0 to 4. rootTabFragment,
        // onTabSelected and the badge handlers rely on it: 2 is the add tab, 3 carries the
        // notification badge and 4 the XMPP unread badge.
        View tabHome = getLayoutInflater().inflate(R.layout.custom_tab, null);
        tabHome.findViewById(R.id.img_tab_icon).setBackgroundResource(R.drawable.ic_home);
        ((TextView) tabHome.findViewById(R.id.txt_tab_title)).setText(getString(R.string.home));
        tabLayout.addTab(tabLayout.newTab().setCustomView(tabHome));

        View tabSearch = getLayoutInflater().inflate(R.layout.custom_tab, null);
        tabSearch.findViewById(R.id.img_tab_icon).setBackgroundResource(R.drawable.ic_search);
        ((TextView) tabSearch.findViewById(R.id.txt_tab_title)).setText(getString(R.string.search));
        tabLayout.addTab(tabLayout.newTab().setCustomView(tabSearch));

        View tabAdd = getLayoutInflater().inflate(R.layout.custom_tab, null);
        tabAdd.findViewById(R.id.img_tab_icon).setBackgroundResource(R.drawable.ic_add);
        ((TextView) tabAdd.findViewById(R.id.txt_tab_title)).setText(getString(R.string.add_post));
        tabLayout.addTab(tabLayout.newTab().setCustomView(tabAdd));

        View tabNotifications = getLayoutInflater().inflate(R.layout.custom_tab, null);
        tabNotifications.findViewById(R.id.img_tab_icon).setBackgroundResource(R.drawable.ic_notifications);
        ((TextView) tabNotifications.findViewById(R.id.txt_tab_title)).setText(getString(R.string.notifications));
        tabLayout.addTab(tabLayout.newTab().setCustomView(tabNotifications));

        // Unlike the other tabs, the profile tab sets its icon as the image drawable rather than
        // the background.
        View tabProfile = getLayoutInflater().inflate(R.layout.custom_tab, null);
        ((ImageView) tabProfile.findViewById(R.id.img_tab_icon)).setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_profile, null));
        ((TextView) tabProfile.findViewById(R.id.txt_tab_title)).setText(getString(R.string.profile));
        tabLayout.addTab(tabLayout.newTab().setCustomView(tabProfile));


        playIntent = new Intent(this, MP.class);

        // MP is started explicitly as well as bound, so it keeps running after the activity
        // unbinds from it. The running check avoids a redundant start.
        if (!Utils.isServiceRunning(this, MP.class))
            startService(playIntent);

        if (!musicBound) {
            // The rest of the start-up (tab listener, first-tab selection, shared file and
            // notification extras) happens in musicConnection's onServiceConnected once the bind
            // completes.
            bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
        } else if (savedInstanceState == null) {
            tabLayout.addOnTabSelectedListener(this);
            tabLayout.getTabAt(0).select();
            handleNotificationClick(extras == null ? getIntent().getExtras() : extras);
            handleSharedFile();
        }

        // The push token is sent and the server token refreshed on every onCreate.
        setPushNotificationPlayerId();
        APIService.getInstance().refreshToken();
    }

    /**
     * Sends the Firebase instance token to the server and subscribes to the "bravenex" topic. The
     * response is ignored.
     */
    private void setPushNotificationPlayerId() {

        // AsyncTask.execute runs the runnable on a background executor. The Firebase success
        // listener, registered without an executor, is called back on the main thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
                            @Override
                            public void onSuccess(InstanceIdResult instanceIdResult) {
                                HashMap<String, String> queryParams = new HashMap<>();
                                // The token travels as the push_notification_id query parameter of
                                // a PUT, with an empty header map.
                                queryParams.put("push_notification_id", instanceIdResult.getToken());

                                APIService.getInstance().simplePutRequest("api/set-push-notification-player-id", queryParams, new HashMap<String, String>(), new APIService.BasicResponseListener() {
                                    @Override
                                    public void onResponse(BasicResponse response) {

                                    }
                                });
                            }
                        });


                FirebaseMessaging.getInstance().subscribeToTopic("bravenex");

            }
        });
    }

    private void setAddPostVisibility(final int visibility) {
        // Targets are in pixels. For example, at density 2.0 on a 1080×1920 screen, diameter is
        // 104, centerX is 540 and centerY is 960.
        final float diameter = 52 * getResources().getDisplayMetrics().density;
        float centerY = getResources().getDisplayMetrics().heightPixels / 2F;
        final float centerX = getResources().getDisplayMetrics().widthPixels / 2F;

        // The listener is removed while currentTabID is selected again, so the highlight moves
        // back off the add tab without onTabSelected pushing or replacing fragments. The listener
        // is then re-attached.
        tabLayout.clearOnTabSelectedListeners();
        tabLayout.getTabAt(currentTabID).select();
        tabLayout.addOnTabSelectedListener(this);

        if (visibility == View.VISIBLE) {
            rlAddPost.setVisibility(visibility);
            // The three buttons arc out from the centre. With the numbers above, the MP3 button
            // moves to x 104, the image button to x 976 (2·540−104), both at y 960, and the URL
            // button to just right of centre at y 1064.
            ArcAnimator.createArcAnimator(rlSelectMP3, diameter, centerY, 250, Side.RIGHT).setDuration(350).start();
            ArcAnimator.createArcAnimator(rlSelectImage, centerX * 2 - diameter, centerY, 250, Side.LEFT).setDuration(350).start();
            ArcAnimator.createArcAnimator(rlPasteURL, centerX + diameter / 2 - (getResources().getDimensionPixelSize(R.dimen.standard_btn_height) / 2), centerY + diameter, 250, Side.LEFT).setDuration(350).start();
        } else {
            // When hiding, the buttons arc back to (centerX, centerY+diameter) over 350 ms, and
            // the panel turns GONE only after the same 350 ms so the return animation stays
            // visible.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    rlAddPost.setVisibility(visibility);
                }
            }, 350);
            ArcAnimator.createArcAnimator(rlSelectMP3, centerX, centerY + diameter, 250, Side.RIGHT).setDuration(350).start();
            ArcAnimator.createArcAnimator(rlSelectImage, centerX, centerY + diameter, 250, Side.LEFT).setDuration(350).start();
            ArcAnimator.createArcAnimator(rlPasteURL, centerX, centerY + diameter, 250, Side.LEFT).setDuration(350).start();
        }
    }

    @NonNull
    private Fragment rootTabFragment(int tabId) {
        switch (tabId) {
            case 0:
                HomeFragment homeFragment = HomeFragment.newInstance(true);
                if (HomeFragment.homeFragmentInstance != null) {
                    homeFragment.setInitialSavedState(HomeFragment.homeFragmentInstance.state);
                    homeFragment.setArguments(HomeFragment.homeFragmentInstance.args);
                }
                return homeFragment;
            case 1:
                ExploreFragment exploreFragment = ExploreFragment.newInstance();
                if (ExploreFragment.instance != null) {
                    exploreFragment.setInitialSavedState(ExploreFragment.instance.state);
                    exploreFragment.setArguments(ExploreFragment.instance.args);
                }

                return exploreFragment;
            case 2:
                return HomeFragment.newInstance(true);
            case 3:
                NotificationListFragment notificationListFragment = NotificationListFragment.newInstance();
                if (NotificationListFragment.instance != null) {
                    notificationListFragment.setInitialSavedState(NotificationListFragment.instance.state);
                    notificationListFragment.setArguments(NotificationListFragment.instance.args);
                }
                return notificationListFragment;
            case 4:
                // The profile root is keyed by the stored user id. Integer.parseInt throws
                // NumberFormatException if that preference is not a decimal integer.
                HomeFragment profileFragment = HomeFragment.newInstance(new ProfileData().initWithBlankData().setId(Integer.parseInt(MyApplication.getFromPreferences("user_id"))), true);
                if (HomeFragment.profileFragmentInstance != null) {
                    profileFragment.setInitialSavedState(HomeFragment.profileFragmentInstance.state);
                    profileFragment.setArguments(HomeFragment.profileFragmentInstance.args);
                }
                return profileFragment;
            default:
                throw new IllegalArgumentException();
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // After recreation, the FragmentManager has already put the old fragment back into
        // fl_main. Picking it up here makes musicConnection take the restored path.
        currentFragment = getSupportFragmentManager().findFragmentById(R.id.fl_main);
        // getInt returns 0 when the key is absent, which selects the first tab.
        currentTabID = savedInstanceState.getInt(STATE_CURRENT_TAB_ID);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(STATE_CURRENT_TAB_ID, currentTabID);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back is handled in this order: an open add-post panel closes first, then a Backable
        // fragment that returns false from canBack swallows the press, then the tab's history is
        // popped. Only when nothing is left does the superclass handle it.
        if (rlAddPost.getVisibility() == View.VISIBLE) {
            setAddPostVisibility(View.GONE);
            return;
        }

        if (currentFragment instanceof Backable && !((Backable) currentFragment).canBack()) {
            return;
        }

        Pair<Integer, Fragment> prev = popFragmentFromBackStack();

        if (prev != null) {
            backPressed = true;
            // backTo may switch the highlighted tab, because the popped entry can belong to a tab
            // other than the current one.
            backTo(prev.first, prev.second);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Lets fragments take the top history entry without showing it; the caller decides what to do
     * with the pair.
     */
    public Pair<Integer, Fragment> popLastFragment() {
        return popFragmentFromBackStack();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The extras are kept in the field. They are handled now only if MP is already bound;
        // otherwise musicConnection handles them once binding completes.
        extras = intent.getExtras();
        if (musicBound)
            handleNotificationClick(extras);
    }

    private void handleSharedFile() {
        // Only ACTION_SEND intents with a MIME type are handled. When storage permission is
        // missing, the flag is set and onRequestPermissionsResult calls this method again after a
        // grant.
        if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_SEND)) {
            if (getIntent().getType() != null) {

                if (!requestPermission()) {
                    handlingFileShare = true;
                    return;
                }

                int type = -1;

                // The type is chosen by substring. "image/png" gives IMAGE and "audio/mpeg" gives
                // MUSIC, while "video/mp4" leaves -1 and nothing is shown.
                if (getIntent().getType().contains("image")) {
                    type = PostTypes.IMAGE;
                } else if (getIntent().getType().contains("audio")) {
                    type = PostTypes.MUSIC;
                }

                if (type > -1) {
                    // The stream Uri is resolved to a file path when possible. On null,
                    // AddNewPostFragment receives the Uri itself.
                    String path = FilePathUtils.getPath(this, (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM));

                    if (path == null) {
                        showFragment(AddNewPostFragment.newInstance((Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM), type));
                    } else {
                        showFragment(AddNewPostFragment.newInstance(path, type));
                    }
                }
            }
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

        // EventBus registration lasts from onStart to onStop, so the @Subscribe methods receive
        // events only while the activity is started.
        EventBus.getDefault().register(this);

        playIntent = new Intent(this, MP.class);
        // Binding again on each start makes mp available after a stop, and startService keeps MP
        // alive independently of the binding.
        bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
        startService(playIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Prompts the user to install or update Google Play services when they are missing or
        // outdated.
        GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);

        // XMPP is connected only once mp is bound. On the first resume the bind is usually still
        // pending, and musicConnection connects instead. onPause disconnects again.
        if (mp != null && musicBound)
            XMPP.getInstance().connect();

        callNecessaryMethodsForResumeApp();
    }

    /**
     * Runs on resume and after binding. It replays MP's state events, refreshes the list of a
     * shown HomeFragment or PlayerFragment, and re-sends XMPP count events so the toolbar and
     * badges catch up.
     */
    private void callNecessaryMethodsForResumeApp() {
        if (mp != null) {
            mp.dispatchNecessaryEvents();
        }

        if (currentFragment instanceof HomeFragment) {
            ((HomeFragment) currentFragment).notifyDataSetChanged();
        } else if (currentFragment instanceof PlayerFragment) {
            ((PlayerFragment) currentFragment).notifyDataSetChanged();
        }

        XMPP.getInstance().dispatchCountEvents();
    }

    @Override
    protected void onPause() {
        super.onPause();
        XMPP.getInstance().disconnect();

        // mp.pauseIfNeed decides for itself whether anything should pause when the activity leaves
        // the foreground.
        if (mp != null)
            mp.pauseIfNeed();
    }

    @Override
    protected void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mNoisyReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(broadcastReceiver);
        realm.close();

        // MP is stopped only when it is neither playing nor buffering, so an active item keeps the
        // service running after the activity is destroyed.
        if (mp != null && !mp.isPlaying() && !mp.isBuffering()) {
            if (Utils.isServiceRunning(this, MP.class)) {
                stopService(playIntent);
            }
        }

        // The bound flags guard unbindService, which throws IllegalArgumentException for a
        // connection that is not bound.
        if (musicBound) {
            unbindService(musicConnection);
            musicBound = false;
        }

        if (downloadBound) {
            unbindService(downloadConnection);
            downloadBound = false;
        }

        if (Utils.isServiceRunning(this, DownloadService.class)) {
            stopService(downloadIntent);
        }

        // mp is nulled last, so receivers and event handlers that still fire see null and return
        // early.
        mp = null;
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMPItemOrItemStateChangedEvent(MPItemOrItemStateChangedEvent event) {
        if (mp == null) {
            return;
        }

        if (mp.getPlayingItem() == null) {
            setPauseStatusImage();
            return;
        }

        if (mp.isBuffering()) {
            setPlayingItemImage();
        } else if (mp.isPlaying()) {
            setPlayingItemImage();
        } else {
            setPauseStatusImage();
        }
    }

    public void setPauseStatusImage() {

        // The plain icon gets the larger toolbar_items_padding margins and a transparent
        // foreground, which undoes the dark overlay set by setPlayingItemImage.
        int margin = getResources().getDimensionPixelSize(R.dimen.toolbar_items_padding);
        RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) flPlayingImageWrapper.getLayoutParams();
        relativeLayoutParams.setMargins(0, margin, 0, margin);

        imgPlayingItem.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_music_player));
        flPlayingImageWrapper.setForeground(new ColorDrawable(Color.TRANSPARENT));
    }

    private void setPlayingItemImage() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        // Alpha 125 of 255 is about half-dark. The overlay's corner radius of 20 matches the
        // RoundedCorners(20) applied to the artwork below.
        drawable.setColor(Color.argb(125, 0, 0, 0));
        drawable.setCornerRadius(20);

        flPlayingImageWrapper.setForeground(drawable);
        int margin = getResources().getDimensionPixelSize(R.dimen.half_margin);
        RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) flPlayingImageWrapper.getLayoutParams();
        relativeLayoutParams.setMargins(0, margin, 0, margin);

        // DiskCacheStrategy.DATA caches the source data, and dontAnimate swaps the image in
        // without a crossfade.
        Glide.with(this).load(mp.getPlayingItem().getImage())
                .apply(new RequestOptions()
                        .placeholder(R.drawable.lazy_back)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .transform(new RoundedCorners(20))
                        .dontAnimate())
                .into(imgPlayingItem);
    }

    /**
     * The default keeps the current screen in history, so back returns to it.
     */
    public void showFragment(@NonNull Fragment fragment) {
        showFragment(fragment, true);
    }

    public void showFragment(@NonNull Fragment fragment, boolean addToBackStack) {
        // Flushes any transaction that commitAllowingStateLoss has queued, so the fragment pushed
        // is the one actually on screen.
        getSupportFragmentManager().executePendingTransactions();
        // The current fragment is pushed under currentTabID so back returns to it. With
        // addToBackStack false it is replaced without leaving history.
        if (currentFragment != null && addToBackStack)
            pushFragmentToBackStack(currentTabID, currentFragment);
        replaceFragment(fragment);
    }

    /**
     * Shows a fragment taken from history. The tab highlight is moved with the listener removed,
     * because onTabSelected would otherwise push the current fragment and replace it a second
     * time.
     */
    private void backTo(int tab, @NonNull Fragment fragment) {
        getSupportFragmentManager().executePendingTransactions();
        if (tab != currentTabID) {
            currentTabID = tab;
            tabLayout.clearOnTabSelectedListeners();
            tabLayout.getTabAt(currentTabID).select();
            tabLayout.addOnTabSelectedListener(this);
        }
        replaceFragment(fragment);
        // The second flush applies the replacement before the caller continues.
        getSupportFragmentManager().executePendingTransactions();
    }


    /**
     * Handles a reselect of the current tab. On the root fragment it asks lists to scroll to the
     * top, and NotificationListFragment also scrolls itself smoothly. Otherwise the tab's history
     * is cut back to its root entry, and that root is popped and shown.
     */
    private void backToRoot() {
        getSupportFragmentManager().executePendingTransactions();

        if (isRootTabFragment(currentFragment, currentTabID)) {
            EventBus.getDefault().post(new ScrollToPositionEvent(0));
            if (currentFragment instanceof NotificationListFragment)
                ((NotificationListFragment) currentFragment).smoothScrollTo(0);
            return;
        }

        resetBackStackToRoot(currentTabID);
        Fragment root = popFragmentFromBackStack(currentTabID);
        backTo(currentTabID, root);
    }

    /**
     * Compares classes with a freshly built root. Because tabs 0, 2 and 4 and many pushed screens
     * are all HomeFragment, a HomeFragment also has to report isRootFragment to count as the root.
     */
    private boolean isRootTabFragment(@NonNull Fragment fragment, int tab) {
        if (rootTabFragment(tab) == null) return false;

        boolean isEquals = fragment.getClass() == rootTabFragment(tab).getClass();
        if (fragment instanceof HomeFragment) {
            return ((HomeFragment) fragment).isRootFragment() && isEquals;
        }
        return isEquals;
    }

    private boolean backPressed = false;

    private void replaceFragment(Fragment fragment) {

        getSupportFragmentManager().executePendingTransactions();

        // Any navigation closes the add-post panel first.
        if (rlAddPost.getVisibility() == View.VISIBLE) {
            setAddPostVisibility(View.GONE);
        }

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // The keyboard stays up when the target is SearchFragment. Otherwise it is hidden and
        // focus is cleared from the outgoing view.
        if (currentFragment != null && !(fragment instanceof SearchFragment)) {
            View view = currentFragment.getView();
            if (inputMethodManager != null && view != null) {
                inputMethodManager.hideSoftInputFromWindow(view.getRootView().getWindowToken(), 0);
                view.clearFocus();
            }
        }

        // A null target turns into a back press, which pops the next history entry instead.
        if (fragment == null) {
            onBackPressed();
            return;
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fl_main, fragment);
        // commitAllowingStateLoss does not throw when it runs after onSaveInstanceState, for
        // example from a late callback.
        transaction.commitAllowingStateLoss();

        currentFragment = fragment;

        if (mp != null)
            mp.pauseIfNeed();
    }

    /**
     * Consumed by the first onTabReselected, which is turned into a full selection.
     */
    private boolean isFirstSelection = true;

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The add tab only toggles the panel. currentTabID stays put, and setAddPostVisibility
        // moves the highlight back.
        if (tab.getPosition() == 2) {
            if (rlAddPost.getVisibility() == View.VISIBLE) {
                setAddPostVisibility(View.GONE);
            } else {
                setAddPostVisibility(View.VISIBLE);
            }
            return;
        }

        getSupportFragmentManager().executePendingTransactions();
        // The outgoing fragment is saved under the old tab before switching, and the new tab's top
        // entry is restored, or its root is built when its history is empty. For example, a
        // profile opened from Home is still there after visiting Explore and returning to Home.
        if (currentFragment != null)
            pushFragmentToBackStack(currentTabID, currentFragment);
        currentTabID = tab.getPosition();
        Fragment targetFragment = popFragmentFromBackStack(currentTabID);
        if (targetFragment == null)
            targetFragment = rootTabFragment(currentTabID);

        replaceFragment(targetFragment);
    }


    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
        // TabLayout selects the first tab it is given, so musicConnection's select() on tab 0
        // arrives here as a reselect. The flag turns that first call into onTabSelected so the
        // root gets loaded; later reselects go back to the root.
        if (isFirstSelection) {
            isFirstSelection = false;
            onTabSelected(tab);
            return;
        }

        backToRoot();
    }

    public void setTabLayoutVisible(boolean visible) {
        tabLayout.setVisibility(visible ? View.VISIBLE : View.GONE);

        // Re-sends XMPP count events so the badges refresh once the bar is shown or hidden.
        XMPP.getInstance().dispatchCountEvents();
    }

    public void setToolbarVisible(boolean visible) {
        toolbar.setVisibility(visible ? View.VISIBLE : View.GONE);

        if (mp != null)
            mp.dispatchNecessaryEvents();
    }

    public void setImgOptionsVisibleForUser(final ProfileData user) {

        // With no user, the three toolbar icons are hidden and the player icon is pinned to the
        // right edge.
        if (user == null) {
            imgOptions.setVisibility(View.GONE);
            imgShowContactsList.setVisibility(View.GONE);
            imgShowBankOperations.setVisibility(View.GONE);
            RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) flPlayingImageWrapper.getLayoutParams();
            relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            flPlayingImageWrapper.setLayoutParams(relativeLayoutParams);
            return;
        }

        boolean ownProfile = false;
        try {
            // Catches both a missing or non-numeric stored id (NumberFormatException) and a null
            // user id. Either case counts as someone else's profile.
            ownProfile = user.getId().equals(Integer.parseInt(MyApplication.getFromPreferences("user_id")));
        } catch (Exception e) {
            ownProfile = false;
        }

        if (ownProfile) {
            imgOptions.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_settings_cog));
            imgShowContactsList.setVisibility(View.GONE);
            imgShowBankOperations.setVisibility(View.GONE);
            int padding = getResources().getDimensionPixelSize(R.dimen.toolbar_items_padding);
            imgOptions.setPadding(0, padding, 0, padding);
        } else {
            imgOptions.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_three_dot_accent));

            imgShowContactsList.setVisibility(View.GONE);
            imgShowBankOperations.setVisibility(View.GONE);
            int padding = getResources().getDimensionPixelSize(R.dimen.large_margin);
            imgOptions.setPadding(0, padding, 0, padding);
        }

        RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) flPlayingImageWrapper.getLayoutParams();
        // The player icon sits left of the options icon. addRule with 0 as the anchor removes the
        // ALIGN_PARENT_RIGHT rule set in the null-user case.
        relativeLayoutParams.addRule(RelativeLayout.LEFT_OF, imgOptions.getId());
        relativeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        flPlayingImageWrapper.setLayoutParams(relativeLayoutParams);

        imgOptions.setVisibility(View.VISIBLE);
        imgOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ownership is checked again at click time rather than captured, so the stored
                // user id in effect at the tap decides the action.
                boolean ownProfile = false;
                try {
                    ownProfile = user.getId().equals(Integer.parseInt(MyApplication.getFromPreferences("user_id")));
                } catch (Exception e) {
                    ownProfile = false;
                }

                if (ownProfile) {
                    MainActivity.this.showFragment(SettingFragment.newInstance());
                } else {
                    showProfileOptionsDialog(user);
                }
            }
        });
    }

    public void setImgInfoVisible(boolean visible) {
        imgInfo.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setImgAppLogoVisibility(int visibility) {
        imgAppLogo.setVisibility(visibility);
    }

    public void setImgPlayingItemVisibility(int visibility) {
        imgPlayingItem.setVisibility(visibility);
    }

    private void showProfileOptionsDialog(final ProfileData user) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);

        // The option list follows the current block flag, so the dialog shows either block or
        // unblock, never both. Cancel is the last row.
        final ArrayList<String> options = new ArrayList<>();
        options.add(getString(R.string.share));
        options.add(getString(R.string.copy_share_link));
        if (user.getIsBlockedByCurrentUser())
            options.add(getString(R.string.unblock));
        else {
            options.add(getString(R.string.block));
        }
        options.add(getString(R.string.report));
        options.add(getString(R.string.cancel));


        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this, R.layout.simple_list_item) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                TextView textView = view.findViewById(android.R.id.text1);
                // Rows are styled by their text and position. The report row is red, and the first
                // and last rows get their own backgrounds; the middle rows keep the default.
                if (textView.getText().equals(getString(R.string.report))) {
                    textView.setTextColor(Color.RED);
                } else {
                    textView.setTextColor(Color.WHITE);
                }

                if (position == 0) {
                    textView.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.list_activated_background_first_item, null));
                } else if (position == options.size() - 1) {
                    textView.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.list_activated_background_last_item, null));
                }

                return view;
            }
        };

        arrayAdapter.addAll(options);

        builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The action is chosen by comparing the tapped label with the string resources, so
                // the labels must differ. Cancel matches no branch and just dismisses.
                String operation = arrayAdapter.getItem(which);

                if (operation.equals(getString(R.string.share))) {
                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Bravenex");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, "https://app.example/" + user.getUsername());
                    startActivity(Intent.createChooser(sharingIntent, "Share"));
                } else if (operation.equals(getString(R.string.copy_share_link))) {
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Bravenex", "https://app.example/" + user.getUsername());
                    clipboard.setPrimaryClip(clip);
                    Utils.showMessage(MainActivity.this, getString(R.string.operation_was_successful), Toast.LENGTH_LONG);
                } else if (operation.equals(getString(R.string.block)) || operation.equals(getString(R.string.unblock))) {
                    HashMap<String, String> queryParams = new HashMap<>();
                    queryParams.put("user_id", user.getId().toString());

                    // The flag is flipped before the request so the next dialog shows the opposite
                    // option. If the response status is "error", the server's message is shown and
                    // the flag is flipped back.
                    user.setIsBlockedByCurrentUser(!user.getIsBlockedByCurrentUser());

                    APIService.getInstance().simplePutRequest("api/do-block", queryParams, new HashMap<String, String>(), new APIService.BasicResponseListener() {
                        @Override
                        public void onResponse(BasicResponse response) {
                            if (response.getStatus().equalsIgnoreCase("error")) {
                                Utils.showMessage(MainActivity.this, response.getMessage(), Toast.LENGTH_SHORT);
                                user.setIsBlockedByCurrentUser(!user.getIsBlockedByCurrentUser());
                            }
                        }
                    });
                } else if (operation.equals(getString(R.string.report))) {
                    showFragment(ReportFragment.newInstance(user.getId(), true));
                }

                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();

        // Gray one-pixel dividers separate the rows. An empty footer view is added with footer
        // dividers disabled.
        dialog.getListView().setDivider(new ColorDrawable(Color.GRAY));
        dialog.getListView().setDividerHeight(1);

        dialog.getListView().setFooterDividersEnabled(false);
        dialog.getListView().addFooterView(new View(this));

        dialog.show();
    }

    /**
     * Starts a download of the post's music file URL, passed as the "url" extra. The panel is
     * reset to its cancel state at 0 % and slid into view. The local intent is separate from the
     * downloadIntent field, which is used for binding and stopping.
     */
    public void startDownload(Post post) {

        downloadingPost = post;
        Intent downloadIntent = new Intent(this, DownloadService.class);
        downloadIntent.putExtra("url", post.getMusicFile());

        startService(downloadIntent);

        txtDownloadCompleted.setVisibility(View.GONE);
        txtCancelDownload.setText(getString(R.string.cancel));
        pbDownload.setVisibility(View.VISIBLE);
        pbDownload.setProgress(0);

        hideObjectWithAnimation(rlDownloadProgress, false, animationDuration);
    }

    private DownloadService downloadService;
    /**
     * Receives "downloading_intent" progress broadcasts from DownloadService. At 100 % the panel
     * switches to its completed state, with the label reading "show", and the post is stored in
     * Realm before the download is stopped.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("downloading_intent")) {
                Download download = intent.getParcelableExtra("download");
                pbDownload.setProgress(download.getProgress());
                // Locale.US keeps the digits Western, so progress 42 is shown as "42 %".
                txtDownloadPercent.setText(String.format(Locale.US, "%d %%", download.getProgress()));
                if (download.getProgress() == 100) {
                    pbDownload.setVisibility(View.GONE);
                    txtDownloadCompleted.setVisibility(View.VISIBLE);
                    txtCancelDownload.setText(getString(R.string.show));
                    hideObjectWithAnimation(rlDownloadProgress, false, animationDuration);
                    hideObjectWithAnimation(txtDownloadPercent, true, animationDuration);
                    pbDownload.setProgress(0);
                    txtDownloadPercent.setText("0 %");

                    if (downloadingPost != null) {
                        // Looking up by postId stops a post that was already downloaded from being
                        // stored twice.
                        Post downloadedPost = realm.where(Post.class).equalTo("postId", downloadingPost.getPostId()).findFirst();
                        if (downloadedPost == null) {
                            realm.beginTransaction();
                            downloadedPost = realm.copyToRealm(downloadingPost);

                            if (downloadingPost.getMusicTitle() != null) {
                                downloadedPost.setMusicTitle(downloadingPost.getMusicTitle());
                            } else {
                                // With no music title, the post's id becomes its title.
                                downloadedPost.setMusicTitle(downloadedPost.getId().toString());
                            }

                            // The stored path is the music folder string joined directly with the
                            // URL's last "/" segment. For example, a URL ending in "a/b/song.mp3"
                            // gives the folder plus "song.mp3".
                            downloadedPost.setMusicFile(FilePathUtils.getMusicFolder() + downloadingPost.getMusicFile().split("/")[downloadingPost.getMusicFile().split("/").length - 1]);

                            realm.commitTransaction();

                            FilePathUtils.saveMusicImageToDisk(MainActivity.this, null, downloadedPost.getId());
                        }
                    }

                    // The service's download is stopped after completion, and the shown
                    // HomeFragment reloads the post's row.
                    downloadService.stopDownload();
                    doAdapterOperationsForDownloadingPost();
                }
            } else {
                downloadService.stopDownload();
                doAdapterOperationsForDownloadingPost();
            }
        }
    };

    /**
     * Slides a view vertically between 0 and twice the toolbar height plus 10 px. For example, a
     * 112 px toolbar gives an offset of 234. Each call starts from its fixed start value, so
     * re-showing a view that is already shown first jumps it down, then slides it up.
     */
    public void hideObjectWithAnimation(final View view, boolean hide, int duration) {
        int height = getResources().getDimensionPixelSize(R.dimen.toolbar_height);
        if (hide) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", new float[]{0, ((height * 2) + 10)});
            animator.setDuration(duration);
            animator.start();
        } else {
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, "translationY", new float[]{((height * 2) + 10), 0});
            animator.setDuration(duration);
            animator.start();
        }
    }

    private void registerReceiver() {
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("downloading_intent");
        broadcastManager.registerReceiver(broadcastReceiver, intentFilter);
    }

    public Post getDownloadingPost() {
        return downloadingPost;
    }

    public void setDownloadingPost(Post downloadingPost) {
        this.downloadingPost = downloadingPost;
    }

    /**
     * A shown HomeFragment reloads the downloaded post's row and downloadingPost is kept. With any
     * other fragment, the post reference is dropped.
     */
    private void doAdapterOperationsForDownloadingPost() {
        if (currentFragment instanceof HomeFragment && downloadingPost != null) {
            ((HomeFragment) currentFragment).reloadPostInAdapter(downloadingPost);
        } else {
            downloadingPost = null;
        }

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.txt_cancel_download) {
            // After completion the cancel label reads "show". It then opens PlayerFragment and
            // slides the panel away 100 ms later. Before completion it cancels the download and
            // hides the panel.
            if (txtCancelDownload.getText().equals(getString(R.string.show))) {
                showFragment(PlayerFragment.newInstance(true));
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.this.hideObjectWithAnimation(rlDownloadProgress, true, animationDuration);
                    }
                }, 100L);

            } else {
                downloadService.stopDownload();
                doAdapterOperationsForDownloadingPost();
                hideObjectWithAnimation(rlDownloadProgress, true, animationDuration);
            }
        } else if (id == R.id.txt_hide_download) {
            // Hiding a download that is still running leaves the small percent label visible.
            // Tapping that label swaps back to the full panel.
            if (txtDownloadCompleted.getVisibility() == View.GONE)
                hideObjectWithAnimation(txtDownloadPercent, false, animationDuration);
            hideObjectWithAnimation(rlDownloadProgress, true, animationDuration);

        } else if (id == R.id.txt_download_percent) {
            hideObjectWithAnimation(txtDownloadPercent, true, animationDuration);
            hideObjectWithAnimation(rlDownloadProgress, false, animationDuration);
        }
    }

    /**
     * Shows one toolbar variant by layout id. The chat id shows the chat bar together with the
     * normal bar, and any other id changes nothing.
     */
    public void showToolbar(int rlId) {
        if (rlId == R.id.rl_normal_toolbar) {
            rlSearchToolbar.setVisibility(View.GONE);
            rlChatToolbar.setVisibility(View.GONE);
            rlNormalToolbar.setVisibility(View.VISIBLE);
        } else if (rlId == R.id.rl_search_toolbar) {
            rlNormalToolbar.setVisibility(View.GONE);
            rlChatToolbar.setVisibility(View.GONE);
            rlSearchToolbar.setVisibility(View.VISIBLE);

        } else if (rlId == R.id.rl_chat_toolbar) {
            rlNormalToolbar.setVisibility(View.VISIBLE);
            rlSearchToolbar.setVisibility(View.GONE);
            rlChatToolbar.setVisibility(View.VISIBLE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHashTagAndMentionClickedEvent(HashTagAndMentionClickedEvent event) {
        // A hashtag opens a HomeFragment search with search_by "tag". A mention opens a profile
        // looked up by username. When both are set, the hashtag wins.
        if (event.getHashTag() != null) {
            HashMap<String, String> queryParams = new HashMap<>();
            queryParams.put("search_by", "tag");
            queryParams.put("search_term", event.getHashTag());
            showFragment(HomeFragment.newInstance(true, false, queryParams, false));
        } else if (event.getMention() != null) {
            showFragment(HomeFragment.newInstance(new ProfileData().initWithBlankData().setUsername(event.getMention())));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onXMPPUnreadMessagesCountChangedEvent(XMPPUnreadMessagesCountChangedEvent event) {
        // Tab 4's badge shows the XMPP unread count.
        CircularTextView txtBadge = tabLayout.getTabAt(4).getCustomView().findViewById(R.id.txt_badge);
        txtBadge.setNotificationText(event.getUnreadMessagesCount());
    }

    /**
     * ThreadMode.BACKGROUND delivers this off the main thread. The method returns without action
     * when the stored API key is empty.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onUserLogoutEvent(UserLogoutEvent event) {
        if (MyApplication.getApiKey().equalsIgnoreCase(""))
            return;

        // Login and Rayan info are replaced with empty objects and the stored chat credentials are
        // cleared before XMPP is disconnected.
        MyApplication.setLoginInfo(new LoginInfo());
        MyApplication.setRayanInfo(new RayanSecurityInfo());

        MyApplication.putToPreferences("chatPassword", null);
        MyApplication.putToPreferences("chatKeyVersion", null);

        XMPP.getInstance().disconnect();

        // Clearing the static state holders means the next session's root fragments are built
        // fresh rather than restored.
        HomeFragment.profileFragmentInstance = null;
        HomeFragment.searchFragmentInstance = null;
        HomeFragment.homeFragmentInstance = null;
        NotificationListFragment.instance = null;
        if (mp != null && mp.isPlaying()) {
            mp.pause();
        }
        // EnterActivity is opened and this activity finishes, which runs onDestroy's cleanup.
        startActivity(new Intent(MainActivity.this, EnterActivity.class));
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPushNotificationEvent(PushNotificationEvent event) {
        // Tab 3's badge counts push notifications received while the activity is started.
        CircularTextView txtBadge = tabLayout.getTabAt(3).getCustomView().findViewById(R.id.txt_badge);

        if (event.isResetCount()) {
            unreadNotificationsCount = 0;
        } else {
            unreadNotificationsCount++;
        }

        txtBadge.setNotificationText(unreadNotificationsCount);
    }

    private void handleNotificationClick(Bundle extras) {
        if (extras == null) {
            return;
        }

        String type = extras.getString("type");
        String data = extras.getString("data");
        int postOrProfileID = -1;
        String link = "";

        // A "data" value containing "http" is kept as a link. Any other non-null value is parsed
        // as a post or profile id, and parseInt throws NumberFormatException if it is not numeric.
        if (data != null && extras.getString("data").contains("http")) {
            link = extras.getString("data");
        } else if (extras.getString("data") != null)
            postOrProfileID = Integer.parseInt(extras.getString("data"));
        String username = extras.getString("username", "");
        // The stored extras are cleared before any routing, so the same extras are never handled
        // twice, even when type is null.
        this.extras = null;

        if (type == null)
            return;

        showFragmentForNotification(type, username, postOrProfileID, link);
    }

    /**
     * Routes a notification by type. Profile and post screens open only for ids above 0; admin
     * notifications open the post or otherwise the link in a viewer; direct messages need a
     * non-empty username. Unknown types open the notification list.
     */
    private void showFragmentForNotification(String type, String username, int postOrProfileID, String link) {
        switch (type) {
            case "notifications":
                showFragment(NotificationListFragment.newInstance());
                break;
            case "showProfile": {
                if (postOrProfileID > 0)
                    showFragment(HomeFragment.newInstance(new ProfileData().initWithBlankData().setId(postOrProfileID)));
                break;
            }
            case "showPost": {
                if (postOrProfileID > 0)
                    showFragment(HomeFragment.newInstance(new Post().initWithBlankData().setId(postOrProfileID)));
                break;
            }
            case "adminNotifications": {
                if (postOrProfileID > 0)
                    showFragment(HomeFragment.newInstance(new Post().initWithBlankData().setId(postOrProfileID)));
                else if (!link.equalsIgnoreCase("")) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
                }
                break;
            }
            case "directMessageNotification": {
                if (!username.equalsIgnoreCase(""))
                    showFragment(ChatFragment.newInstance(username));
                break;
            }
            default:
                showFragment(NotificationListFragment.newInstance());
                break;
        }
    }

    /**
     * Returns true when the permission is already granted. Otherwise it starts the request and
     * returns false, and the answer arrives in onRequestPermissionsResult under code 2441.
     */
    private boolean requestContactsPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS}, 2441);
            return false;
        }

        return true;
    }

    /**
     * Same as requestContactsPermission, but for storage, using code 441.
     */
    private boolean requestPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 441);
            return false;
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A storage grant resumes whichever flow asked: the pending shared file, or the picker
        // type remembered in currentGetMediaType.
        if (requestCode == 441 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (handlingFileShare) {
                handleSharedFile();
            } else {
                getMedia(currentGetMediaType);
            }
        } else if (requestCode == 2441 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            showFragment(ContactsFragment.newInstance());
        } else {
            // Any denial, empty result or unknown code only shows a message.
            Utils.showMessage(this, getString(R.string.give_me_permission), Toast.LENGTH_SHORT);
        }

        // Reset on every result, so a later storage request from getMedia is not mistaken for a
        // shared file.
        handlingFileShare = false;
    }

    private void getMedia(int postType) {
        setAddPostVisibility(View.GONE);
        // The type is stored before the permission check so a later grant can reopen the same
        // picker.
        currentGetMediaType = postType;
        if (!requestPermission())
            return;

        switch (postType) {
            case PostTypes.MUSIC:
                Intent intent = new Intent();
                intent.setType("audio/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Audio comes back under request code 0 and images under the cropper's request
                // code. onActivityResult tells them apart by those codes.
                startActivityForResult(Intent.createChooser(intent, "pick data"), 0);
                break;
            case PostTypes.IMAGE:
                // The cropper is fixed to a constant aspect ratio.
                CropImage.activity().setFixAspectRatio(true).start(this);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed picks are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 0:
                    String path = FilePathUtils.getPath(this, data.getData());
                    // As for a shared file, the content Uri is passed on when no file path can be
                    // resolved.
                    if (path == null) {
                        showFragment(AddNewPostFragment.newInstance(data.getData(), PostTypes.MUSIC));
                    } else {
                        showFragment(AddNewPostFragment.newInstance(path, PostTypes.MUSIC));
                    }
                    break;
                case CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE:
                    CropImage.ActivityResult result = CropImage.getActivityResult(data);
                    // The cropped image's Uri path is used as a file path.
                    showFragment(AddNewPostFragment.newInstance(result.getUri().getPath(), PostTypes.IMAGE));
                    break;
            }
        }
    }

    private ServiceConnection musicConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            MP.LocalBinder binder = (MP.LocalBinder) service;
            // The mp reference is valid from here until onDestroy nulls it.
            MainActivity.this.mp = binder.getService();
            musicBound = true;

            // A recreated activity has its fragment and tab back already: only the highlight moves
            // to that tab, before this activity listens, and the launch intent is not handled
            // again.
            boolean restored = currentFragment != null;
            if (restored) {
                tabLayout.getTabAt(currentTabID).select();
                isFirstSelection = false;
            }
            tabLayout.addOnTabSelectedListener(MainActivity.this);
            if (!restored) {
                tabLayout.getTabAt(0).select();
                handleSharedFile();
            }
            // Connecting here covers the first resume, which ran before mp was bound.
            XMPP.getInstance().connect();
            callNecessaryMethodsForResumeApp();
            // Extras are handled on a fresh start, from the launch intent when no newer extras
            // exist. After a restore, only extras from a later onNewIntent are handled.
            if (!restored || extras != null)
                handleNotificationClick(extras == null ? getIntent().getExtras() : extras);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            musicBound = false;
        }
    };

    /**
     * Duration in milliseconds for the download panel's slides.
     */
    private int animationDuration = 500;


    private BroadcastReceiver mNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Pauses only when mp is bound and playing. After onDestroy nulls mp, the receiver
            // does nothing.
            if (mp != null && mp.isPlaying()) {
                mp.pause();
            }
        }
    };
}
