/*
 * Runs the app's server calls as a background task. doInBackground picks a handler from the action
 * code in params[0]. Each handler posts to the server base URL and turns the reply into a
 * GGAsyncTaskResult. A reply is a JSON object whose "status" of 1 means success; any other status
 * is answered from its "error" object. The sync action also replaces the local SQLite tables with
 * the server's snapshot. Bitmaps given to the second constructor are shared by the handlers:
 * postdata sends them as a multipart upload, and edit_profile always passes them to the multipart
 * call.
 */
package pt.cytafen.waterpoints.server;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.core.util.Pair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pt.cytafen.core.ggutils.GGLogger;
import pt.cytafen.core.ggutils.server.GGAsyncTaskListener_v2;
import pt.cytafen.core.ggutils.server.GGAsyncTaskResult;
import pt.cytafen.core.ggutils.server.GGAsyncTask_v2;
import pt.cytafen.core.ggutils.server.GGHTTPClient;
import pt.cytafen.waterpoints.sqlite.GeoLocalDB;
import pt.cytafen.waterpoints.utils.FWAppUtils;
import pt.cytafen.waterpoints.utils.FWSession;

public class GeolocalAsyncTask extends GGAsyncTask_v2 {
	
	/**
	 * The system property is read once, when the class loads, and the default applies when it is
	 * unset; every request URL and getPicURL start with this value.
	 */
	private static final String _serverURL = System.getProperty("waterpoints.serverURL", "https://findwater.example");
	/**
	 * Stays null unless the second constructor is used, and postdata chooses its upload path on
	 * that null check.
	 */
	private ArrayList<Bitmap> _file2upload;
	
	/**
	 * Values for postdata's returntype that decide how "result" is read; any other string reads it
	 * as a plain string.
	 */
	public static final String RETURN_JSONOBJECT = "JSOBJECT";
	public static final String RETURN_JSONARRAY = "JSARRAY";
	
	/**
	 * Codes expected in params[0]; a code not listed here falls through to the superclass.
	 */
	public static final String ACTION_SYNC = "1";
	public static final String ACTION_POSTJSON = "2";
	public static final String ACTION_CREATEACCOUNT = "4";
	public static final String ACTION_CONFIRMACCOUNT = "5";
	public static final String ACTION_EDITPROFILE = "8";
	public static final String ACTION_COMMENTS = "9";
	
	public GeolocalAsyncTask(GGAsyncTaskListener_v2 listener, Context context) {
		super(listener, context, false);
	}
	
	public GeolocalAsyncTask(GGAsyncTaskListener_v2 listener, Context context, ArrayList<Bitmap> file2upload) {
		super(listener, context, false);
		_file2upload = file2upload;
	}


	@Override
	protected GGAsyncTaskResult doInBackground(String... params) {
		if (params[0].equals(ACTION_SYNC)) {
			return sync_data();
		}
		else if (params[0].equals(ACTION_POSTJSON)) {
			String rvalue = RETURN_JSONOBJECT;
			// The ACTION_POSTJSON layout is [action, service path, body, optional return type], so
			// {"2", "/api/x/", "{}"} reads the result as a JSON object.
			if (params.length > 3) {
				rvalue = params[3];
			}
			return postdata(params[1], params[2], rvalue);
		}
		else if (params[0].equals(ACTION_CREATEACCOUNT)) {
			// Needs first name, last name, email and password in params[1] to params[4]; with
			// fewer values the array access throws.
			return regist(params[1], params[2], params[3], params[4]);
		}
		else if (params[0].equals(ACTION_CONFIRMACCOUNT)) {
			return registcofirmation(params[1], params[2]);
		}
		else if (params[0].equals(ACTION_EDITPROFILE)) {
			return edit_profile(params[1]);
		}
		else if (params[0].equals(ACTION_COMMENTS)) {
			// An empty body is posted to a path built from params[1], so "7" gives
			// "/api/apois/7/comments/", and the result is read as an array.
			return postdata("/api/apois/" + params[1] + "/comments/", "", RETURN_JSONARRAY);
		}
		else return super.doInBackground(params);
	}
	
	/**
	 * Always sends JSON content and accept headers; the Authorization header is added only when a
	 * token is stored.
	 */
	private ArrayList<Pair<String, String>> postHeaders() {
		ArrayList<Pair<String, String>> headers = new ArrayList<Pair<String, String>>() {{
			add(new Pair<String, String>("Content-Type", "application/json"));
			add(new Pair<String, String>("Accept", "application/json"));
		}}; 
		if (FWSession.getToken(getContext()) != null)
			headers.add(new Pair<String, String>("Authorization", "Token "+FWSession.getToken(getContext())));
		return headers;
	}
	
