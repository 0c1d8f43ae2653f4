/*
 * Feeds the shared "others" tab with the screens it can launch: settings, inquiry and, when the
 * show_tutorial resource is true, usage instructions. onCreate picks the entries once. The base
 * class's count, name and intent callbacks all index into that array, so they rely on onCreate
 * having run first.
 */
package jp.co.belvedex.cal.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import jp.co.belvedex.cal.R;
import jp.co.belvedex.fragments.NavigationBar;
import jp.co.belvedex.fragments.OtherTabFragment;

public class CalOtherTabFragment extends OtherTabFragment {

    @SuppressWarnings("unused")
    private enum ActivityInfo {
        Setting(R.string.label_setting, SettingActivity.class),
        Inquiry(R.string.label_inquiry, InquiryActivity.class),
        Usage(R.string.label_usage, InstructionActivity.class), ;

        private final int nameId;
        private final Class<?> clazz;

        private ActivityInfo(int itemNameId, Class<?> activityClass) {
            nameId = itemNameId;
            clazz = activityClass;
        }

        public final Intent getLaunchIntent(Context context) {
            return new Intent(context, clazz);
        }
    }

    private ActivityInfo[] mInfos = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If usage is not shown, remove usage entry.
        final boolean showTutorial = getActivity().getResources().getBoolean(R.bool.show_tutorial);
        // With the tutorial hidden, Usage is left out and the tab shows two entries instead of
        // three.
        mInfos = (true == showTutorial)
                ? ActivityInfo.values()
                : new ActivityInfo[] {ActivityInfo.Setting, ActivityInfo.Inquiry};
    }

    @Override
    protected int getActivityCount() {
        return mInfos.length;
    }

    @Override
    protected String getActivityName(int index) {
        // The index must be below getActivityCount, because it indexes mInfos directly.
        return getString(mInfos[index].nameId);
    }

    @Override
    protected Intent getStartActivityIntent(int index) {
        return mInfos[index].getLaunchIntent(getActivity());
    }

    @Override
    public void onAttachedToNavigation(NavigationBar navigation) {
        navigation.setTitle(R.string.label_others);
    }
}
