/*
 * The pager builds one photo page per entry of the "image_url" extra and opens at the "position"
 * extra. A Handler runs closeTask after the timeout. onResume and every user interaction restart
 * that timer, and onPause removes it so a paused screen is not finished in the background.
 */
package com.galvadex.cityexplorer;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.galvadex.cex.utils.SettingsStore;

/**
 * Pages through the images of the extras, one PhotoViewFragment each, and closes after the
 * settings' gallery timeout passes with no touch.
 */
public class Activity_Gallery extends AppCompatActivity {

    private Handler handler = new Handler();

    private Runnable closeTask = new Runnable() {
        @Override
        public void run() {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Falls back to 2 when the starting intent passes no mode.
        final int mode = getIntent().getIntExtra("mode", 2);
        final String[] imageUrls = getIntent().getStringArrayExtra("image_url");
        // Read at the same index as imageUrls, so this array must have at least as many entries.
        // getCount counts imageUrls only.
        final String[] imageIds = getIntent().getStringArrayExtra("image_id");

        ViewPager pager = (ViewPager) findViewById(R.id.gallery_pager);
        // FragmentStatePagerAdapter keeps only the saved state of pages out of view, not their
        // fragments, so a long gallery does not hold every page's fragment.
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return PhotoViewFragment.newInstance(mode, imageUrls[position], imageIds[position]);
            }

            @Override
            public int getCount() {
                return imageUrls.length;
            }
        });
        pager.setCurrentItem(getIntent().getIntExtra("position", 0));
    }

    @Override
    protected void onResume() {
        super.onResume();
        restartTimeout();
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(closeTask);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        restartTimeout();
    }

    private void restartTimeout() {
        // Removing the pending close first keeps a single timer. Without it, each touch would add
        // another close, and the earliest would still fire.
        handler.removeCallbacks(closeTask);
        // postDelayed takes milliseconds, so the setting is multiplied by 1000 in long arithmetic;
        // a timeout of 30 gives 30000.
        handler.postDelayed(closeTask, SettingsStore.getGalleryTimeout(this) * 1000L);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
