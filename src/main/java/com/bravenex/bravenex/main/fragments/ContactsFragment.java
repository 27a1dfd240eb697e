/*
 * Reads the device's phone contacts on a background thread, then sends them to the server in
 * batches of 200 and lists the users the server returns. Every server call runs on the main
 * thread: loadData posts loadDataFromServer to the RecyclerView, that method sends one batch after
 * a one-second delay, and the response is posted back to handleResponse. The fields users,
 * contacts, loadingState and dataLoadingPosition carry progress between these steps and across
 * recreation, and a null entry at the end of users is a footer row marking a pending or failed
 * batch. After each successful batch, loading continues on its own while fewer than 30 users are
 * listed.
 */
package com.bravenex.bravenex.main.fragments;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.api.APIService;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.main.adapters.UsersAdapter;
import com.bravenex.bravenex.models.BasicResponse;
import com.bravenex.bravenex.models.User;
import com.bravenex.bravenex.types.DataLoadingState;
import com.bravenex.bravenex.utility.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ContactsFragment extends Fragment implements APIService.DataLoaderListener, APIService.DataLoadingStateGetter {
    private MainActivity activity;
    private SwipeRefreshLayout srlUsers;
    private RecyclerView rvUsers;
    private UsersAdapter adapter;
    /**
     * Shared with the adapter, so every change here is followed by a matching notify call; a
     * trailing null is the footer row.
     */
    private ArrayList<User> users = new ArrayList<>();
    /**
     * JSON objects with name and mobile properties; null until the contacts read starts or a saved
     * list is restored.
     */
    private ArrayList<JsonObject> contacts;

    private LinearLayoutManager layoutManager;
    /**
     * Null until the first load or restore; no check here treats null differently from IDLE.
     */
    private DataLoadingState loadingState;
    private Gson gson = new Gson();
    /**
     * Index in contacts where the next batch starts; while it is 0, the next successful response
     * replaces the whole list.
     */
    private int dataLoadingPosition = 0;

    public static ContactsFragment newInstance() {
        Bundle args = new Bundle();
        ContactsFragment fragment = new ContactsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("users", users);
        outState.putSerializable("contacts", contacts);
        outState.putSerializable("loadingState", loadingState);
        outState.putInt("dataLoadingPosition", dataLoadingPosition);

        // The full state is kept in MainActivity's stack; only its key goes into the bundle
        long key = MainActivity.putToStack((Bundle) outState.clone());
        // Emptying outState after the clone leaves only the key in the bundle, while the values
        // live on in the clone held by the stack.
        outState.clear();
        outState.putLong("key", key);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // getLong returns 0 when there is no key, so a nonzero key means the bundle came from
        // onSaveInstanceState and the real values are fetched from the stack.
        if (savedInstanceState != null && savedInstanceState.getLong("key") != 0)
            savedInstanceState = MainActivity.getFromStack(savedInstanceState.getLong("key"));

        if (savedInstanceState != null) {
            users = savedInstanceState.getParcelableArrayList("users");
            contacts = (ArrayList<JsonObject>) savedInstanceState.getSerializable("contacts");
            loadingState = (DataLoadingState) savedInstanceState.getSerializable("loadingState");
            dataLoadingPosition = savedInstanceState.getInt("dataLoadingPosition");

            // A save taken mid-load stored IS_LOADING and a footer; both are dropped and any state
            // but IN_ERROR becomes IDLE so loading can start again, while IN_ERROR keeps its
            // footer.
            if (loadingState != DataLoadingState.IN_ERROR) {
                if (users.size() > 0 && users.get(users.size() - 1) == null)
                    users.remove(users.size() - 1);
                loadingState = DataLoadingState.IDLE;
            }
        }

        srlUsers = view.findViewById(R.id.swipe_refresh);
        rvUsers = view.findViewById(R.id.rc_list);
        layoutManager = new LinearLayoutManager(getActivity());
        adapter = new UsersAdapter(this, users, this, this, false);

        rvUsers.setAdapter(adapter);
        rvUsers.setLayoutManager(layoutManager);
        activity = (MainActivity) getActivity();

        srlUsers.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A swipe during a pending batch is ignored; otherwise the position returns to 0
                // so the next success clears the list, and REACHED_END is lifted.
                if (loadingState == DataLoadingState.IS_LOADING)
                    return;
                loadingState = DataLoadingState.IDLE;
                dataLoadingPosition = 0;

                loadData(0);
            }
        });

        // Contacts are read on a fresh start; a restore reuses the saved list unless it was saved
        // before they were read.
        if (savedInstanceState == null || contacts == null)
            getContactsInBackgroundThread();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_simple_recycler_view, container, false);
    }

    /**
     * Sends the batch that starts at dataLoadingPosition; each call sets IS_LOADING, so a second
     * call before handleResponse runs returns at once.
     */
    private synchronized void loadDataFromServer() {
        // Stops when a batch is pending, all batches are done, or contacts aren't read yet.
        if (loadingState == DataLoadingState.IS_LOADING || loadingState == DataLoadingState.REACHED_END || contacts == null) {
            srlUsers.setRefreshing(false);
            return;
        }

        if (contacts.size() == 0) {
            Utils.showMessage(activity, activity.getString(R.string.no_any_contacts), Toast.LENGTH_SHORT);
            srlUsers.setRefreshing(false);
            return;
        }

        // During a swipe refresh the spinner shows progress, so no footer is added; otherwise a
        // footer is appended unless one is already last, and in IN_ERROR the existing footer is
        // redrawn instead.
        if (!srlUsers.isRefreshing()) {
            if (loadingState != DataLoadingState.IN_ERROR) {
                if (users.size() == 0 || users.get(users.size() - 1) != null)
                    users.add(null);
            }
            if (loadingState != DataLoadingState.IN_ERROR)
                adapter.notifyItemInserted(users.size() - 1);
            else
                adapter.notifyItemChanged(users.size() - 1);
        }

        loadingState = DataLoadingState.IS_LOADING;
        // The end is 200 past the position, clamped to the size. With 450 contacts the
        // batches are 0→200, 200→400, then 400→450. subList excludes the end index, and the next
        // batch starts there.
        int endIndex = Math.min(dataLoadingPosition + 200, contacts.size());

        final HashMap<String, String> parameters = new HashMap<>();
        final HashMap<String, String> postParameters = new HashMap<>();
        // ArrayList.toString joins each JsonObject's JSON text with commas inside brackets, so the
        // value is a JSON array of this batch's contacts.
        postParameters.put("contacts", contacts.subList(dataLoadingPosition, endIndex).toString());

        // The Handler binds to the main thread, which runs this method, and the request goes out
        // one second later; the response is posted back to rvUsers so the list is only touched on
        // the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                APIService.getInstance().simplePostRequest("api/check-contacts-follow-status", parameters, postParameters, new APIService.BasicResponseListener() {
                    @Override
                    public void onResponse(final BasicResponse basicResponse) {
                        rvUsers.post(new Runnable() {
                            @Override
                            public void run() {
                                handleResponse(basicResponse, endIndex);
                            }
                        });
                    }
                });
            }
        }, 1000);
    }

    /**
     * Runs on the main thread with the end index of the batch that was sent.
     */
    private void handleResponse(BasicResponse basicResponse, int endIndex) {
        srlUsers.setRefreshing(false);
        if (basicResponse.getStatus().equalsIgnoreCase("success")) {
            // The first batch replaces everything, including old results after a refresh; later
            // batches only drop the footer that loadDataFromServer appended.
            if (dataLoadingPosition == 0) {
                users.clear();
                adapter.notifyDataSetChanged();
            } else {
                users.remove(users.size() - 1);
                adapter.notifyItemRemoved(users.size());
            }

            dataLoadingPosition = endIndex;
            // IDLE has to be set before the continuation check below, because loadDataFromServer
            // returns early while IS_LOADING.
            loadingState = DataLoadingState.IDLE;

            if (basicResponse.getData() != null) {
                ArrayList<User> responseUsers = gson.fromJson(gson.toJson(basicResponse.getData()),
                        new TypeToken<List<User>>() {
                        }.getType());
                // Results are added only when the first parsed element is a user.
                if (responseUsers.size() > 0 && responseUsers.get(0) != null) {
                    users.addAll(responseUsers);
                    adapter.notifyItemRangeInserted(users.size() - responseUsers.size(), responseUsers.size());
                }
            }

            if (endIndex == contacts.size())
                loadingState = DataLoadingState.REACHED_END;

            // With 450 contacts, if the 0→200 batch yields 12 users, the 200→400 batch is
            // requested at once, and so on until 30 users are listed or the last batch is done;
            // after that, batches wait for another loadData call.
            if (loadingState != DataLoadingState.REACHED_END && users.size() < 30 && endIndex < contacts.size())
                loadData(0);
        } else {
            // The position is left unchanged, so the next loadData resends the same batch; the
            // footer is redrawn in the IN_ERROR state, or added when a refresh added none.
            loadingState = DataLoadingState.IN_ERROR;
            if (users.size() == 0 || users.get(users.size() - 1) != null) {
                users.add(null);
                adapter.notifyItemInserted(users.size() - 1);
            } else
                adapter.notifyItemChanged(users.size() - 1);
        }
    }

    /**
     * Runs on the AsyncTask thread; for each contact with a phone number, a second query on the
     * contact's id reads all of its numbers.
     */
    private void getContactList() {
        ContentResolver cr = activity.getContentResolver();
        Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        contacts = new ArrayList<>();

        HashMap<String, String> phoneMemory = new HashMap<>();

        if ((cursor != null ? cursor.getCount() : 0) > 0) {
            while (cursor.moveToNext()) {
                String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                if (cursor.getInt(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)) > 0) {
                    Cursor phoneCursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                    if (phoneCursor != null) {
                        while (phoneCursor.moveToNext()) {
                            String phone = phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            // Numbers are keyed with spaces and hyphens removed, so "12 34-56" and
                            // "123456" are one entry, and a number found under two contacts keeps
                            // the later contact's name.
                            if (phone != null)
                                phoneMemory.put(phone.replace(" ", "").replace("-", ""), name);
                        }
                        phoneCursor.close();
                    }
                }
            }
        }

        // HashMap order is unspecified, so contacts, and which numbers fall in each batch of 200,
        // do not follow the address book's order.
        Iterator iterator = phoneMemory.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = (Map.Entry<String, String>) iterator.next();

            JsonObject contactJson = new JsonObject();
            contactJson.addProperty("name", entry.getValue());
            contactJson.addProperty("mobile", entry.getKey());

            contacts.add(contactJson);
        }

        if (cursor != null)
            cursor.close();

        // Called from the background thread; loadData hands the work to the main thread.
        loadData(0);
    }

    private void getContactsInBackgroundThread() {
        // The spinner turns on before reading starts and is turned off by loadDataFromServer or
        // handleResponse; while it is on, the first batch adds no footer.
        srlUsers.setRefreshing(true);
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                getContactList();
            }
        });
    }

    @Override
    public DataLoadingState getLoadingState() {
        return loadingState;
    }

    @Override
    public void loadData(int dataLoadingPosition) {
        rvUsers.post(new Runnable() {
            @Override
            public void run() {
                loadDataFromServer();
            }
        });
    }
}
