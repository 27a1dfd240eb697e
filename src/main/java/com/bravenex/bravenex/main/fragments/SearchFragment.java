/*
 * Hosts the search screen: a tabbed pager whose adapter receives the search term typed into the
 * activity's toolbar search field. onViewCreated builds that adapter seeded with the field's
 * current text, then wires three listeners on the field. Each text change either strips newlines
 * or forwards the trimmed term with the flag true. The keyboard search action and a tap on the
 * field's right-hand drawable forward the untrimmed text with the flag false. The text watcher is
 * added in onViewCreated and removed in onDestroyView, while onStart and onStop swap the
 * activity's toolbar between its search and normal variants.
 */
package com.bravenex.bravenex.main.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.bravenex.bravenex.R;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.main.adapters.SearchVPAdapter;
import com.bravenex.bravenex.utility.TouchableEditText;

public class SearchFragment extends Fragment {

    /**
     * Milliseconds the list fragments wait between a delayed load request and the actual server
     * query; TagListFragment and UsersListFragment post their pending load with it.
     */
    public final static int DEFAULT_SEARCH_DELAY = 1000;
    /**
     * Message code of the list fragments' pending delayed load; they remove queued messages with
     * this code before posting a new one, so at most one delayed load is queued per fragment.
     */
    public final static int SEARCH_TERM_CHANGED  = 200;

    /**
     * Set in onViewCreated, which the fragment lifecycle runs before onStart, so onStart and
     * onStop can use it.
     */
    private MainActivity activity;
    /**
     * Found in the activity's layout rather than this fragment's view, so the same field outlives
     * each view this fragment creates.
     */
    private TouchableEditText etSearchTerm;
    private ViewPager vpSearchPages;
    private TabLayout tlSearchPages;

    private SearchVPAdapter adapter;
    /**
     * Added to the activity's search field with this view and removed with it, so a field that
     * outlives the view feeds no adapter of an earlier view.
     */
    private TextWatcher searchTermWatcher;

    /**
     * The arguments bundle is left empty; nothing in this class reads it.
     */
    public static SearchFragment newInstance() {
        Bundle args = new Bundle();

        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The cast requires the host to be a MainActivity; any other host throws
        // ClassCastException here.
        activity = (MainActivity) getActivity();

        vpSearchPages = view.findViewById(R.id.vp_search_pages);
        tlSearchPages = view.findViewById(R.id.tl_search_pages);

        etSearchTerm = activity.findViewById(R.id.et_search_term);
        // Keeps up to three pages on each side of the current one alive, so switching tabs does
        // not rebuild the neighbouring page fragments.
        vpSearchPages.setOffscreenPageLimit(3);

        // The child fragment manager is used because the pages are fragments nested in this one;
        // seeding with the field's text lets a term typed before this screen opened take effect at
        // once.
        adapter = new SearchVPAdapter(getChildFragmentManager(), activity, etSearchTerm.getText().toString());
        vpSearchPages.setAdapter(adapter);
        tlSearchPages.setupWithViewPager(vpSearchPages);

        etSearchTerm.addTextChangedListener(searchTermWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A newline (Enter typed into the field) is removed by rewriting the text, which
                // fires this watcher again; that nested pass sees no newline and forwards the
                // term. Example: "cat\n" is set to "cat", and the nested call sends "cat" to the
                // adapter.
                if (s.toString().contains("\n")) {
                    String newString = s.toString().replace("\n", "");
                    etSearchTerm.setText(newString, TextView.BufferType.EDITABLE);
                    // setText resets the selection, so the cursor is moved back to the end for
                    // continued typing.
                    etSearchTerm.setSelection(etSearchTerm.getText().length());
                } else {
                    String newString = s.toString().trim();
                    // Trimming makes "cat " and "cat" the same term; typed changes pass true,
                    // whereas the explicit search paths below pass false with untrimmed text.
                    adapter.setSearchTerm(newString, true);
                    etSearchTerm.setSelection(etSearchTerm.getText().length());
                }
                etSearchTerm.requestFocus();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        etSearchTerm.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed; for any other action false lets
                // the default editor handling continue.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    adapter.setSearchTerm(etSearchTerm.getText().toString(), false);
                    etSearchTerm.setSelection(etSearchTerm.getText().length());
                    etSearchTerm.requestFocus();
                    return true;
                } else {
                    etSearchTerm.requestFocus();
                }
                return false;
            }
        });

        etSearchTerm.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts only when the finger lifts. With the field's right edge at 1000 and a
                // 48-pixel-wide end drawable, a lift at raw X 952 or more runs the search; any
                // other touch falls through to return false so the field handles it normally.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // performClick is called because this listener intercepts touches, which keeps
                    // the view's click and accessibility handling intact.
                    v.performClick();
                    // tap on the right compound drawable triggers the search
                    if (event.getRawX() >= (etSearchTerm.getRight() -
                                etSearchTerm.getCompoundDrawables()[2].getBounds().width())) {
                        // Same path as the keyboard search action: the untrimmed text with the
                        // flag false.
                        adapter.setSearchTerm(etSearchTerm.getText().toString(), false);
                        etSearchTerm.setSelection(etSearchTerm.getText().length());
                        etSearchTerm.requestFocus();
                        return true;
                    }
                }
                etSearchTerm.requestFocus();
                return false;
            }
        });

        // Focuses the field and asks for the soft keyboard so the user can type straight away.
        etSearchTerm.requestFocus();

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getSystemService can return null, so the keyboard request is skipped then.
        if (imm != null) {
            imm.showSoftInput(etSearchTerm, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        etSearchTerm.removeTextChangedListener(searchTermWatcher);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The search toolbar shows only while this fragment is started; onStop restores the normal
        // one.
        activity.showToolbar(R.id.rl_search_toolbar);
    }

    @Override
    public void onStop() {
        super.onStop();
        activity.showToolbar(R.id.rl_normal_toolbar);
    }
}
