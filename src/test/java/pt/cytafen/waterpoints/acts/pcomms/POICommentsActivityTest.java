/*
 * Checks the comments list screen. open() starts it for a point id through the "extra_id" extra.
 * shown() waits until the RecyclerView has an adapter, optionally asserts the item count, then
 * forces a measure and layout so rows are bound before their texts are collected. One test also
 * binds a holder twice to check that rebinding leaves nothing from the earlier comment. The other
 * stops the server to reach the error panel, then retries.
 */
package pt.cytafen.waterpoints.acts.pcomms;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import pt.cytafen.waterpoints.AppTestBase;
import pt.cytafen.waterpoints.R;

public class POICommentsActivityTest extends AppTestBase {

    static POICommentsActivity open(long id) {
        return Robolectric.buildActivity(POICommentsActivity.class,
                new Intent(context(), POICommentsActivity.class).putExtra("extra_id", id)).setup().get();
    }

    /** The texts of the listed comments, once listed; count: how many, or -1 for any. */
    static String shown(POICommentsActivity a, int count) {
        RecyclerView rv = a.findViewById(R.id.rv_comments);
        waitFor(() -> rv.getAdapter() != null);
        // A negative count, such as the -1 used by other tests, skips this check.
        if (count >= 0) assertEquals(count, rv.getAdapter().getItemCount());
        // measure(0, 0) passes MeasureSpec UNSPECIFIED with size 0, and the 480 by 9000 layout is
        // tall enough for every row to be laid out at once, so texts collects all of them and not
        // only the first screenful.
        rv.measure(0, 0);
        rv.layout(0, 0, 480, 9000);
        return texts(rv);
    }

    @Test
    public void allCommentsListed() throws Exception {
        signIn("rui@example.com", "rui12345");
        POICommentsActivity a = open(1);
        // Point 1 must list exactly four comments, and their titles and authors must all appear
        // somewhere in the collected text.
        String t = shown(a, 4);
        for (String s : new String[]{"Great water", "Busy", "Still good", "Fixed", "Ana Silva", "Rui Costa"})
            assertTrue(s, t.contains(s));
        // a recycled row shows only the comment it is bound to now
        RecyclerView rv = a.findViewById(R.id.rv_comments);
        RecyclerView.Adapter ad = rv.getAdapter();
        // Binding position 0 and then position 1 into one holder, and comparing the result with a
        // holder bound only to position 1, exposes any view field set for position 0 that the
        // second bind leaves in place.
        RecyclerView.ViewHolder recycled = ad.createViewHolder(rv, 0), fresh = ad.createViewHolder(rv, 0);
        ad.bindViewHolder(recycled, 0);
        ad.bindViewHolder(recycled, 1);
        ad.bindViewHolder(fresh, 1);
        assertEquals(texts(fresh.itemView), texts(recycled.itemView));
    }

    @Test
    public void allCommentsRetryAfterConnectionError() throws Exception {
        signIn("rui@example.com", "rui12345");
        stopServer();
        POICommentsActivity a = open(3);
        waitFor(() -> a.findViewById(R.id.ll_errorcomms).getVisibility() == View.VISIBLE);
        startServer();
        // The session is renewed against the restarted server before the retry button is pressed.
        signIn("rui@example.com", "rui12345");
        click(a.findViewById(R.id.bt_loadcomments));
        // After the retry, point 3 lists exactly two comments, one containing "Low flow", and the
        // error panel is hidden again.
        assertTrue(shown(a, 2).contains("Low flow"));
        assertEquals(View.GONE, a.findViewById(R.id.ll_errorcomms).getVisibility());
    }
}