	/**
	 * Reads a code and an "extra" string from the error object; if either field is missing or
	 * mistyped, the result has code 0.
	 */
	private GGAsyncTaskResult buildErrorObj(JSONObject jo) {
		try {
			JSONObject error = jo.getJSONObject("error");
			return GGAsyncTaskResult.newErrorResponse(error.getInt("code"), error.getString("extra"));
		} catch (JSONException e) {
			GGLogger.log_exception(getClass(), e);
			return GGAsyncTaskResult.newErrorResponse(0, "Unown error");
		}
	}
	
	private GGAsyncTaskResult postdata(String service, String data, String returntype) {
		String response = null;
		// The multipart path sends only an Authorization header, without the JSON headers from
		// postHeaders.
		if (_file2upload != null)
			response = GGHTTPClient.post_data_and_files(_serverURL+service, data, _file2upload, new ArrayList<Pair<String, String>>() {{
				add(new Pair<String, String>("Authorization", "Token "+FWSession.getToken(getContext())));
			}});
		else
			response = GGHTTPClient.post(_serverURL+service, data, postHeaders());
		// A null response, and also a reply that fails to parse, both end in the connection-error
		// result at the bottom.
		if (response != null) {
			try {
				JSONObject jo = new JSONObject(response);
				if (jo.getInt("status") == 1) {
					// A null "result" gives a success with null data, whatever returntype asks
					// for.
					if (jo.isNull("result"))
						return GGAsyncTaskResult.newSuccessResponse(null);
					else if (returntype.equals(RETURN_JSONARRAY)) 
						return GGAsyncTaskResult.newSuccessResponse(jo.getJSONArray("result"));
					else if (returntype.equals(RETURN_JSONOBJECT)) 
						return GGAsyncTaskResult.newSuccessResponse(jo.getJSONObject("result"));
					else return GGAsyncTaskResult.newSuccessResponse(jo.getString("result"));
				} else {
					return buildErrorObj(jo);
				}
			} catch (JSONException e) {
				GGLogger.log_exception(getClass(), e);
			}
		}
		return GGAsyncTaskResult.newConnErrorResponse();
	}
	
	private GGAsyncTaskResult sync_data() {
		// Without a token the request goes to the "pois" path, and with one it goes to "apois";
		// the rest of the URL is the same.
		String pois = FWSession.getToken(getContext()) == null ? "pois" : "apois";  
		String response = GGHTTPClient.post(_serverURL+"/api/"+pois+"/getwaterpoints/?format=json&lang=" + FWAppUtils.getLanguage(getContext()), "", postHeaders());
		if (response != null) {
			try {
				JSONObject jo = new JSONObject(response);
				int status = jo.getInt("status");
				if (status == 1) {
					jo = jo.getJSONObject("result");
					GeoLocalDB db = new GeoLocalDB(getContext(), 2);
					// The server snapshot replaces all local data in one transaction, so a parse error
					// leaves the old tables as they were. The link table is cleared first, before the
					// rows it points to.
					db.getDB().beginTransaction();
					try {
						db.deleteTableData("t_cats_poi");
						db.deleteTableData("t_poi");
						db.deleteTableData("t_grps");
						db.deleteTableData("t_cats");
						JSONObject scores = jo.getJSONObject("spots");
						// Turns the bookmark list into comma-bounded ids, so a check matches whole
						// ids only: "[3,17]" becomes ",3,17,", which contains ",17," but not
						// ",7,".
						String bmarks = jo.getString("bmarks").replace("[", ",").replace("]", ",");
						//Groups
						JSONArray grps = jo.getJSONArray("grps");
						for (int i = 0; i < grps.length(); i++) {
							JSONObject group = grps.getJSONObject(i);
							ContentValues cv = new ContentValues();
							cv.put(GeoLocalDB.COLUMN_GROUPS_SERVERID.getName(), group.getLong("i"));
							cv.put(GeoLocalDB.COLUMN_GROUPS_NAME.getName(), group.getString("t"));
							cv.put(GeoLocalDB.COLUMN_GROUPS_DESC.getName(), group.getString("d"));
							db.getDB().insert("t_grps", null, cv);
						}
						//Categories
						JSONArray cats = jo.getJSONArray("cats");
						for (int i = 0; i < cats.length(); i++) {
							JSONObject cat = cats.getJSONObject(i);
							ContentValues cv = new ContentValues();
							cv.put(GeoLocalDB.COLUMN_CATEG_SERVERID.getName(), cat.getLong("i"));
							cv.put(GeoLocalDB.COLUMN_CATEG_NAME.getName(), cat.getString("t"));
							cv.put(GeoLocalDB.COLUMN_CATEG_DESC.getName(), cat.getString("d"));
							cv.put(GeoLocalDB.COLUMN_CATEG_COLOR.getName(), cat.getString("c"));
							db.getDB().insert("t_cats", null, cv);
						}
						//POI's
						JSONArray pois2 = jo.getJSONArray("pois");
						for (int i = 0; i < pois2.length(); i++) {
							JSONObject poi = pois2.getJSONObject(i);
							long idx = poi.getLong("i");
							// The score comes from the key "p_" plus the POI id in "spots", so id
							// 17 reads "p_17", and -1 is used when that key is absent.
							db.insertPOI(poi, bmarks.contains("," + idx + ","), scores.has("p_" + idx) ? scores.getInt("p_" + idx) : -1);
						
							// Each category id in the POI's "cs" array adds one link row pairing
							// it with this POI's id.
							JSONArray cs = poi.getJSONArray("cs");
							for (int j = 0; j < cs.length(); j++) {
								ContentValues cv = new ContentValues();
								cv.put(GeoLocalDB.COLUMN_POICATEG_POIID.getName(), idx);
								cv.put(GeoLocalDB.COLUMN_POICATEG_CATEGID.getName(), cs.getLong(j));
								db.getDB().insert("t_cats_poi", null, cv);
							}
						}
						// Reached only when every insert has parsed; a JSONException skips it, so
						// endTransaction rolls back and the catch below returns -1.
						db.getDB().setTransactionSuccessful();
					} finally {
						db.getDB().endTransaction();
					}
					return GGAsyncTaskResult.newSuccessResponse(null);
				} else {
					JSONObject errorObj = jo.getJSONObject("error");
					// Here "extra" is read as an array, while buildErrorObj reads it as a string.
					return GGAsyncTaskResult.newErrorResponse(errorObj.getInt("code"), errorObj.getJSONArray("extra"));
				}
			} catch (JSONException e) {
				GGLogger.log_exception(getClass(), e);
				// A parse failure returns code -1 with null data, which keeps it apart from the
				// connection-error result used when there is no response.
				return GGAsyncTaskResult.newErrorResponse(-1, null);
			}
		}
		return GGAsyncTaskResult.newConnErrorResponse();
	}
	
