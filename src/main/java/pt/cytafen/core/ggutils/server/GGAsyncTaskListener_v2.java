package pt.cytafen.core.ggutils.server;

/**
 * Receives a GGAsyncTask_v2's messages and its result, on the main thread.
 */
public interface GGAsyncTaskListener_v2 {
    void onFinishedTask(GGAsyncTaskResult result);

    void updateMessage(String msg);
}
