// Stand-in for the engine's script bridge: no script engine is here, so it logs the script it is handed.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
	public static int evalString(String script) {
		Log.i("Cocos2dxJavascriptJavaBridge", "evalString: " + script);
		return 0;
	}
}