	/**
	 * Posts the fields under the short keys without extra headers; a failure passes the error's
	 * "msg" object as data, and a success carries no data.
	 */
	private GGAsyncTaskResult regist(String fistname, String lastname, String email, String password) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("fn", fistname);
			jo.put("ln", lastname);
			jo.put("e", email);
			jo.put("p", password);
			String response = GGHTTPClient.post(_serverURL+"/api/usr/regist/", jo.toString());
			if (response != null) {
				jo = new JSONObject(response);
				if (jo.getInt("status") == 1) {
					return GGAsyncTaskResult.newSuccessResponse(null);
				} else {
					JSONObject error = jo.getJSONObject("error");
					return GGAsyncTaskResult.newErrorResponse(error.getInt("code"), error.getJSONObject("msg"));
				}
			}
		} catch (JSONException e) {
			GGLogger.log_exception(getClass(), e);
		}
		return GGAsyncTaskResult.newConnErrorResponse();
	}
	
	/**
	 * Returns the "result" object on success, and the error's "msg" object on failure.
	 */
	private GGAsyncTaskResult registcofirmation(String email, String confirm) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("e", email);
			jo.put("c", confirm);
			String response = GGHTTPClient.post(_serverURL+"/api/usr/confirmregist/", jo.toString());
			if (response != null) {
				jo = new JSONObject(response);
				if (jo.getInt("status") == 1) {
					return GGAsyncTaskResult.newSuccessResponse(jo.getJSONObject("result"));
				} else {
					JSONObject error = jo.getJSONObject("error");
					return GGAsyncTaskResult.newErrorResponse(error.getInt("code"), error.getJSONObject("msg"));
				}
			}
		} catch (JSONException e) {
			GGLogger.log_exception(getClass(), e);
		}
		return GGAsyncTaskResult.newConnErrorResponse();
	}
	
	/**
	 * Always adds the token header and sends ed together with _file2upload, which is null unless
	 * the second constructor was used.
	 */
	private GGAsyncTaskResult edit_profile(String ed) {
		ArrayList<Pair<String, String>> headers = new ArrayList<Pair<String,String>>() {{
			add(new Pair<String, String>("Authorization", "Token "+FWSession.getToken(getContext())));
		}};
		try {
			String response = GGHTTPClient.post_data_and_files(_serverURL+"/api/ausr/editprofile/", ed, _file2upload, headers);
			if (response != null) {
				JSONObject jo = new JSONObject(response);
				if (jo.getInt("status") == 1) {
					return GGAsyncTaskResult.newSuccessResponse(null);
				} else {
					JSONObject error = jo.getJSONObject("error");
					return GGAsyncTaskResult.newErrorResponse(error.getInt("code"), error.getJSONObject("msg"));
				}
			}
		} catch (JSONException e) {
			GGLogger.log_exception(getClass(), e);
		}
		return GGAsyncTaskResult.newConnErrorResponse();
	}
	
	/**
	 * The relative URL is appended unchanged, so "/img/a.png" becomes the base URL followed by
	 * "/img/a.png".
	 */
	public static String getPicURL(String relativeURL) {
		return _serverURL + relativeURL;
	}

}
