/*
 * Tests the user details screen, reached from home through Manage: its photo rows, adding five
 * photos by scan, a rescan that replaces them, backing out of a rescan, and deleting one row.
 * openUser builds each fixture on the server and then walks the real screens. Each test therefore
 * starts with the details screen showing a known number of photos. Lists fill from asynchronous
 * replies, so counts are checked through shows, which waits until the adapter exists and holds
 * that many rows.
 */
package com.dralezo.facerecog.client.activity;

import static com.dralezo.facerecog.Helpers.deliverResult;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dralezo.facerecog.Helpers;
import com.dralezo.facerecog.MainActivity;
import com.dralezo.facerecog.client.R;
import com.dralezo.facerecog.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class UserDetailsActivityTest {
    private ActivityController<UserDetailsActivity> controller;
    private UserDetailsActivity details;
    private ListView photoList;

    @Before
    public void setUp() throws Exception {
        Phone.start();
    }

    /** A user with photos of the person, opened from the home screen through Manage. */
    private void openUser(String person, int photos) throws Exception {
        // A random suffix makes the name unique, so the row search below can only match this user.
        String name = person + " " + UUID.randomUUID();
        long id = Helpers.addUser(name, UUID.randomUUID().toString());
        for (int i = 0; i < photos; i++) {
            Helpers.upload(id, person);
        }
        MainActivity home = Robolectric.setupActivity(MainActivity.class);
        home.findViewById(R.id.btn_manage).performClick();
        ManageActivity manage = Robolectric.buildActivity(ManageActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        ListView users = manage.findViewById(R.id.user_list_view);
        // ManageActivity sets its adapter only in the list callback, so the test waits for it.
        assertTrue(Phone.waitFor(() -> users.getAdapter() != null));
        int row = 0;
        while (!users.getAdapter().getItem(row).equals(name)) row++;
        shadowOf(users).performItemClick(row);

        Intent intent = shadowOf(manage).getNextStartedActivity();
        // The details screen gets the numeric id as a string extra.
        assertEquals(String.valueOf(id), intent.getStringExtra("ID_KEY"));
        // The controller is kept so that tests can pause and resume this screen.
        controller = Robolectric.buildActivity(UserDetailsActivity.class, intent).setup();
        details = controller.get();
        assertEquals(name, ((TextView) details.findViewById(R.id.user_name_text)).getText().toString());
        photoList = details.findViewById(R.id.photo_list_view);
        shows(photos);
    }

    private void shows(int photos) throws InterruptedException {
        assertTrue(Phone.waitFor(() -> photoList.getAdapter() != null && photoList.getAdapter().getCount() == photos));
    }

    private View row(int position) {
        // Each call builds a new row view from the adapter, with no view to recycle.
        return photoList.getAdapter().getView(position, null, photoList);
    }

    private List<String> filenames() {
        List<String> filenames = new ArrayList<>();
        ListAdapter adapter = photoList.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            filenames.add(((TextView) row(i).findViewById(R.id.photo_filename_label)).getText().toString());
        }
        return filenames;
    }

    @Test
    public void manageOpensAUserWithItsPhotos() throws Exception {
        openUser("eve", 1);
        View row = row(0);
        assertTrue(((TextView) row.findViewById(R.id.photo_filename_label)).getText().toString().endsWith(".jpg"));
        // The date label must begin with a yyyy-mm-dd date followed by a space.
        assertTrue(((TextView) row.findViewById(R.id.photo_date_label)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d .*"));
    }

    @Test
    public void addScansFivePhotosMoreThatTheListShowsOnReturn() throws Exception {
        openUser("fay", 1);
        details.findViewById(R.id.btn_add).performClick();
        ScanActivity scan = ScanActivityTest.open(shadowOf(details).getNextStartedActivity());
        // The details screen is paused during the scan and resumed afterwards, and no result is
        // delivered to it. The new count must therefore come from the resume.
        controller.pause();
        ScanActivityTest.registerScan(scan, "fay");
        // In add mode, the scan closes itself once its photos are uploaded, so the test waits for
        // it to finish.
        assertTrue("closes once uploaded", Phone.waitFor(scan::isFinishing));
        assertTrue(shadowOf(scan).getResultIntent().getBooleanExtra("RESULT", false));
        controller.resume();
        // One photo from the fixture plus five from the scan gives six.
        shows(6);
    }

    @Test
    public void rescanReplacesThePhotos() throws Exception {
        openUser("gus", 1);
        String old = filenames().get(0);
        details.findViewById(R.id.btn_rescan).performClick();
        ScanActivity scan = ScanActivityTest.open(shadowOf(details).getNextStartedActivity());
        ScanActivityTest.registerScan(scan, "gus");
        // Unlike add, a rescan's result is delivered to the details screen, and that is what
        // refreshes the list.
        deliverResult(details, scan);
        shows(5);
        // The old filename is gone, so the earlier photo was replaced, not kept beside the new
        // ones.
        assertFalse(filenames().contains(old));
    }

    @Test
    public void backOnTheRescanKeepsThePhotos() throws Exception {
        openUser("ivy", 1);
        details.findViewById(R.id.btn_rescan).performClick();
        ScanActivity scan = ScanActivityTest.open(shadowOf(details).getNextStartedActivity());
        scan.onBackPressed();
        deliverResult(details, scan);
        // Clearing the adapter before pause and resume means the single row must come from a fresh
        // load, not from the list left on screen.
        photoList.setAdapter(null);
        controller.pause().resume();
        shows(1);
    }

    @Test
    public void aRowsDeleteButtonDeletesThatPhoto() throws Exception {
        openUser("hal", 2);
        List<String> before = filenames();
        row(0).findViewById(R.id.delete_btn).performClick();
        shows(1);
        // Deleting row 0 leaves only the second of the two filenames.
        assertEquals(before.subList(1, 2), filenames());
    }
}
