package com.bravenex.bravenex.api;

import android.os.Environment;

/**
 * Every member is a public static final String. Those set from literals are compile-time constants
 * that Java copies into each caller, so changing one means rebuilding the code that reads it.
 */
public class ServicePath {
    public static final String Base_URL = "https://app.example/";
    /**
     * Ends right after "share_url=", so the shared value is concatenated as it is; a value holding
     * "&", "#" or spaces would need URL-encoding before it is appended.
     */
    public static final String Base_Share_Url="https://app.example/find?share_url=";

    /**
     * These two are bare names with no scheme or path, unlike the URLs around them, so neither
     * works as a request URL on its own.
     */
    public static final String Base_Domain = "app";
    public static final String Base_Chat_Url = "app.example";
    /**
     * Query-style, like Base_Share_Url: appending a username after "username=" completes the
     * address.
     */
    public static final String Get_Avatar = "https://app.example/web/get-avatar?username=";

    public static final String User_Avatar = "https://app.example//avatars/";
    /**
     * Ends in "/", so an invitation segment appended directly becomes the last path element.
     */
    public static final String INVITATION ="https://app.example/invitation/";

    // user
    public static final String Registration = "api/register";
    public static final String Login_Check = "api/login_check";
    public static final String Send_Number = "api/send-security-sms";
    public static final String Code_Verification = "api/confirm-registration-sms-code";
    public static final String User_Deactivated = "api/is-user-deactivate";
    public static final String User_Detail = "api/get-user-detail";
    public static final String Get_Profile = "api/get-user-profile-info";
    public static final String Update_Password = "api/update-password";
    public static final String Change_Profile_Detail = "api/update-profile";
    public static final String Get_Notifications="api/get-notifications";
    /**
     * The two braced segments are templates that must both be replaced before the path is usable,
     * e.g. 42 and 1 give api/do-accept-or-reject/42/1.
     */
    public static final String Set_Notification_User_Accept="api/do-accept-or-reject/{notificationId}/{status}";
    public static final String Set_User_Block_Unblock="api/do-block";
    public static final String Reset_Password_Verification="api/confirm-account-reset-sms-code";
    public static final String Change_Notification_Push="api/set-notifications-for-push";

    //posts
    public static final String Get_Posts = "api/load-more-posts-with-comments";
    public static final String Get_Loved_Items="api/get-lovable-items";
    public static final String Update_Loved_Items="api/update-loved-items";
    public static final String Send_Contact_Us="api/contact-us";
    public static final String Set_New_password="api/reset";

    //chat
    public static final String Can_Chat="api/can-chat";
    public static final String Chat_Key="api/get-chat-key";

    //user
    public static final String Send_User_Report="api/do-report";
    /**
     * Get_Followings and Get_Followers below differ by one word but point to different paths.
     */
    public static final String Get_Followings="api/get-followings";
    public static final String Change_Security_Account="api/update-security";
    public static final String Upload_post="api/add-post";
    public static final String Send_Account_Verification="api/request-account-verification";
    public static final String SET_PUSH_NOTIFICATION_PLAYER_ID="api/set-push-notification-player-id";

    //followers
    public static final String Get_Followers="api/get-followers";
    public static final String Get_Id="api/get-user-id";
    public static final String Get_Suggestion="api/get-congenial-users";
    public static final String Follow_Unfollow_Request="api/do-follow";
    /**
     * Absolute, unlike the relative paths around it, so it does not depend on Base_URL being
     * prepended.
     */
    public static final String REFRESH_TOKEN="https://app.example/api/token/refresh";
    /**
     * Same base as Set_Notification_User_Accept, but with a trailing "/" and no placeholders, so
     * segments are appended to it rather than substituted in.
     */
    public static final String CHANGE_FOLLOW_REQUEST_STATUS="api/do-accept-or-reject/";

    //comments
    public static final String Get_Comments_List="api/get-more-comment";
    public static final String Send_Comments="api/add-comment";
    public static final String Delete_Comment="api/delete-comment";

    //posts
    public static final String Like="api/post/like";
    public static final String Listen="api/post/listen";
    public static final String Video_Viewed="api/post/video-viewed";
    public static final String Get_SinglePost = "api/get-one-post";
    public static final String Edit_post = "api/edit-post";
    public static final String Delete_post = "api/delete-post";
    public static final String Copy_posts = "api/copy-post";

    //report
    public static final String Report="api/do-report";
    public static final String Get_Like_List="api/get-likes";
    public static final String Get_Viewer_List="api/get-video-viewers";
    public static final String Get_Listener_List="api/get-listeners";
    public static final String Get_Sharing_List="api/invites";

    public static final String Get_Search_Posts = "api/do-search";
    public static final String Get_All_Slider = "api/get-search-page-advertisements";
    public static final String Get_All_User_Posts = "api/load-more-posts-with-comments";

    /**
     * Despite the REST_ prefix in its name, the value follows the same "api/rayan-wallet-" pattern
     * as the group below.
     */
    public static final String REST_RAYAN_WALLET_GET_PHONE_BILL = "api/rayan-wallet-get-phone-bill";

