package com.meltevia.taptip.domain;

/**
 * The reply envelope as fastjson reads it; data keeps its JSON form (JSONArray, JSONObject, ...).
 */
public class ResponseEntity {

    public Object data;
    public String msg;
    public String status;
}
