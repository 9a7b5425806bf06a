/*
 * Volley reads a request's headers through getHeaders when it sends it, and this class answers
 * with the very map that setHeader fills, so a name set twice keeps only its last value.
 */
package build.radar.sdk;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A JSON request whose headers are set one by one before it is queued.
 */
class _CustomJsonObjectRequest extends JsonObjectRequest {

  private final Map<String, String> mHeaders = new HashMap<>();

  _CustomJsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
    super(method, url, jsonRequest, listener, errorListener);
  }

  void setHeader(String name, String value) {
    mHeaders.put(name, value);
  }

  @Override
  public Map<String, String> getHeaders() {
    return mHeaders;
  }

}
