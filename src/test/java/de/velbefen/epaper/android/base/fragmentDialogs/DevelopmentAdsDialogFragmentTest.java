/*
 * Drives the development ads dialog from FragmentUtil through the OK button into the prefs, then
 * opens it again. The second opening shows that the dialog fills its views back from the stored
 * values. The test calls Host.settle after every step before it reads a result.
 */
package de.velbefen.epaper.android.base.fragmentDialogs;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.cyvidex.pc.epaper.android.uni.Host;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.util.FragmentUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The development ads dialog (J36b) keeps its debug flag and key-value string in the prefs. */
@RunWith(RobolectricTestRunner.class)
public class DevelopmentAdsDialogFragmentTest {

    @Test
    public void okStoresTheDebugFlagAndTheKeyValues() throws Exception {
        Host.backend();
        // The launched activity has to be a FragmentActivity, because the dialog is shown through
        // its support fragment manager.
        FragmentActivity activity = (FragmentActivity) Host.launch().get();
        Host.settle();
        // the imprint's ten taps open it only where R.bool.feature_has_ads_dev_dialog is set
        FragmentUtil.showDevelopmentAdsFragment(activity);
        Host.settle();
        View dialog = Host.dialog(activity, DevelopmentAdsDialogFragment.TAG);
        ((CheckBox) dialog.findViewById(R.id.ads_debug)).setChecked(true);
        ((TextView) dialog.findViewById(R.id.ads_kw_values)).setText(" section=sport ");
        dialog.findViewById(R.id.ok).performClick();
        Host.settle();

        // OK has to remove the dialog fragment as well as store the values.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(DevelopmentAdsDialogFragment.TAG));
        assertTrue(AppContext.prefs().getDevelopmentAdsDebug());
        assertEquals("section=sport", AppContext.prefs().getDevelopmentAdsKwValues());

        // The second opening reads the checkbox state and the key-value text back from the prefs
        // that the first OK wrote.
        FragmentUtil.showDevelopmentAdsFragment(activity);
        Host.settle();
        assertTrue(((CheckBox) Host.dialog(activity, DevelopmentAdsDialogFragment.TAG).findViewById(R.id.ads_debug)).isChecked());
        assertEquals("section=sport", ((TextView) Host.dialog(activity, DevelopmentAdsDialogFragment.TAG).findViewById(R.id.ads_kw_values)).getText().toString());
    }

}
