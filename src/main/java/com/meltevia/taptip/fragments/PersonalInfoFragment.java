/*
 * Shows a user's profile fields as rows of MyProfileItem views. bindFansInfo can be called before
 * or after the view exists: it keeps the info, and onViewCreated binds the kept info once the
 * layout is inflated. Each row's right-hand text comes from one FansInfo getter.
 */
package com.meltevia.taptip.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.meltevia.taptip.R;
import com.meltevia.taptip.domain.FansInfo;
import com.meltevia.taptip.views.MyProfileItem;

public class PersonalInfoFragment extends Fragment {
    /**
     * The last info given, kept so a recreated view shows it again.
     */
    private FansInfo fans;

    public PersonalInfoFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_personal_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Binds info that arrived before the view existed.
        if (fans != null) {
            bindFansInfo(fans);
        }
    }

    /**
     * Info that arrives before the view exists is kept and bound in onViewCreated. Each id must
     * be a MyProfileItem in fragment_personal_info, or the cast in setItemText fails.
     */
    public void bindFansInfo(FansInfo fans) {
        // Stored before the view check, so info that arrives early is not lost.
        this.fans = fans;
        if (getView() == null) {
            return;
        }
        setItemText(R.id.nickName, fans.getNickName());
        setItemText(R.id.inCounry, fans.getInCountry());
        setItemText(R.id.inCity, fans.getInCity());
        setItemText(R.id.inSchool, fans.getSchool());
        setItemText(R.id.enterSchoolTime, fans.getEnterSchoolTime());
        setItemText(R.id.homeTown, fans.getHomeProvince());
        setItemText(R.id.hobby, fans.getHobbyLabels());
        setItemText(R.id.birthday, fans.getBirthday());
        setItemText(R.id.qinggan, fans.getAffectiveState());
    }

    /**
     * Needs the view to exist; bindFansInfo checks this before calling it.
     */
    private void setItemText(int resId, String text) {
        ((MyProfileItem) getView().findViewById(resId)).setRightText(text);
    }
}
