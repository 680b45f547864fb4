package com.vallanor.bestnasheed;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStatusBarColor exists only from API 21, and the system-bar background flag must be
        // set before the color is drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ThemeUtils.getThemeAttrColor(this, R.attr.colorPrimaryDark));
        }

        setContentView(R.layout.about_layout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        } else {
            // A missing toolbar is only logged; the action bar calls below still run against
            // whatever bar the theme provides, if any.
            Log.e("AndromoAboutActivity", "Could not find toolbar in layout.");
        }

        // getSupportActionBar can return null when no toolbar was set and the theme has no bar, so
        // every setting is guarded.
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.show();
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        TextView appVersion = (TextView) findViewById(R.id.app_version);
        if (appVersion != null) {
            // Html.fromHtml renders any markup in the formatted version string as styled text
            // instead of literal tags.
            appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, VersionUtils.getVersionName(this))));
        }

        TextView appDeveloper = (TextView) findViewById(R.id.app_developer);
        if (appDeveloper != null) {
            // The name is wrapped in bold tags before formatting, so Html.fromHtml shows it bold
            // inside the developed-by sentence.
            appDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Sample Developer</b>")));
            appDeveloper.setVisibility(View.VISIBLE);
        }

        TextView buildVersion = (TextView) findViewById(R.id.build_version);
        if (buildVersion != null) {
            buildVersion.setText(getString(R.string.about_dialog_build_version, "5.1.2/2.0"));
        }

        TextView copyright = (TextView) findViewById(R.id.copyright);
        if (copyright != null) {
            copyright.setText(getString(R.string.about_dialog_copyright, "2019"));
        }

        View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            // The notice follows the analytics state read each time the screen is created: it is
            // shown when enabled and collapsed with GONE when not.
            analyticsNotice.setVisibility(AnalyticsUtils.isEnabled() ? View.VISIBLE : View.GONE);
        }

        View aboutSeparator = findViewById(R.id.about_separator);
        if (aboutSeparator != null) {
            aboutSeparator.setVisibility(View.VISIBLE);
        }

        View aboutAndromo = findViewById(R.id.about_andromo);
        if (aboutAndromo != null) {
            // GONE rather than INVISIBLE, so these hidden views take no space in the layout.
            aboutAndromo.setVisibility(View.GONE);
        }

        View andromoLogo = findViewById(R.id.andromo_logo);
        if (andromoLogo != null) {
            andromoLogo.setVisibility(View.GONE);
        }

        View andromoBanner = findViewById(R.id.andromo_banner);
        if (andromoBanner != null) {
            andromoBanner.setVisibility(View.GONE);
        }

        TextView customText = (TextView) findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled above; the item is still passed to super and
        // its result returned.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
