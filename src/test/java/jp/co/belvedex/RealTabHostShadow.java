package jp.co.belvedex;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/** Lets Android's own TabHost run: Robolectric's stand-in puts the tab buttons over the content. */
@Implements(TabHost.class)
public class RealTabHostShadow extends ShadowViewGroup {
	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}
}
