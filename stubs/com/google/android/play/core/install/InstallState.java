// Stand-in for com.google.android.play.core.install.InstallState (Play Core app update): the state
// of an update download; no update ever runs here, so none is reported.
package com.google.android.play.core.install;

public abstract class InstallState {
}
