/*
 * Empty AsyncTask base with Integer params and progress and a String result.
 */
package com.milelin.comm;

import android.os.AsyncTask;

public abstract class SimpleTask extends AsyncTask<Integer, Integer, String> {


}
