// Stand-in for Qt for Android's QtActivity, which no package registry serves: a plain Activity
// with no members of its own, so that ActivityApp builds and starts. It hosts no Qt application.
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity
{
}