    //get get_advertisement
    public static final String Get_Advertisement = "api/get-before-music-play-ad";

    //offline
    public static final String Get_Offline_Download_Path = Environment.getExternalStorageDirectory().getAbsolutePath()
            +"/android/data/com.bravenex.bravenex22/files/Music/";

    //wallet
    public static final String WALLET_AVAILABLE_BALANCE="api/wallet-get-balance";
    public static final String WALLET_GET_TRANSACTIONS="api/wallet-get-transactions";

    public static final String WALLET_DO_PAY="api/wallet-do-pay";
    public static final String WALLET_GET_PAYMENT_QR="web/payment-qr?id=";
    /**
     * Absolute with a trailing "/", so an advertisement segment is appended directly.
     */
    public static final String VISIT_ADVERTISEMENT="https://app.example/web/visit-advertisement-url/";

    //create app Issue
    public static final String Create_App_Issue="api/create-app-issue";
    public static  final  String Call_Request = "api/call-for-say-security-code";

    //Rayan wallet
    public static  final  String RAYAN_WALLET_GET_POINTS = "api/rayan-wallet-get-points";
    public static  final  String RAYAN_WALLET_CARD_BALANCE = "api/rayan-wallet-card-balance";
    public static  final  String RAYAN_WALLET_TRANSFER = "api/rayan-wallet-transfer";
    /**
     * This and RAYAN_WALLET_GET_CARD_HOLDER_NAME_FOR_TRANSFER are distinct server paths despite
     * their similar names.
     */
    public static  final  String RAYAN_WALLET_GET_CARD_HOLDER_NAME = "api/rayan-wallet-get-card-holder-name";
    public static  final  String RAYAN_WALLET_GET_CUSTOMER_MOBILES_OR_CARDS = "api/rayan-wallet-get-customer-mobiles-or-cards";
    public static  final  String RAYAN_WALLET_CARD_TRANSFER = "api/rayan-wallet-card-transfer";
    public static  final  String RAYAN_WALLET_GET_CARD_HOLDER_NAME_FOR_TRANSFER = "api/rayan-wallet-get-card-holder-name-for-transfer";
    public static  final  String RAYAN_WALLET_GET_CUSTOMER_INFORMATION = "api/rayan-wallet-get-customer-information";
    public static  final  String RAYAN_WALLET_DEPOSIT = "api/rayan-wallet-deposit";
    public static  final  String RAYAN_WALLET_WITHDRAW = "api/rayan-wallet-withdraw";
    public static  final  String RAYAN_WALLET_GET_BILL_INFO = "api/rayan-wallet-get-bill-info";
    public static  final  String RAYAN_WALLET_PAY_BILL = "api/rayan-wallet-pay-bill";
    public static  final  String RAYAN_WALLET_CHECK_ACTIVATION = "api/rayan-wallet-check-activation";
    public static  final  String RAYAN_WALLET_GET_USER_ACTIVATION_INFO = "api/rayan-wallet-get-user-activation-info";
    public static  final  String RAYAN_WALLET_CREATE_ACTIVATION = "api/rayan-wallet-create-activation";
    public static  final  String RAYAN_WALLET_CALL_BASE_SERVICE = "api/rayan-wallet-call-base-service";
    /**
     * Not a path: a bare name with no "api/" prefix, so it cannot be joined to Base_URL like its
     * neighbours.
     */
    public static  final  String RAYAN_WALLET_BASE_CHARGE_INTERNET = "ChargeInternet";
    public static  final  String RAYAN_WALLET_BUY_PACKAGE = "api/rayan-wallet-buy-package";


    public static final String SEND_EMAIL_VERIFICATION_CODE="api/send-email-verification-code";
    public static final String CONFIRM_EMAIL_VERIFICATION_CODE="api/confirm-email-verification-code";
    public static final String CHECK_CONTACTS_FOLLOW_STATUS="api/check-contacts-follow-status";

    /**
     * A topic name, not a URL or path.
     */
    public static final String PUSH_NOTIFICATION_TOPIC="bravenex";
    public static final String SEARCH_IN_USERS="api/search-in-users";

    public static final String GET_BLOCKED_USERS="api/get-blocked-users";


    public static final String GET_PRODUCTS_FOR_TAG="api/get-products-for-tag";
    public static final String ADD_NEW_PRODUCT_FOR_TAG="api/add-product-for-tag";
    public static final String EDIT_PRODUCT_FOR_TAG="api/edit-product-for-tag";
    public static final String UPLOAD_FILE_FROM_URL="api/upload-file-from-url";

    public static final String REQUEST_BUSINESS_PAGE_REAL_ACCOUNT="api/request-business-page-real-account";
    public static final String REQUEST_BUSINESS_PAGE_LEGAL_ACCOUNT="api/request-business-page-legal-account";
    public static final String GET_BUSINESS_PAGE_REAL_ACCOUNT_INFO="api/get-business-page-real-account-info";
    public static final String GET_BUSINESS_PAGE_LEGAL_ACCOUNT_INFO="api/get-business-page-legal-account-info";

}
