/*
 * String values for the follow state between users, with following and not following stored as
 * "true" and "false", plus three text messages for follow results.
 */
package com.bravenex.bravenex.types;

public class FollowTypes {


    public static final String FOLLOWING="true";
    public static final String FOLLOW="false";
    public static final String REQUESTED="requested";
    public static final String SELF="self";
    public static final String NONE="";
    public static final String ERROR="error";



    public static final String USER_FOLLOW_REQUESTED="Follow Requested";
    public static final String USER_IS_FOLLOWED="User followed";
    public static final String USER_IS_UN_FOLLOWED="User unfollowed";
}
