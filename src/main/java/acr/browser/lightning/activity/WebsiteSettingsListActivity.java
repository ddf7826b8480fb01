/*
 * Lists the domains that have their own website settings. onCreate builds a plain list; tapping a
 * row opens WebSiteSettingsActivity with the tapped domain as "extra_domain". onResume refills the
 * list each time the screen comes back, so changes made there appear.
 */
package acr.browser.lightning.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.aspsine.multithreaddownload.WebsiteSettingsInfo;

import app.download.DbUtils2;

import idm.clone.internet.download.manager.pro.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Every website that has settings of its own; a tap opens that website's settings.
 */
public class WebsiteSettingsListActivity extends MyAppCompatActivity {

    private ArrayAdapter<String> adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.website_settings);
        ListView list = new ListView(this);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<>());
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, position, id) -> startActivity(
                new Intent(this, WebSiteSettingsActivity.class).putExtra("extra_domain", adapter.getItem(position))));
        setContentView(list);
    }

    @Override
    public void onResume() {
        super.onResume();
        List<String> domains = new ArrayList<>();
        // Empty domains are skipped, and a domain found more than once is listed once.
        for (WebsiteSettingsInfo info : DbUtils2.getWebsiteSettings(false).values()) {
            if (!TextUtils.isEmpty(info.getDomain()) && !domains.contains(info.getDomain())) {
                domains.add(info.getDomain());
            }
        }
        // Sorted ignoring case, so "b.com" comes before "C.com".
        Collections.sort(domains, String.CASE_INSENSITIVE_ORDER);
        adapter.clear();
        adapter.addAll(domains);
    }
}
