package eu.alvitra.app.car;

import android.util.Log;

/** Logging for the car component, on Android's log. */
final class CarLog {

    private CarLog() {}

    static void w(String tag, String msg) { Log.w(tag, msg); }
}
