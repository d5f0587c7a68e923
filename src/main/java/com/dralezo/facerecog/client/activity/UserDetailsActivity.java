package com.dralezo.facerecog.client.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.dralezo.facerecog.client.R;
import com.dralezo.facerecog.client.api.APIClient;
import com.dralezo.facerecog.client.api.APIClientFactory;
import com.dralezo.facerecog.client.model.FaceUser;
import com.dralezo.facerecog.client.model.PhotoItem;
import com.dralezo.facerecog.client.scan.FaceScanProgress;

import java.util.List;

/**
 * Shows one user's stored photos in a list and lets the user delete single photos, add photos
 * through a scan, or replace all photos through a rescan. The numeric uid parsed from the launch
 * extras keys every API call. refreshPhotos reloads the list on each resume and after each change,
 * building a new adapter each time. A rescan deletes all photos, then uploads the new snapshots
 * through PhotoUploader, whose onFinish triggers the final refresh. The progress bar is shared by
 * these asynchronous calls and is hidden by whichever callback ends them.
 */
public class UserDetailsActivity extends AppCompatActivity implements PhotoUploader.PhotoUploaderListener {
    private Button btn_add;
    private Button btn_rescan;
    private ListView list_view;

    private Long uid;
    private APIClient apiClient;
    private PhotoUploader photoUploader;

    private ProgressBar progress_bar;

    private PhotoListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_details);

        // Get the Intent that started this activity and extract the string
        Intent intent = getIntent();
        // getExtras must be non-null and ID_KEY must parse as a long, for example "42" gives uid
        // 42. Otherwise parseLong throws and the screen does not start.
        String id = intent.getExtras().getString("ID_KEY");
        String name = intent.getExtras().getString("NAME_KEY");
        uid = Long.parseLong(id);

        progress_bar = findViewById(R.id.progress_bar);

        progress_bar.setIndeterminate(true);
        progress_bar.setVisibility(View.INVISIBLE);

        TextView listItemText = findViewById(R.id.user_name_text);
        listItemText.setText(name);

        apiClient = APIClientFactory.getApiClient();
        photoUploader = new PhotoUploader(this);

        // Get the references of buttons
        btn_add = findViewById(R.id.btn_add);
        // Started without a result. Whatever the scan changes appears through the refreshPhotos
        // call in onResume when this screen comes back.
        btn_add.setOnClickListener((view) -> {
            Intent scanIntent = new Intent(this, ScanActivity.class);
            scanIntent.putExtra("NAME_KEY", id);
            scanIntent.putExtra("AUTH_KEY", "");
            startActivity(scanIntent);
        });

        btn_rescan = findViewById(R.id.btn_rescan);
        btn_rescan.setOnClickListener((view) -> {
            Intent scanIntent = new Intent(this, ScanActivity.class);
            // Started for a result under the REGISTER code, whose snapshots onActivityResult uses
            // to replace the current photos.
            scanIntent.putExtra("NAME_KEY", "-1");
            startActivityForResult(scanIntent, FaceScanProgress.ScanMode.REGISTER.getValue());
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FaceScanProgress.ScanMode.REGISTER.getValue()) {
            // Back on the scan screen returns RESULT false and no snapshots: the photos stay.
            if (data == null || !data.getBooleanExtra("RESULT", false)) {
                return;
            }
            String[] snapshots = data.getStringArrayExtra("SNAPSHOT");
            replacePhotos(snapshots);
        }
    }

    /**
     * All old photos must be deleted before the upload starts. If the delete fails, the old photos
     * stay and the spinner is hidden, and on success the spinner stays until onFinish.
     */
    private void replacePhotos(String[] snapshots) {
        progress_bar.setVisibility(View.VISIBLE);
        apiClient.deletePhotos(uid, new APIClient.DeletePhotoCallback() {
            @Override
            public void success() {
                addPhotos(snapshots);
            }

            @Override
            public void fail() {
                Toast.makeText(getApplicationContext(), "Failed to replace photos.", Toast.LENGTH_SHORT).show();
                progress_bar.setVisibility(View.GONE);
            }
        });
    }

    private void addPhotos(String[] snapshots) {
        // The Long overload tags each photo with uid as its id.
        photoUploader.upload(uid, snapshots);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Load photos
        refreshPhotos();
    }

    /**
     * Builds a FaceUser carrying only the id. On failure the list keeps its previous adapter.
     */
    final void refreshPhotos() {
        progress_bar.setVisibility(View.VISIBLE);
        FaceUser user = new FaceUser();
        user.id = uid;

        apiClient.getPhotos(user, new APIClient.GetPhotosCallback() {
            @Override
            public void success(List<PhotoItem> photoItems) {
                populateListView(photoItems);
                progress_bar.setVisibility(View.GONE);
            }

            @Override
            public void fail() {
                progress_bar.setVisibility(View.GONE);
            }
        });
    }

    private void populateListView(List<PhotoItem> photos) {
        list_view = findViewById(R.id.photo_list_view);
        adapter = new PhotoListAdapter(this, photos);
        list_view.setAdapter(adapter);
    }

    /**
     * Adapts a fixed list of PhotoItem to rows that show date and filename, each with a delete
     * button.
     */
    public class PhotoListAdapter extends BaseAdapter implements ListAdapter {
        private List<PhotoItem> photos;
        private Context context;

        public PhotoListAdapter(Context context, List<PhotoItem> users) {
            this.photos = users;
            this.context = context;
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int pos) {
            return photos.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // Uses the position as the id, since the rows need no stable ids.
            return pos;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            View listView = convertView;
            // Recycled rows are reused, and a new one is inflated only when none is given.
            if (listView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                listView = inflater.inflate(R.layout.photo_item_list, null);
            }

            final PhotoItem photoItem = photos.get(position);

            TextView listItemText = listView.findViewById(R.id.photo_date_label);
            TextView image_filename = listView.findViewById(R.id.photo_filename_label);
            listItemText.setText(photoItem.updateDate);
            image_filename.setText(photoItem.filename);

            final Button deleteBtn = listView.findViewById(R.id.delete_btn);
            // The listener is set again on each bind, so a recycled row deletes the photo it
            // currently shows. A failed delete leaves the list unchanged.
            deleteBtn.setOnClickListener((view) -> apiClient.deletePhoto(photoItem, new APIClient.DeletePhotoCallback() {
                @Override
                public void success() {
                    refreshPhotos();
                }

                @Override
                public void fail() {
                }
            }));

            return listView;
        }
    }

    /**
     * Called after every snapshot has been tried, whether or not some uploads failed.
     */
    @Override
    public void onFinish() {
        progress_bar.setVisibility(View.GONE);
        refreshPhotos();
    }
}
