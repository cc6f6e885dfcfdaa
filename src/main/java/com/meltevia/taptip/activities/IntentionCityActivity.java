/*
 * Shows the cities of one country and reports the city the user taps. onCreate reads the country
 * id from the launching intent and loads that country's cities from CountryRepository into the
 * cities field. registerEventBus then either builds the list or closes the screen. onResume also
 * reads the "countrys" config on a worker thread and posts either the matching city array or the
 * string "1" on EventBus, and onEventBackgroundThread reacts to those two kinds of event. A tap
 * stores the city in shared preferences, puts it in the result intent, calls the static listener
 * and finishes the screen.
 */
package com.meltevia.taptip.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.meltevia.taptip.R;
import com.meltevia.taptip.config.CountryRepository;
import com.meltevia.taptip.domain.City;
import com.meltevia.taptip.service.ConfigLoader;
import com.meltevia.taptip.util.LogUtils;
import com.meltevia.taptip.util.PrefsUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * 选择意向国家的对应城市界面
 */
public class IntentionCityActivity extends BaseActivity {
    /**
     * Set by the caller before it starts this screen; a tap passes the chosen City to it, and a
     * null listener is skipped.
     */
    public static CitySelectListener listener;
    /**
     * Read by the click handlers by row position, so row i of the list must match element i; the
     * adapter's constructor also writes this field.
     */
    List<City> cities;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intention_city2);

        Intent intent = getIntent();

        // Without a countryId extra the list stays null, so registerEventBus shows the "no cities"
        // toast and finishes.
        if (intent != null && intent.hasExtra("countryId"))
            cities = CountryRepository.getCities(intent.getIntExtra("countryId", -1));

        // Must come after setContentView because the override looks up R.id.cityList in the
        // layout.
        registerEventBus();
    }

    /**
     * 如果有国家编号提取对应的城市, 加载城市
     */
    @Override
    protected void onResume() {
        super.onResume();

        // The config read runs off the main thread; its results are posted on EventBus rather than
        // touching views here.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (getIntent().hasExtra("countryId")) {
                    // The int extra is turned into a string so it can match the config's string
                    // ids, e.g. extra 3 becomes "3" and matches an entry whose "id" is "3".
                    String countryId = "" + getIntent().getIntExtra("countryId", -1);
                    try {
                        JSONArray array = ConfigLoader.readConfig().getJSONArray("countrys");
                        for (int i = 0; i < array.size(); i++) {
                            String id = array.getJSONObject(i).getString("id");
                            if (countryId.equals(id)) {
                                JSONArray cities = array.getJSONObject(i).getJSONArray("citys");
                                // A matching country with a null or empty "citys" array posts "1"
                                // and ends the thread, so no later entries are checked.
                                if (cities == null || cities.size() == 0) {
                                    EventBus.getDefault().post("1");
                                    return;
                                }
                                // Posted once for each matching entry; if no entry matches,
                                // nothing is posted at all.
                                EventBus.getDefault().post(cities);
                                LogUtils.debug("发送城市");
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();

                        // Any failure while reading or walking the config is treated the same as a
                        // country with no cities.
                        EventBus.getDefault().post("1");
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterEventBus();
    }

    @Override
    public void onEventBackgroundThread(final Object event) {
        // The string "1" means the country has no cities; other strings are ignored.
        if(event instanceof String){
            if("1".equals(event.toString())) {
                // The toast is posted to the decor view so it is shown on the UI thread, while
                // finish() is called directly.
                getWindow().getDecorView().post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(IntentionCityActivity.this, "该国家暂未开通城市", Toast.LENGTH_SHORT).show();
                    }
                });
                finish();
            }
        }else if(event instanceof JSONArray){
            LogUtils.debug("收到城市");
            ListView cityList = (ListView) findViewById(R.id.cityList);
            // The list is built from the cities field loaded in onCreate; the posted JSONArray
            // itself is not read.
            cityList.setAdapter(new CityAdapter(cities));
            cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    ((TextView)view.findViewById(R.id.tvCountryName)).setTextColor(getResources().getColor(R.color.colorYellow));
                    view.findViewById(R.id.ivCountryFlag).setVisibility(View.VISIBLE);

                    SharedPreferences pref = PrefsUtils.getPreferences(IntentionCityActivity.this);
                    SharedPreferences.Editor edit = pref.edit();
                    // The id is stored as a string in preferences but passed as an int in the
                    // result intent below.
                    edit.putString("cityId", "" + cities.get(i).getId());
                    // The city name is taken from the row's text view, which CityAdapter filled
                    // from getCityName.
                    edit.putString("cityName", ((TextView)view.findViewById(R.id.tvCountryName)).getText().toString());
                    edit.commit();

                    Intent intent = new Intent();
                    intent.putExtra("cityId", cities.get(i).getId());
                    intent.putExtra("countryName", ((TextView) view.findViewById(R.id.tvCountryName)).getText().toString());
                    // The city's name goes under the "countryName" key. The result code is
                    // RESULT_CANCELED, and IntentionCountryActivity checks only the request code
                    // and the data, so the extras still reach it.
                    setResult(RESULT_CANCELED, intent);

                    if (listener != null)
                        listener.onCitySelected(cities.get(i));
                    finish();
                }
            });
        }
    }

    @Override
    protected void registerEventBus() {
        // This override fills the list from cities right away. A missing or empty list shows a
        // toast and closes the screen.
        if (cities == null || cities.size() < 1) {
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(IntentionCityActivity.this, "该国家暂未开通城市", Toast.LENGTH_SHORT).show();
                }
            });
            finish();
        }else{
            LogUtils.debug("收到城市");
            ListView cityList = (ListView) findViewById(R.id.cityList);
            cityList.setAdapter(new CityAdapter(cities));
            cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    ((TextView)view.findViewById(R.id.tvCountryName)).setTextColor(getResources().getColor(R.color.colorYellow));
                    view.findViewById(R.id.ivCountryFlag).setVisibility(View.VISIBLE);

                    SharedPreferences pref = PrefsUtils.getPreferences(IntentionCityActivity.this);
                    SharedPreferences.Editor edit = pref.edit();
                    edit.putString("cityId", "" + cities.get(i).getId());
                    edit.putString("cityName", ((TextView)view.findViewById(R.id.tvCountryName)).getText().toString());
                    edit.commit();

                    Intent intent = new Intent();
                    intent.putExtra("cityId", cities.get(i).getId());
                    intent.putExtra("countryName", ((TextView) view.findViewById(R.id.tvCountryName)).getText().toString());
                    setResult(RESULT_CANCELED, intent);

                    if (listener != null)
                        listener.onCitySelected(cities.get(i));
                    finish();
                }
            });
        }
    }

    @Override
    protected void unregisterEventBus() {
        // The isRegistered check means unregister is called only when this instance is registered.
        if(EventBus.getDefault().isRegistered(this))
            EventBus.getDefault().unregister(this);
    }

    /**
     * Package-private callback through which the country screen learns the chosen city without
     * waiting for onActivityResult.
     */
    interface CitySelectListener{
        void onCitySelected(City city);
    }

    class CityAdapter extends BaseAdapter{
        public CityAdapter(List<City> cityList) {
            // Assigns the outer activity's cities field, so the adapter and the click handlers
            // always read the same list.
            cities = cityList;
        }

        @Override
        public int getCount() {
            // A null list gives zero rows.
            return cities == null ? 0 : cities.size();
        }

        @Override
        public Object getItem(int i) {
            // getItem and getItemId are placeholders; clicks look the city up in cities by
            // position instead.
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View contentView, ViewGroup viewGroup) {

            if(contentView == null){
                // A recycled row is reused and only its name text is reset; the colour and flag
                // that a tap changes are not reset here.
                contentView = View.inflate(IntentionCityActivity.this, R.layout.layout_item_country_selector, null);
            }

            ((TextView)contentView.findViewById(R.id.tvCountryName)).setText(cities.get(position).getCityName());

            return contentView;
        }
    }
}
