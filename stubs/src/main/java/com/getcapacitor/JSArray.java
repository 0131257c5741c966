// Stand-in: Capacitor's Android bridge, a plain replacement of the host framework (its library needs AndroidX).
package com.getcapacitor;

import org.json.JSONArray;

public class JSArray extends JSONArray {
}
