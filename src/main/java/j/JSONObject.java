package j;

/**
 * The object type j.JSONArray hands out; it adds nothing to org.json.JSONObject.
 */
public class JSONObject extends org.json.JSONObject {
}
