package j;

/**
 * The object type j.JSONArray hands out; it adds nothing to org.pson.JSONObject.
 */
public class JSONObject extends org.pson.JSONObject {
}
