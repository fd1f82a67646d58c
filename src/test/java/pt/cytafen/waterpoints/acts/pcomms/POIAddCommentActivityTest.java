/*
 * Walks the add-comment form, reached from the details of point 5, through its checks in order:
 * title, body, the local-confirmation question, then a star rating that the server demands. It
 * ends by finding the saved comment on that point's comments screen. marked() tells whether a
 * field shows the error background, and saveShows() presses save and, for a non-zero message id,
 * reports whether that text appeared.
 */
package pt.cytafen.waterpoints.acts.pcomms;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import pt.cytafen.waterpoints.AppTestBase;
import pt.cytafen.waterpoints.R;
import pt.cytafen.waterpoints.acts.pois.POIDetailsActivity;

public class POIAddCommentActivityTest extends AppTestBase {

    private static boolean marked(int id, POIAddCommentActivity a) {
        // Compares the resource id that the background drawable was created from with the error
        // shape, so a field counts as marked only while that error background is set.
        return shadowOf(a.findViewById(id).getBackground()).getCreatedFromResId() == R.drawable.shape_textview_backerror;
    }

    private static boolean saveShows(POIAddCommentActivity a, int msg) {
        click(a.findViewById(R.id.bt_save));
        // With msg 0 nothing is checked and messageGone is not called, which leaves a later
        // asynchronous message for the caller to await.
        if (msg == 0) return true;
        boolean shown = texts(a.getWindow().getDecorView()).contains(a.getString(msg));
        messageGone();
        return shown;
    }

    @Test
    public void addCommentChecksThenSaves() throws Exception {
        signIn("rui@example.com", "rui12345");
        sync();
        POIDetailsActivity d = Robolectric.buildActivity(POIDetailsActivity.class,
                new Intent(context(), POIDetailsActivity.class).putExtra("extra_id", 5L)).setup().get();
        click(d.findViewById(R.id.bt_comment));
        POIAddCommentActivity a = next(d, POIAddCommentActivity.class);
        // The nanoTime suffix makes the title unique, so the final contains check cannot be
        // satisfied by an earlier comment with the same text.
        String title = "Nice " + System.nanoTime();
        saveShows(a, 0);
        assertTrue(marked(R.id.et_title, a));
        ((EditText) a.findViewById(R.id.et_title)).setText(title);
        // Typing into the title clears its error background by itself, before any further save.
        assertFalse(marked(R.id.et_title, a));
        saveShows(a, 0);
        assertTrue(marked(R.id.et_body, a));
        ((EditText) a.findViewById(R.id.et_body)).setText("Clear water");
        assertTrue(saveShows(a, R.string.comment_islocal));
        click(a.findViewById(R.id.rb_confirmlocal_true));
        // no star given: the server refuses it
        saveShows(a, 0);
        // The server's refusal arrives asynchronously, so the message is awaited rather than
        // checked right after the click, and the form must stay open.
        waitFor(() -> texts(a.getWindow().getDecorView()).contains(a.getString(R.string.generic_checkinsertedvalues)));
        messageGone();
        assertFalse(a.isFinishing());
        click(a.findViewById(R.id.ib_star4));
        saveShows(a, 0);
        waitFor(a::isFinishing);
        next(a, POIAddCommentConfirmActivity.class);
        // Opens the comments of point 5 with count -1, so only the unique title is looked for.
        assertTrue(POICommentsActivityTest.shown(POICommentsActivityTest.open(5), -1).contains(title));
    }
}
