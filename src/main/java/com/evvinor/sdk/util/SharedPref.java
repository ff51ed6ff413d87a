/*
 * Stores and reads per-app user and SDK state in the app's default SharedPreferences, so every
 * method here shares one preference file, addressed by the key constants below. Each setter opens
 * an editor, writes one key and calls commit, which writes synchronously and blocks the caller
 * until the disk write ends. Each getter returns a fixed default when its key is absent. The four
 * boolean flags read as true by default, and their setters only ever store false, so each flag
 * flips once; nothing in this class sets one back to true.
 */
package com.evvinor.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Cache Access.
 */
public class SharedPref {
    /**
     * The constant values are the literal preference keys, so renaming a value leaves data saved
     * under the old key unreadable through these methods.
     */
    public static final String IS_FIRST_LOGIN = "isfirstlogin";
    public static final String IS_FIRST_DOWN = "isfirstdown";
    public static final String IS_REGISTER = "isregister";
    public static final String ID = "id";
    public static final String ACCESSTOKEN = "accessToken";
    public static final String USERNAME = "username";
    public static final String PASSWORD = "password";
    public static final String NICKNAME = "nickname";
    public static final String PHOTO = "photo";
    /**
     * The value under this key is saved as the string "true" or "false" by Boolean.toString rather
     * than as a boolean, so it must be read with getString; getBoolean on it throws
     * ClassCastException.
     */
    public static final String MALE = "male";
    public static final String INTRO = "intro";
    public static final String CITYNAME = "cityname";
    public static final String BIGCITYNAME = "bigcityname";
    public static final String BEGIN = "begin";
    public static final String CLICKTIME = "clicktime";
    public static final String CLICKCOUNT = "clickcount";
    public static final String ISACTIVATED = "isactivated";
    public static final String APKNAME = "apkname";
    public static final String APPKEY = "appkey";
    public static final String APPSECRET = "appsecret";

    /**
     * Storing false marks the first login as done, so isFistLogin returns false from the next call
     * on.
     */
    public static void setFistLogined(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean(IS_FIRST_LOGIN, false);
        e.commit();
    }

    /**
     * The true default means a fresh install, with no key written yet, reports a first login until
     * setFistLogined runs.
     */
    public static boolean isFistLogin(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(IS_FIRST_LOGIN, true);
    }

    /**
     * Same one-way pattern as the first-login flag: after this call getIsRegister returns false,
     * and before it the absent key reads as true.
     */
    public static void setRegister(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean(IS_REGISTER, false);
        e.commit();
    }

    public static boolean getIsRegister(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(IS_REGISTER, true);
    }

    public static void setFistDown(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean(IS_FIRST_DOWN, false);
        e.commit();
    }

    public static boolean isFistDown(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(IS_FIRST_DOWN, true);
    }

    /**
     * Despite the name, this stores false; getIsActivated returns true until this has run once.
     */
    public static void setIsActivated(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = sp.edit();
        e.putBoolean(ISACTIVATED, false);
        e.commit();
    }

    public static boolean getIsActivated(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean(ISACTIVATED, true);
    }

    /**
     * A null apkname is passed straight to putString, which Android treats as removing the key, so
     * getApkName then returns null again.
     */
    public static void setApkName(Context context, String apkname){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = sp.edit();
        e.putString(APKNAME, apkname);
        e.commit();
    }

    public static String getApkName(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(APKNAME, null);
    }

    /**
     * The key is kept as an int; getAppKey returns 0 when it is absent, so a stored 0 cannot be
     * told apart from no key at all.
     */
    public static void setAppKey(Context context,int appkey){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = sp.edit();
        e.putInt(APPKEY,appkey);
        e.commit();
    }

    public static int getAppKey(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getInt(APPKEY,0);
    }

    /**
     * As with setApkName, null is not filtered here, so passing null clears the stored secret.
     */
    public static void setAppSecret(Context context,String appsecret){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = sp.edit();
        e.putString(APPSECRET,appsecret);
        e.commit();
    }

    public static String getAppSecret(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(APPSECRET,null);
    }

    /**
     * A null argument skips the put but still commits an empty edit, so the previously stored
     * value stays; unlike setApkName, null here never clears the key.
     */
    public static void setbigCityName(Context context,String bigcityname) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = sp.edit();
        if (bigcityname != null)
            e.putString(BIGCITYNAME, bigcityname);
        e.commit();
    }

    public static void setuserName(Context context,String username) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = sp.edit();
        if (username != null)
            e.putString(USERNAME, username);
        e.commit();
    }

    public static String getuserName(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(USERNAME, null);
    }

    public static void setIntro(Context context,String intro) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = sp.edit();
        if (intro != null)
            e.putString(INTRO, intro);
        e.commit();
    }

    /**
     * The boxed Boolean lets callers pass null, which leaves the stored value unchanged under the
     * null check.
     */
    public static void setMale(Context context,Boolean Male) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = sp.edit();
        if (Male != null)
            e.putString(MALE, Male.toString());
        e.commit();
    }

    public static void setNickname(Context context, String nickname) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = sp.edit();
        if (nickname != null)
            e.putString(NICKNAME, nickname);
        e.commit();
    }


    public static String getNickname(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(NICKNAME, null);
    }

    /**
     * Click time and count are kept as strings, so callers must parse them; for example, a count
     * of 3 is stored and returned as "3".
     */
    public static void setClickTime(Context context,String clicktime) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = sp.edit();
        if (clicktime != null)
            e.putString(CLICKTIME, clicktime);
        e.commit();
    }

    public static String getClickTime(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(CLICKTIME, null);
    }

    public static void setClickCount(Context context, String clickcount) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = sp.edit();
        if (clickcount != null)
            e.putString(CLICKCOUNT, clickcount);
        e.commit();
    }

    public static String getClickCount(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(CLICKCOUNT, null);
    }


    public static void setBegin(Context context,String begin) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e = sp.edit();
        if (begin != null)
            e.putString(BEGIN, begin);
        e.commit();
    }

    public static String getBegin(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(BEGIN, null);
    }

    /**
     * Null is skipped as in the other string setters, so an existing id survives a call with null.
     */
    public static void setId(Context context,String id)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor e =sp.edit();
        if( id!=null)
            e.putString(ID, id);
        e.commit();
    }

    /**
     * The default is the string "0", not null, so an absent id reads as "0" and a null check on
     * the result never triggers.
     */
    public static String getId(Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getString(ID,"0");
    }

    /**
     * The login check rests only on a stored username; the id and access token are not consulted.
     */
    public static boolean checkLogin(Context context)
    {
        return getuserName(context) != null;
    }

    /**
     * All four removals share one editor and one commit, so they are written together; removing a
     * key that is absent has no effect. USERNAME is not among them, so checkLogin returns the same
     * result after this call as before it.
     */
    public static void clearUserBean(Context context)
    {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().remove(ID)
                .remove(ACCESSTOKEN)
                .remove(NICKNAME)
                .remove(PHOTO)
                .commit();
    }
}
