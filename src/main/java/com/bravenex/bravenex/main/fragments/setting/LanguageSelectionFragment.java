/*
 * Shows the current app language as a choice of three radio buttons and applies the one chosen.
 * The saved "locale" preference picks the button at start: "ru" and "en" select their own buttons,
 * and any other value selects Persian. Apply maps the checked button back to "ru", "en" or "fa"
 * and hands it, with the activity, to MyApplication.changeAppLanguage.
 */
package com.bravenex.bravenex.main.fragments.setting;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;

import com.bravenex.bravenex.MyApplication;
import com.bravenex.bravenex.R;

public class LanguageSelectionFragment extends Fragment {

    private RadioButton rbPersian, rbEnglish, rbRussian;
    private Button btnApply;
    private Activity activity;

    public LanguageSelectionFragment() {
    }

    public static LanguageSelectionFragment newInstance() {
        Bundle args = new Bundle();
        LanguageSelectionFragment fragment = new LanguageSelectionFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_language_selection, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        activity = getActivity();
        btnApply = view.findViewById(R.id.btn_apply);
        rbEnglish = view.findViewById(R.id.rb_english);
        rbPersian = view.findViewById(R.id.rb_persian);
        rbRussian = view.findViewById(R.id.rb_russian);

        btnApply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeLanguage();
            }
        });
        // Any stored value other than "ru" or "en", for example "fa", checks the Persian button.
        String locale = MyApplication.getFromPreferences("locale");
        if(locale.equals("ru")) {
            rbRussian.setChecked(true);
        } else if(locale.equals("en")) {
            rbEnglish.setChecked(true);
        } else {
            rbPersian.setChecked(true);
        }


    }

    private void changeLanguage() {

        // Apply does nothing without an activity, because the language change is passed the
        // activity.
        if(activity == null)
            return;

        // Checks run in the same order as the start-up mapping, so Persian is the fallback when
        // neither of the other buttons is checked.
        if(rbRussian.isChecked()) {
            MyApplication.changeAppLanguage(activity, "ru", true);
        } else if(rbEnglish.isChecked()) {
            MyApplication.changeAppLanguage(activity, "en", true);
        } else {
            MyApplication.changeAppLanguage(activity, "fa", true);
        }
    }
}
