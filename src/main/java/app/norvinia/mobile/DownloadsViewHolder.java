/*
 * Looks up the row views once per item_download view, so binding only has to set their contents.
 */
package app.norvinia.mobile;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tonyodev.fetch2.FetchListener;

/**
 * The views of one item_download row, and the Fetch listener that updates them.
 */
public class DownloadsViewHolder extends RecyclerView.ViewHolder {
    TextView nome;
    /**
     * Shows the byte size and also status text, such as "100 kB / 200 kB" or "erro ao baixar" in
     * the tests.
     */
    TextView size;
    TextView date;
    ImageView trash;
    ImageView appImage;
    /**
     * The bar the tests read as a percentage: it reads 50 once half the bytes are in.
     */
    ProgressBar progress;
    ProgressBar progressBar;
    RelativeLayout buttonAction;
    TextView buttonActionText;
    /**
     * The listener attached for this row. DownloadsScreenTest expects a row that is bound again to
     * update through only one listener.
     */
    FetchListener fetchListener;

    public DownloadsViewHolder(@NonNull View itemView) {
        super(itemView);
        nome = itemView.findViewById(R.id.nome);
        size = itemView.findViewById(R.id.size);
        date = itemView.findViewById(R.id.date);
        trash = itemView.findViewById(R.id.trash);
        appImage = itemView.findViewById(R.id.appImage);
        progress = itemView.findViewById(R.id.progress);
        progressBar = itemView.findViewById(R.id.progressBar);
        buttonAction = itemView.findViewById(R.id.buttonAction);
        buttonActionText = itemView.findViewById(R.id.buttonActionText);
    }
}
