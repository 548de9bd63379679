/*
 * Shared string constants: preference file names such as the catalogue and cart files, keys for
 * status and message values, and a few fixed texts. As interface fields, each is implicitly
 * public, static and final, so any class can read them directly.
 */
package com.garvizo.vendorzapp.common;

public interface Properties {
    String MESSAGE_KEY = "message";
    String TITLE_KEY = "title";
    String USER_DATA = "user_data";
    String INITIALIZE_DATA = "initialize_data";
    String VERIFIED_NO = "verified_no";
    String ACCESS_CODE_VERIFIED = "access_code_verified";
    String CAT_ITEMS = "cat_items";
    String CART_ITEMS = "cart_items";
    String STATUS_MESSAGE = "status_message";
    String STATUS_CODE = "status_code";
    String SUB_VENDORS_LIST = "sub_vendor_list";
    String GET_CATEGORIES_WITH_ITEMS = "getCategoriesWithItems";
    String SHARE_APP_SUBJECT = "Spread the word";
    String APP_INITIALIZE_DATA = "app_initialize_data";
    String APP_INITIALIZE = "app_initialize";
    String SELECTED_SUPER_CAT = "selected_super_cat";
    String GOOGLE_PROJECT_ID = "YOUR_GOOGLE_PROJECT_ID";
}
