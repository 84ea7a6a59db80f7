/*
 * Checks that MaintenanceActivity, started through IntentUtil for 4 steps, shows progress as "done
 * / total" from broadcasts, stays open on back, and finishes on either the end broadcast or the
 * failure broadcast. The loop runs the same path twice against one LibraryActivity, first ending
 * normally and then failing.
 */
package de.velbefen.epaper.android.base;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.cyvidex.pc.epaper.android.uni.Host;
import de.velbefen.epaper.android.base.util.IntentUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MaintenanceActivityTest {

    @Test
    public void maintenanceScreenShowsProgressAndFinishesWhenTheActionEndsOrFails() throws Exception {
        Host.backend();
        LibraryActivity library = (LibraryActivity) Host.launch().get();
        for (boolean fails : new boolean[]{false, true}) {
            IntentUtil.startMaintenanceActivity(library, 4);
            // Robolectric records started activities rather than launching them, so the recorded
            // Intent is used to build the activity.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            MaintenanceActivity maintenance = Robolectric.buildActivity(MaintenanceActivity.class, started).setup().get();
            TextView progress = maintenance.findViewById(R.id.progress);
            // Before any progress broadcast the screen reads 0 out of the 4 steps passed at start.
            assertEquals("0 / 4", progress.getText().toString());

            IntentUtil.broadcastActionProgress(library, 3);
            // Back is pressed while the action is still running, and the screen must stay open, as
            // isFinishing confirms below.
            maintenance.onBackPressed();
            Host.settle();
            assertEquals("3 / 4", progress.getText().toString());
            assertFalse(maintenance.isFinishing());

            if (fails) {
                IntentUtil.broadcastActionFailed(library);
            } else {
                IntentUtil.broadcastActionEnded(library);
            }
            Host.settle();
            assertTrue(maintenance.isFinishing());
        }
    }
}
