/*
 * Subclasses org.json.JSONArray and overrides its accessors, removal and serialization, each by
 * calling the superclass. The getters that return nested containers cast the result to this
 * package's types, and the put methods cast the returned array back to this class. It adds no
 * fields, so all data lives in the superclass.
 */
package j;

import org.json.JSONException;

/**
 * Getters and put methods return j types instead of org.json ones, so chained calls keep the
 * subclass.
 */
public class JSONArray extends org.json.JSONArray {

	public JSONArray() {
		super();
	}

	/**
	 * Parsing is done entirely by the superclass constructor.
	 */
	public JSONArray(String jsonStr) {
		super(jsonStr);
	}

	/**
	 * This and the other non-casting overrides only delegate to org.json.JSONArray and add no
	 * behavior.
	 */
	@Override
	public Object get(int index) throws JSONException {
		return super.get(index);
	}

	@Override
	public boolean getBoolean(int index) throws JSONException {
		return super.getBoolean(index);
	}

	@Override
	public double getDouble(int index) throws JSONException {
		return super.getDouble(index);
	}

	@Override
	public int getInt(int index) throws JSONException {
		return super.getInt(index);
	}

	/**
	 * The cast succeeds only if the stored element is a j.JSONArray; a plain org.json.JSONArray
	 * throws ClassCastException.
	 */
	@Override
	public JSONArray getJSONArray(int index) throws JSONException {
		return (JSONArray) super.getJSONArray(index);
	}

	/**
	 * The superclass throws JSONException for a missing or non-object element before the cast. The
	 * cast then needs the element to be this package's JSONObject.
	 */
	@Override
	public JSONObject getJSONObject(int index) throws JSONException {
		return (JSONObject) super.getJSONObject(index);
	}

	@Override
	public long getLong(int index) throws JSONException {
		return super.getLong(index);
	}

	@Override
	public String getString(int index) throws JSONException {	
		return super.getString(index);
	}

	@Override
	public int length() {
		return super.length();
	}

	@Override
	public Object opt(int index) {
		return super.opt(index);
	}

	@Override
	public boolean optBoolean(int index) {
		return super.optBoolean(index);
	}

	@Override
	public boolean optBoolean(int index, boolean defaultValue) {
		return super.optBoolean(index, defaultValue);
	}

	@Override
	public double optDouble(int index) {
		return super.optDouble(index);
	}

	@Override
	public double optDouble(int index, double defaultValue) {
		return super.optDouble(index, defaultValue);
	}

	/**
	 * Without a default, a missing or non-numeric element gives 0.
	 */
	@Override
	public int optInt(int index) {
		return super.optInt(index);
	}

	@Override
	public int optInt(int index, int defaultValue) {
		return super.optInt(index, defaultValue);
	}

	@Override
	public JSONArray optJSONArray(int index) {
		// A missing element gives null, which casts without error, but a plain org.json.JSONArray
		// still throws.
		return (JSONArray) super.optJSONArray(index);
	}

	/**
	 * Missing or non-object elements give null, which casts without error.
	 */
	@Override
	public JSONObject optJSONObject(int index) {
		return (JSONObject) super.optJSONObject(index);
	}

	@Override
	public long optLong(int index) {
		return super.optLong(index);
	}

	@Override
	public long optLong(int index, long defaultValue) {
		return super.optLong(index, defaultValue);
	}

	@Override
	public String optString(int index) {
		return super.optString(index);
	}

	@Override
	public String optString(int index, String defaultValue) {
		return super.optString(index, defaultValue);
	}

	/**
	 * org.json's put returns the array itself, so this cast always holds and chains stay typed:
	 * new JSONArray().put(1).put(true) returns this class.
	 */
	@Override
	public JSONArray put(boolean value) {
		return (JSONArray) super.put(value);
	}

	/**
	 * The superclass rejects NaN and infinite values with JSONException.
	 */
	@Override
	public JSONArray put(double value) throws JSONException {
		return (JSONArray) super.put(value);
	}

	@Override
	public JSONArray put(int value) {
		return (JSONArray) super.put(value);
	}

	@Override
	public JSONArray put(long value) {
		return (JSONArray) super.put(value);
	}

	@Override
	public JSONArray put(Object value) {
		return (JSONArray) super.put(value);
	}

	/**
	 * Index puts past the end pad with nulls: put(3, true) on an empty array gives length 4, with
	 * indices 0 to 2 null.
	 */
	@Override
	public JSONArray put(int index, boolean value) throws JSONException {
		return (JSONArray) super.put(index, value);
	}

	@Override
	public JSONArray put(int index, double value) throws JSONException {
		return (JSONArray) super.put(index, value);
	}

	@Override
	public JSONArray put(int index, int value) throws JSONException {
		return (JSONArray) super.put(index, value);
	}

	@Override
	public JSONArray put(int index, long value) throws JSONException {
		return (JSONArray) super.put(index, value);
	}

	@Override
	public JSONArray put(int index, Object value) throws JSONException {
		return (JSONArray) super.put(index, value);
	}

	/**
	 * Returns the removed element, or null when the index is out of range.
	 */
	@Override
	public Object remove(int index) {
		return super.remove(index);
	}

	@Override
	public String toString() {
		return super.toString();
	}

}
