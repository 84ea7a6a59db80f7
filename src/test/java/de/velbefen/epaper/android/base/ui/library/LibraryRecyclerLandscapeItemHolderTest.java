/*
 * Runs on a landscape tablet configuration and checks the shop item for issue 112502 in the
 * library's shop grid. The item's preview button must start NewsActivity in preview mode for that
 * issue. The button of the last option row must read purchase and start the shop detail activity
 * with the issue packed as a document bundle.
 */
package de.velbefen.epaper.android.base.ui.library;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import de.cyvidex.pc.epaper.android.uni.Host;
import de.velbefen.epaper.android.base.LibraryFragmentShop;
import de.velbefen.epaper.android.base.NewsActivity;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.backend.model.Document;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The shop's landscape item on a tablet (J1), with its preview (J9) and buy buttons. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land-mdpi")
public class LibraryRecyclerLandscapeItemHolderTest {

    @Test
    public void landscapeShopItemOffersPreviewAndBuy() throws Exception {
        Host.backend();
        FragmentActivity activity = (FragmentActivity) Host.launch().get();
        Host.settle();
        RecyclerView grid = null;
        // Picks the shop tab among the activity's fragments to reach its grid.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof LibraryFragmentShop) {
                grid = fragment.getView().findViewById(R.id.grid);
            }
        }
        // The adapter maps the remote id to the item's position in the grid.
        int position = ((LibraryRecyclerAdapter) grid.getAdapter()).getItemPositionByRemoteItemId(112502);
        ViewGroup options = grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.options);

        options.findViewById(R.id.preview).performClick();
        // The started intent is read from the application's record of started activities.
        Intent preview = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(NewsActivity.CallType.PREVIEW, preview.getSerializableExtra("extras_caller"));
        assertEquals(112502, preview.getLongExtra("domain_document_remote_id", -1));

        // The buy button sits in the last row of the item's options.
        View buy = options.getChildAt(options.getChildCount() - 1).findViewById(R.id.button);
        assertEquals(activity.getString(R.string.purchase), ((TextView) buy).getText().toString());
        buy.performClick();
        Intent detail = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(AppContext.modConfig().getShopDetailActivity().getName(), detail.getComponent().getClassName());
        // The document bundle extra is turned back into a Document to read its remote id.
        assertEquals(112502, new Document().fromBundle(detail.getBundleExtra("domain_document")).getRemoteId());
    }
}
