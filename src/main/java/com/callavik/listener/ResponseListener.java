/*
 * Callbacks for server requests: success with or without a request code, and failure with a Volley
 * error.
 */
package com.callavik.listener;

import com.android.volley.VolleyError;

import org.json.JSONObject;

public interface ResponseListener {

	public void  onResponse(JSONObject jsonObject);
	
	public void onFailure(int req_code, VolleyError volleyError);

	void onResponse(int requestCode, JSONObject jsonObject);
}
