/*
 * Lists countries read from the app config; the "isAll" extra chooses between the full list and
 * the repository's reduced one. Tapping a row highlights it, puts the chosen Country in the result
 * intent, and notifies the static selection listener if one is set. The activity then finishes.
 * The adapter is built on the first resume and reused on later resumes.
 */
package com.meltevia.taptip.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.meltevia.taptip.R;
import com.meltevia.taptip.config.CountryRepository;
import com.meltevia.taptip.domain.Country;
import com.meltevia.taptip.service.ConfigLoader;

import java.util.List;

import org.xutils.view.annotation.ViewInject;
import org.xutils.x;

public class CountrySelectorActivity extends AppCompatActivity {

    @ViewInject(R.id.countryList)
    private ListView countryListView;
    CountryAdapter countryAdapter;
    /**
     * Static, so it stays set across instances until a caller replaces or clears it.
     */
    public static CountrySelectionListener countrySelectionListener;
    /**
     * Defaults to true when the "isAll" extra is absent.
     */
    boolean showAll = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_selector);
        Intent intent = this.getIntent();
        if (intent != null && intent.hasExtra("isAll")) {
            showAll = intent.getBooleanExtra("isAll", true);
        }
        x.view().inject(this);
    }
    @Override
    protected void onResume() {
        super.onResume();
        try {
            // The constructor reads the config and may throw. In that case the error toast is
            // shown, countryAdapter stays null, and construction is retried on the next resume.
            countryAdapter = countryAdapter == null ? new CountryAdapter(showAll) : countryAdapter;
            countryListView.setAdapter(countryAdapter);
        }
        catch (Exception  ex)
        {
            ex.printStackTrace();
            Toast.makeText(CountrySelectorActivity.this,"系统错误",Toast.LENGTH_SHORT ).show();
        }


        countryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) view.findViewById(R.id.tvCountryName)).setTextColor(getResources().getColor(R.color.colorYellow));
                view.findViewById(R.id.ivCountryFlag).setVisibility(View.VISIBLE);
                Intent intent = new Intent();
                // Country must be Parcelable for this cast. The result code is 0, the value of
                // RESULT_CANCELED, so callers must read the "country" extra rather than test for
                // RESULT_OK.
                intent.putExtra("country", (Parcelable) countryAdapter.getCountries().get(position));
                setResult(0, intent);
                if (countrySelectionListener!=null)
                {
                    countrySelectionListener.onCountrySelected(countryAdapter.getCountries().get(position));
                }
                finish();
            }
        });
     }

    public void exit(View view) {
        finish();
    }
    interface CountrySelectionListener{
       void onCountrySelected(Country country);
    }
    class CountryAdapter extends  BaseAdapter {
        private List<Country> countries = null;

        /**
         * readConfig is called statically before the repository is asked for the list filtered by
         * showAllCountries.
         */
        public CountryAdapter(boolean showAllCountries) throws  Exception {
            new ConfigLoader();
            ConfigLoader.readConfig();
            countries = CountryRepository.getCountries(showAllCountries);

        }

        public List<Country> getCountries() {
            return countries;
        }

        @Override
        public int getCount() {
            return countries == null ? 0 : countries.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem and getItemId are placeholders. The click handler reads getCountries() by
            // position instead.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Only the country name is bound. Rows are inflated once and then reused through
         * convertView.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(CountrySelectorActivity.this, R.layout.layout_item_country_selector, null);
            }
            ((TextView) convertView.findViewById(R.id.tvCountryName)).setText(countries.get(position).getCountryName());
            return convertView;
        }
    }
}
