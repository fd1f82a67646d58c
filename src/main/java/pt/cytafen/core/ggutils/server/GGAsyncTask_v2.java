package pt.cytafen.core.ggutils.server;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Runs a server action in the background (params[0] names it) and hands the result to the listener
 * on the main thread. Subclasses handle their actions and pass the others here.
 */
public class GGAsyncTask_v2 extends AsyncTask<String, String, GGAsyncTaskResult> {

    private final GGAsyncTaskListener_v2 _listener;
    private final Context _context;

    /**
     * showProgress is kept for callers; no progress view is shown.
     */
    public GGAsyncTask_v2(GGAsyncTaskListener_v2 listener, Context context, boolean showProgress) {
        _listener = listener;
        _context = context;
    }

    public Context getContext() {
        return _context;
    }

    /**
     * No action is known here, so an unmatched one ends as an error with code -1.
     */
    @Override
    protected GGAsyncTaskResult doInBackground(String... params) {
        return GGAsyncTaskResult.newErrorResponse(-1, "Unknown action " + params[0]);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        if (_listener != null) _listener.updateMessage(values[0]);
    }

    @Override
    protected void onPostExecute(GGAsyncTaskResult result) {
        if (_listener != null) _listener.onFinishedTask(result);
    }
}
