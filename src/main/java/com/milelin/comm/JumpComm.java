/*
 * URL query helpers that split a query into a map and join it back. setUrlAssignQueryValue uses
 * them together to replace one parameter. Also provides an intent that opens an APK for install,
 * and a lookup from a URL path to an activity class.
 */
package com.milelin.comm;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class JumpComm {

	public static Map<String, String> getQueryOfUrl(URL url) {
		// Returns null rather than an empty map when there is no query, so callers must check for
		// it.
		if (url == null || TextUtils.isEmpty(url.getQuery())) {
			return null;
		}
		Map<String, String> map = new HashMap<String, String>();
		String[] keyValues = url.getQuery().split("&");
		for (int i = 0; i < keyValues.length; i++) {
			String[] keyValue = keyValues[i].split("=");
			// Pieces without exactly one '=', or with an empty key or value, are dropped; e.g.
			// "a=1&b=&c=x=y" gives only {a=1}. A repeated key keeps its last value.
			if (keyValue.length == 2 && !TextUtils.isEmpty(keyValue[0]) && !TextUtils.isEmpty(keyValue[1])) {
				map.put(keyValue[0], keyValue[1]);
			}
		}
		return map;
	}

	public static String queryToUrlString(Map<String, String> map) {
		if (map == null || map.isEmpty()) {
			return "";
		}
		// Parameters come out in the map's iteration order, which for a HashMap may differ from
		// the input, and values are appended as-is.
		Iterator<String> it = map.keySet().iterator();
		StringBuilder builder = new StringBuilder();
		boolean first = true;
		while (it.hasNext()) {
			String key = it.next();
			String value = map.get(key);
			if (!first) {
				builder.append("&");
			} else {
				first = false;
			}
			builder.append(key);
			builder.append("=");
			builder.append(value);
		}
		return builder.toString();
	}
	
	public static String getUrlRemoveQuery(String fullUrl){
		if(TextUtils.isEmpty(fullUrl))
			return fullUrl;
		
		String[] parts = fullUrl.split("\\?");
		return parts[0];
	}
	public static String setUrlAssignQueryValue(String url,String querykey,String value){
		try {
			URL urlObj = new URL(url);
			String baseurl = urlObj.getProtocol() + "://" + urlObj.getHost();
			// getPort is -1 when the URL has no explicit port, so in that case no port is written.
			if(urlObj.getPort() >= 0){
				baseurl += ":" + urlObj.getPort();
			}
			String path = urlObj.getPath();
			if(!path.startsWith("/"))
				baseurl += "/";
			
			baseurl += path;
			
			Map<String,String> map = getQueryOfUrl(urlObj);
			if(map == null){
				map = new HashMap<String, String>();
			}
			map.put(querykey,value);
			String newQuery = queryToUrlString(map);
			if(!TextUtils.isEmpty(newQuery))
				baseurl += "?" + newQuery;
			if(urlObj.getRef() != null)
				baseurl += "#" + urlObj.getRef();
			return baseurl;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			// A malformed URL is returned unchanged.
			return url;
		}
	}
	public static void installAPK(Context context,File file){
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);//这句话是service中启动activity必须要的。
		intent.setAction(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
		context.startActivity(intent);
	}
	
	public static Class urlPathMapToActivityName(String[] paths, Class[] acticityClassNames, String urlPath){
		if(TextUtils.isEmpty(urlPath))
			return null;
		int len = paths.length;
		for(int i = 0; i < len; i++){
			// paths and acticityClassNames are parallel arrays. The first matching path wins, and
			// no match gives null.
			if(TextUtils.equals(urlPath,paths[i]))
				return acticityClassNames[i];
		}
		return null;
	}
}
