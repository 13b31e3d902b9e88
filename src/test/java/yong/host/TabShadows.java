/*
 * Robolectric uses these empty shadows in place of its defaults for ActivityGroup, TabActivity,
 * TabHost and TabSpec. The first two extend ShadowActivity and TabHost extends ShadowViewGroup, so
 * the behaviour Robolectric keeps for every activity and view group stays in place.
 */
package yong.host;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host setup: Robolectric's own shadows of the tab classes only record tabs. These replace them
 * with no methods, so the framework's real tab code runs and the settings tab starts its activity.
 */
public class TabShadows {

	@Implements(ActivityGroup.class)
	public static class ActivityGroupShadow extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class TabActivityShadow extends ActivityGroupShadow {
	}

	@Implements(TabHost.class)
	public static class TabHostShadow extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class TabSpecShadow {
	}

	/**
	 * Names the class by string because it is not in the public SDK; it reports no intent as a
	 * sandbox activity intent, so starting a tab's activity never takes that path.
	 */
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class SandboxAuthorityShadow {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}
}
