/*
 * Forwards calls from a JS-facing module to the SolnoLorAPI analytics SDK. Each ByJs function
 * delegates to a matching lambda, which may copy UTSJSONObject properties into an org.json
 * JSONObject and then call the SDK. register passes the Application context and config to
 * SolnoLorAPI.init, while every other lambda goes through SolnoLorAPI.getInstance().
 */
package uts.sdk.modules.yeefxYeefxsdk

import android.app.Application

import com.solnolor.analytics.android.sdk.SolnoLorAPI

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console

import org.json.JSONObject

val register = fun (params: UTSJSONObject) {
    var context = UTSAndroid.getAppContext() as Application;
    var config = JSONObject();

		// The lambda takes value before key, and each top-level entry of params is copied as is.
		params.toMap().forEach(fun (value: Any, key: String){
		    config.put(key, value)
    })

    SolnoLorAPI.init(context, config);
    console.log("易分析初始化");
}
val trackEvent = fun (eventType: String, eventCate: String, eventName: String, properties: UTSJSONObject) {
    var json = JSONObject();
    properties.toMap().forEach(fun (value: Any, key: String){
      json.put(key, value)
    })

    SolnoLorAPI.getInstance().trackEvent(eventType, eventCate, eventName, json);
}

val trackGov = fun (eventCate: String, eventName: String, eventStep: String, properties: UTSJSONObject) {
    var json = JSONObject();
    properties.toMap().forEach(fun (value: Any, key: String){
      json.put(key, value)
    })

    // The event type is fixed to "govevent", and this overload adds the eventStep argument.
    SolnoLorAPI.getInstance().trackEvent("govevent", eventCate, eventName, eventStep, json);
}

val trackPage = fun (pageUrl: String, pageTitle: String){
	SolnoLorAPI.getInstance().trackPageTitle(pageUrl, pageTitle);
}

val trackContent = fun (contentUrl: String, contentNodeId: String, contentId: String, contentTitle: String ,contentEditor: String, contentPubtime: String){
	// The arguments are reordered here: contentTitle goes before contentNodeId and contentId,
	// unlike in this lambda's own parameter list.
	SolnoLorAPI.getInstance().trackContent(contentUrl, contentTitle, contentNodeId, contentId, contentEditor, contentPubtime);
}

val trackUserSet = fun (properties: UTSJSONObject) {
    var json = JSONObject();
    properties.toMap().forEach(fun (value: Any, key: String){
      json.put(key, value)
    })
    SolnoLorAPI.getInstance().trackUserSet(json);
}

val getUserCookie = fun ():String {
	// The !! operator throws NullPointerException when the SDK returns a null cookie, so callers
	// get an exception rather than null.
	return SolnoLorAPI.getInstance().getUserCookie()!!
}

val setStopTrack = fun () {
  SolnoLorAPI.getInstance().setUserStopTrack();
}

val setStartTrack = fun () {
	SolnoLorAPI.getInstance().setUserStartTrack();
}


// 供JS调用的导出方法
fun registerByJs(params: UTSJSONObject) {
	// Each ByJs wrapper passes its arguments unchanged to the lambda of the same base name.
	register(params)
}
fun trackEventByJs(eventType: String, eventCate: String, eventName: String, properties: UTSJSONObject) {
	trackEvent(eventType, eventCate, eventName, properties)
}
fun trackGovByJs(eventCate: String, eventName: String, eventStep: String, properties: UTSJSONObject) {
	trackGov(eventCate, eventName, eventStep, properties)
}
fun trackPageByJs(pageUrl: String, pageTitle: String){
	trackPage(pageUrl, pageTitle)
}
fun trackContentByJs(contentUrl: String, contentNodeId: String, contentId: String, contentTitle: String ,contentEditor: String, contentPubtime: String){
    trackContent(contentUrl, contentNodeId, contentId, contentTitle, contentEditor, contentPubtime)
}
fun trackUserSetByJs(properties: UTSJSONObject) {
	trackUserSet(properties)
}
fun getUserCookieByJs():String {
	return getUserCookie()
}
fun setStopTrackByJs() {
	setStopTrack()
}
fun setStartTrackByJs() {
	setStartTrack()
}
