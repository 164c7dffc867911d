/*
 * Static HTTP layer over one shared AsyncHttpClient. Every GET, POST and file upload passes the
 * caller's map through appendCommParams and converts it to RequestParams. On the first request it
 * sets the client user agent from the WebView default. AsyncStringHandler adapts byte-array
 * callbacks to String callbacks for subclasses. The client and the user-agent flag are
 * process-wide, so any setting made here applies to every request.
 */
package com.milelin.comm;

import android.content.Context;
import android.webkit.WebSettings;

import com.google.common.base.Strings;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.milelin.comm.utils.WsUtil;
import com.milelin.qjxiuandr.beans.AppData;
import com.milelin.qjxiuandr.beans.UserSetting;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.Optional;

import org.apache.http.Header;

@SuppressWarnings("deprecation")
public class BaseNetInterface {
	public static final String CORP_ID = "133";
	public static final String APP_SCENE = "qjxApp";

	public static int NormalTimeout = 10 * 1000;

	protected static AsyncHttpClient client = new AsyncHttpClient();

	static {
		// Applied once at class load, before any request can use the client.
		client.setTimeout(15 * 1000);
	}

	public static abstract class AsyncStringHandler extends AsyncHttpResponseHandler {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] response) {
			// The body is decoded with the platform default charset, and a null body is passed on
			// as null.
			this.onSuccess(statusCode, headers, response == null ? null
					: new String(response));
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] errorResponse,
							  Throwable throwable) {
			this.onFailure(statusCode, headers, errorResponse == null ? null
					: new String(errorResponse), throwable);
		}

		public abstract void onSuccess(int statusCode, Header[] headers,
				String response);

		public abstract void onFailure(int statusCode, Header[] headers,
				String errorResponse, Throwable throwable);
	}

	/**
	 * Adds to the caller's map and returns that same map, so the map must be non-null and mutable.
	 * The token is added only for a logged-in user who has a bean.
	 */
	public static Map<String, String> appendCommParams(Context ctx, Map<String, String> srcMap) {
		srcMap.put("version", WsUtil.getVersionName(ctx));
		srcMap.put("corpId", CORP_ID);
		srcMap.put("language", WsUtil.getSystemLanguage());
		srcMap.put("appScene", APP_SCENE);
		AppData appdata = AppData.getAppdata(ctx);
		if(appdata.isUserLogin() && appdata.getUserBean() != null){
			srcMap.put("token",appdata.getUserBean().getToken());
		}
		// The chain yields null when the user setting or its device id is missing, and the key is
		// then skipped.
		String deviceId = Optional.of(appdata).map(AppData::getUserSetting)
				.map(UserSetting::getDeviceId)
				.orElse(null);
		if (!Strings.isNullOrEmpty(deviceId)) {
			srcMap.put("deviceId", deviceId);
		}
		srcMap.put("di", WsUtil.getDeviceInfo());
		return srcMap;
	}


	public static AsyncHttpClient getClient() {
		return client;
	}

	/**
	 * Guard for setClientUA, so the default user agent is read only on the first request.
	 */
	private static boolean CLIENT_UA_SET_DONE = false;

	public static RequestParams convertMapToParams(Map<String, String> params) {
		return new RequestParams(params);
	}

	public static void setClientUA(Context ctx) {
		if (CLIENT_UA_SET_DONE) {
			return;
		}
		String userAgent = WebSettings.getDefaultUserAgent(ctx);
		client.setUserAgent(userAgent);
		CLIENT_UA_SET_DONE = true;
	}


	/**
	 * @param timeout
	 *            ms
	 */
	public static RequestHandle get_http_task(Context ctx,
			String url, Map<String, String> params,
			AsyncStringHandler handler, int timeout) {
		// Common params are appended before conversion so they are sent with every request.
		RequestParams requestParams = convertMapToParams(appendCommParams(ctx,params));
		setClientUA(ctx);

		return client.get(url, requestParams, handler);
	}

	/**
	 * @param timeout
	 *            ms
	 */
	public static RequestHandle post_http_task(Context ctx,
			String url, Map<String, String> params,
			AsyncStringHandler handler, int timeout) {
		RequestParams requestParams = convertMapToParams(appendCommParams(ctx,params));
		setClientUA(ctx);

		return client.post(url, requestParams, handler);
	}

	public static RequestHandle get_http_task(Context ctx,
			String url, Map<String, String> params,
			AsyncStringHandler handler) {
		// The overloads without a timeout pass NormalTimeout.
		return get_http_task(ctx, url, params, handler, NormalTimeout);
	}

	public static RequestHandle post_http_task(Context ctx,
			String url, Map<String, String> params,
			AsyncStringHandler handler) {
		return post_http_task(ctx, url, params, handler, NormalTimeout);
	}


	public static RequestHandle upload_file_task(Context ctx, String url, String fileStr, String fileKey,
			Map<String, String> params, AsyncStringHandler handler){
		RequestParams requestParams = convertMapToParams(appendCommParams(ctx,params));
		try {
			// If the file is missing, the exception is only printed and the request is still
			// posted without that file part.
			requestParams.put(fileKey,new File(fileStr));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		setClientUA(ctx);
		return client.post(url,requestParams,handler);
	}
}
