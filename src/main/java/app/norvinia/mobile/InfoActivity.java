/*
 * Shows an information screen with an up-enabled toolbar and a two-row list: a privacy-policy
 * entry, and a version row built from a string resource plus the build's version name. Tapping the
 * first row opens the policy page, which is the site URL resource followed by "/privacy-policy",
 * through an ACTION_VIEW intent. The version row does nothing when tapped.
 */
package app.norvinia.mobile;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class InfoActivity extends AppCompatActivity {
    Toolbar toolbar;

    ListView lv;
    String politicaPrivacidade;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        // Index order matters: the version row is extended at index 1, and the click handler
        // treats position 0 as the policy row.
        final String[] items = new String[]{getString(R.string.politica_privacidade),
                getString(R.string.versao_do_app)};

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_informacoes);
        politicaPrivacidade = getString(R.string.site_url) + "/privacy-policy";

        toolbar = findViewById(R.id.toolbar);// Attaching the layout to the toolbar object
        setSupportActionBar(toolbar);// Setting toolbar as the ActionBar with setSupportActionBar() call
        getSupportActionBar().setTitle("Informações");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Appends a space and the version name, so a version name "1.4" makes the row read as the
        // label followed by " 1.4".
        items[1] += " " + BuildConfig.VERSION_NAME;

        lv = findViewById(R.id.lv);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items);
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Only position 0 reacts; the version row is display-only.
                if (position == 0) {
                    abrirUrl(politicaPrivacidade);
                }
            }
        });
    }

    /**
     * The URL goes to startActivity unchanged, so the system decides which app opens it;
     * startActivity throws ActivityNotFoundException if no app can handle the intent.
     */
    public void abrirUrl(String url) {
        Uri uri = Uri.parse(url);
        startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }

}
