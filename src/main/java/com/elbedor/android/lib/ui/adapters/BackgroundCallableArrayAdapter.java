package com.elbedor.android.lib.ui.adapters;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elbedor.android.lib.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * A list adapter whose items come from a callable run in the background; a new callable replaces
 * the one before. The listener makes the cells and hears when the items have arrived.
 */
public class BackgroundCallableArrayAdapter<T> extends BaseAdapter {

    public interface Listener {
        View getCellView(int position, View convertView, ViewGroup parent);

        void onCallableFinished();
    }

    private final Listener listener;
    private List<T> items = new ArrayList<>();
    private AsyncTask<Void, Void, Collection<? extends T>> task;

    public BackgroundCallableArrayAdapter(Listener listener) {
        this.listener = listener;
    }

    /** Runs the callable; its items (none when it fails) replace the ones before. */
    public void setCallable(final Callable<? extends Collection<? extends T>> callable) {
        if (task != null) {
            // cancel(false) lets a running call finish, but a cancelled task skips onPostExecute.
            // Only the latest callable's items arrive.
            task.cancel(false);
        }
        // On the thread pool, calls run alongside other AsyncTasks instead of queueing behind
        // them.
        task = new AsyncTask<Void, Void, Collection<? extends T>>() {
            @Override
            protected Collection<? extends T> doInBackground(Void... nothing) {
                try {
                    return callable.call();
                } catch (Exception e) {
                    Logger.e("BackgroundCallableArrayAdapter.setCallable", e);
                    return null;
                }
            }

            @Override
            protected void onPostExecute(Collection<? extends T> result) {
                // The items are swapped on the main thread in one step. A failure empties the list
                // rather than keeping the old items.
                items = result != null ? new ArrayList<>(result) : new ArrayList<>();
                notifyDataSetChanged();
                // This runs after notifyDataSetChanged, so the listener already sees the new
                // count.
                listener.onCallableFinished();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id. Subclasses that need stable ids override this.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return listener.getCellView(position, convertView, parent);
    }
}
