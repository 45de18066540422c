/*
 * Filtering never matches titles here. The Filter only lowercases the typed text into query and
 * calls notifyDataSetChanged. The data observer registered in the constructor then rebuilds shown
 * from the live books list, so a change to MainActivity's list and a new query take the same path.
 * Binding reads rows from shown and asks MainActivity, row by row, whether each book is
 * downloaded. A tap starts a thread that streams the URL into a .part file, renames it into place
 * and reports by broadcasts, leaving list updates to whoever receives them.
 */
package adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melridex.R;
import com.melridex.ui.activities.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import models.Book;

/**
 * The book list over MainActivity's own list: a row a book with its title and size, filtered by
 * title. Tapping a book that isn't downloaded downloads it into filesDir/MelriDex, broadcasting
 * its progress, then success or error.
 */
public class BookAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {
    /**
     * Must be the MainActivity, because binding casts it; it also supplies the files folder and
     * sends the broadcasts from the download thread.
     */
    private final Context context;
    private final List<Book> shown = new ArrayList<>();
    /**
     * Stored lowercased; an empty query matches every title, because contains of an empty string
     * is always true.
     */
    private String query = "";

    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence text) {
            FilterResults results = new FilterResults();
            // Runs off the main thread and only lowercases, so "BET" becomes "bet"; the matching
            // itself happens in the observer.
            results.values = text.toString().toLowerCase();
            return results;
        }

        @Override
        protected void publishResults(CharSequence text, FilterResults results) {
            // Runs on the main thread, so query and shown change only there.
            query = (String) results.values;
            notifyDataSetChanged();
        }
    };

    public BookAdapter(Context context, List<Book> books) {
        this.context = context;
        // Each notifyDataSetChanged, from MainActivity or the filter, picks the rows anew.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                shown.clear();
                for (Book book : books) {
                    if (book.getTitle().toLowerCase().contains(query)) {
                        shown.add(book);
                    }
                }
            }
        });
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        return new RecyclerView.ViewHolder(row) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Book book = shown.get(position);
        boolean downloaded = ((MainActivity) context).isBookDownloaded(book.getUrl());
        ((TextView) holder.itemView.findViewById(android.R.id.text1)).setText(book.getTitle());
        ((TextView) holder.itemView.findViewById(android.R.id.text2)).setText(downloaded
                ? book.getSize() + " · " + context.getString(R.string.downloaded) : book.getSize());
        // The listener is cleared because holders are reused: without this, a downloaded book's
        // row could keep the tap action of a book bound earlier.
        holder.itemView.setOnClickListener(downloaded ? null : v -> {
            // Read at tap time rather than bind time, because rows may have shifted since binding;
            // it is -1 (NO_POSITION) if the row is gone.
            int row = holder.getAdapterPosition();
            new Thread(() -> download(book.getUrl(), row)).start();
        });
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    private void download(String url, int position) {
        // Named after the URL's last path segment, so .../files/alpha.pdf becomes
        // MelriDex/alpha.pdf.
        File file = new File(context.getFilesDir(), "MelriDex/" + url.substring(url.lastIndexOf("/") + 1));
        // Bytes go to the .part file first, so the final name appears only once the whole body is
        // written.
        File part = new File(file.getPath() + ".part");
        try {
            file.getParentFile().mkdirs();
            URLConnection connection = new URL(url).openConnection();
            // getContentLength gives -1 when the length is unknown, which turns progress off;
            // percent starts at -1 so the first chunk always reports.
            long length = connection.getContentLength(), done = 0, percent = -1;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                    done += read;
                    // Broadcasts only when the whole percent changes: for 30000 bytes, a first
                    // read that fills the buffer gives 8192*100/30000 = 27, and at most 101 values
                    // are sent.
                    if (length > 0 && done * 100 / length != percent) {
                        percent = done * 100 / length;
                        context.sendBroadcast(new Intent("com.melridex.DOWNLOAD_PROGRESS").putExtra("progress", (int) percent));
                    }
                }
            }
            // renameTo reports failure by returning false; throwing sends that failure down the
            // same cleanup and error path.
            if (!part.renameTo(file)) {
                throw new IOException("Can't rename " + part);
            }
            context.sendBroadcast(new Intent("com.melridex.DOWNLOAD_SUCCESS").putExtra("position", position));
        } catch (IOException e) {
            // Removes any partial file, so a failed download leaves nothing behind.
            part.delete();
            context.sendBroadcast(new Intent("com.melridex.DOWNLOAD_ERROR"));
        }
    }
}
