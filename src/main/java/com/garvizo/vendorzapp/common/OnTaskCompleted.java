/*
 * Callback through which the loader hands the server response to its context.
 */
package com.garvizo.vendorzapp.common;

import org.json.JSONObject;

public interface OnTaskCompleted {
    JSONObject response = null;

    void afterReceivingData(JSONObject jsonObject);
}
