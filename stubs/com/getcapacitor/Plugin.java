// Stand-in for Capacitor's Android runtime (not served by any registry here): the base class of a
// plugin, to which the host hands the app's Context.
package com.getcapacitor;

import android.content.Context;

public class Plugin {
  private Context context;

  public void setContext(Context context) {
    this.context = context;
  }

  public Context getContext() {
    return context;
  }
}
