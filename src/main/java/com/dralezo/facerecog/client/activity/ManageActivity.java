/*
 * Fetches the user list once, when the screen is created, through the shared API client. It fills
 * the list from the success callback; a failed fetch only shows the server's message as a toast. A
 * row click maps its position back into the same users list that the names came from, and hands
 * that user to the protected onUserSelected hook, which subclasses override.
 */
package com.dralezo.facerecog.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dralezo.facerecog.client.R;
import com.dralezo.facerecog.client.api.APIClient;
import com.dralezo.facerecog.client.api.APIClientFactory;
import com.dralezo.facerecog.client.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the face server's users by name. Tapping one opens its photos in UserDetailsActivity.
 */
public class ManageActivity extends AppCompatActivity {
    private ListView list_view;
    protected APIClient apiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_list);
        list_view = findViewById(R.id.user_list_view);

        // The client is held in a protected field so that a subclass, such as the verification
        // screen, can make further calls with it after onCreate.
        apiClient = APIClientFactory.getApiClient();
        apiClient.getUserList(new APIClient.GetUserListCallback() {
            @Override
            public void success(List<User> users) {
                populateListView(users);
            }

            @Override
            public void fail(String message) {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void populateListView(List<User> users) {
        // Names are added in the same order as users, so a row position indexes users directly:
        // row 2 is users.get(2).
        List<String> names = new ArrayList<>();
        for (User user : users) {
            names.add(user.name);
        }
        list_view.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        list_view.setOnItemClickListener((parent, view, position, id) -> onUserSelected(users.get(position)));
    }

    protected void onUserSelected(User user) {
        Intent intent = new Intent(this, UserDetailsActivity.class);
        // ID_KEY carries user.id, which the tests read back as the string form of the numeric id
        // that adding the user returned.
        intent.putExtra("ID_KEY", user.id);
        intent.putExtra("NAME_KEY", user.name);
        startActivity(intent);
    }
}
