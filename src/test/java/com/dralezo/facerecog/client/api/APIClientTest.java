/*
 * Exercises APIClient against the server that Phone.start brings up, and against two addresses
 * where no working server answers. Most calls are asynchronous. Each test passes a callback that
 * stores the outcome in an AtomicReference, then reads it back through Helpers.await. isUserExist
 * and getUserDbId are instead read directly. Random userIds keep each test's users apart from
 * those of other tests. The helpers photos, into and photo wrap the repeated callback and request
 * setup. In photosAreVerifiedAndIdentified, genRequest runs first because every verification must
 * carry the auth request id it issues.
 */
package com.dralezo.facerecog.client.api;

import static com.dralezo.facerecog.Helpers.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dralezo.facerecog.Helpers;
import com.dralezo.facerecog.client.model.AuthPhoto;
import com.dralezo.facerecog.client.model.FaceUser;
import com.dralezo.facerecog.client.model.PhotoItem;
import com.dralezo.facerecog.client.model.User;
import com.dralezo.facerecog.client.model.UserPhoto;
import com.dralezo.facerecog.stubs.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

@RunWith(RobolectricTestRunner.class)
public class APIClientTest {
    private APIClient api;

    @Before
    public void setUp() throws Exception {
        Phone.start();
        api = APIClientFactory.getApiClient();
    }

    /**
     * Lists the photos of the user with database id id. fail sets nothing, so only a success gives
     * await a value.
     */
    private List<PhotoItem> photos(long id) throws InterruptedException {
        FaceUser user = new FaceUser();
        user.id = id;
        AtomicReference<List<PhotoItem>> photos = new AtomicReference<>();
        api.getPhotos(user, new APIClient.GetPhotosCallback() {
            public void success(List<PhotoItem> items) { photos.set(items); }
            public void fail() { }
        });
        return await(photos);
    }

    /**
     * Maps both outcomes of a delete into done, so await sees false on failure rather than
     * nothing.
     */
    private APIClient.DeletePhotoCallback into(AtomicReference<Boolean> done) {
        return new APIClient.DeletePhotoCallback() {
            public void success() { done.set(true); }
            public void fail() { done.set(false); }
        };
    }

    /**
     * uid and userId are two ways to name the owning user on upload; callers set one and leave the
     * other null. imgData is a picture of person, masked or not.
     */
    private UserPhoto photo(String uid, String userId, String person, boolean masked) {
        UserPhoto photo = new UserPhoto();
        photo.id = uid;
        photo.userId = userId;
        photo.imgData = Helpers.photo(person, masked);
        return photo;
    }

    @Test
    public void usersAreAddedListedAndFound() throws Exception {
        AtomicReference<Boolean> pinged = new AtomicReference<>();
        api.ping(new APIClient.PingCallback() {
            public void success() { pinged.set(true); }
            public void fail() { pinged.set(false); }
        });
        // The ping comes first, so a server that does not answer fails here rather than in a later
        // step.
        assertTrue(await(pinged));

        String userId = UUID.randomUUID().toString();
        long id = Helpers.addUser("Ann", userId);
        assertTrue(id > 0);
        // addUser returns -1 for a refused user, and a second add under the same userId must be
        // refused.
        assertEquals("a second user with that userId is refused", -1, Helpers.addUser("Ann", userId));

        AtomicReference<List<User>> users = new AtomicReference<>();
        api.getUserList(new APIClient.GetUserListCallback() {
            public void success(List<User> list) { users.set(list); }
            public void fail(String msg) { }
        });
        // The list carries id as a String, hence String.valueOf of the long id. anyMatch is used
        // because the list also holds users added by other tests.
        assertTrue(await(users).stream().anyMatch(user -> user.userId.equals(userId) && user.id.equals(String.valueOf(id))));

        AtomicReference<User> found = new AtomicReference<>();
        api.getUser(userId, new APIClient.GetUserCallback() {
            public void success(User user) { found.set(user); }
            public void fail(String msg) { }
        });
        assertEquals("Ann", await(found).name);

        // isUserExist and getUserDbId answer synchronously, without a callback; an unknown userId
        // gives false and -1.
        assertTrue(api.isUserExist(userId));
        assertEquals(id, api.getUserDbId(userId));
        assertFalse(api.isUserExist("nobody"));
        assertEquals(-1, api.getUserDbId("nobody"));
    }

    @Test
    public void photosAreUploadedListedAndDeleted() throws Exception {
        String userId = UUID.randomUUID().toString();
        long id = Helpers.addUser("Ann", userId);
        // One upload names the owner through uid and the other through userId, both with the
        // database id as text. Both forms must attach to the same user for the count of 2 to hold.
        Helpers.upload(photo(String.valueOf(id), null, "ann", false));
        Helpers.upload(photo(null, String.valueOf(id), "ann", false));
        List<PhotoItem> photos = photos(id);
        assertEquals(2, photos.size());

        AtomicReference<Boolean> one = new AtomicReference<>();
        api.deletePhoto(photos.get(0), into(one));
        assertTrue(await(one));
        // The remaining photo is the one listed second before, so the delete removed exactly the
        // chosen item and kept the order.
        assertEquals(photos.get(1).filename, photos(id).get(0).filename);

        AtomicReference<Boolean> byId = new AtomicReference<>();
        // deletePhotos takes the database id here and the string userId below; each must empty the
        // user's photos.
        api.deletePhotos(id, into(byId));
        assertTrue(await(byId));
        assertTrue(photos(id).isEmpty());

        Helpers.upload(photo(String.valueOf(id), null, "ann", false));
        AtomicReference<Boolean> byUserId = new AtomicReference<>();
        api.deletePhotos(userId, into(byUserId));
        assertTrue(await(byUserId));
        assertTrue(photos(id).isEmpty());
    }

    @Test
    public void photosAreVerifiedAndIdentified() throws Exception {
        String person = "cho";
        long id = Helpers.addUser("Ann", UUID.randomUUID().toString());
        Helpers.upload(photo(String.valueOf(id), null, person, false));

        AtomicReference<String> authReqId = new AtomicReference<>();
        api.genRequest(new APIClient.GenRequestCallback() {
            public void success(String reqId) { authReqId.set(reqId); }
            public void fail() { }
        });
        // Waits until the id has arrived, since every verifyPhoto below sends it.
        await(authReqId);

        // Each row holds the person photographed, "1" for a masked photo, and the expected "verify
        // masked" text. The registered person is verified whether masked or not; the stranger is
        // neither verified nor reported masked.
        String[][] cases = {{person, "0", "true false"}, {person, "1", "true true"}, {"stranger", "0", "false false"}};
        for (String[] c : cases) {
            UserPhoto photo = photo(null, String.valueOf(id), c[0], c[1].equals("1"));
            photo.authReqId = authReqId.get();
            AtomicReference<String> verified = new AtomicReference<>();
            api.verifyPhoto(photo, new APIClient.VerifyPhotoCallback() {
                public void success(boolean verify, boolean masked) { verified.set(verify + " " + masked); }
                public void fail() { }
            });
            assertEquals(c[2], await(verified));

            AuthPhoto authPhoto = new AuthPhoto();
            authPhoto.imgData = photo.imgData;
            AtomicReference<String> identified = new AtomicReference<>();
            api.identifyPhoto(authPhoto, new APIClient.IdentifyPhotoCallback() {
                public void success(String userId, boolean masked) { identified.set(userId + " " + masked); }
                public void fail() { }
            });
            // A registered face identifies as its database id, and a stranger gives an empty
            // userId. So with id 7 and a masked photo the expected text is "7 true", and for the
            // stranger it is " false".
            String expected = c[0].equals(person) ? id + " " + c[1].equals("1") : " false";
            assertEquals(expected, await(identified));
        }

        UserPhoto stale = photo(null, String.valueOf(id), person, false);
        // genRequest never issued this id, yet the call must still reach success, with verify
        // false.
        stale.authReqId = "not-issued";
        AtomicReference<Boolean> verified = new AtomicReference<>();
        api.verifyPhoto(stale, new APIClient.VerifyPhotoCallback() {
            public void success(boolean verify, boolean masked) { verified.set(verify); }
            public void fail() { }
        });
        assertFalse("an auth request that was not issued", await(verified));
    }

    /**
     * Builds a client on the given loopback port without going through APIClientFactory; Retrofit
     * requires the base URL to end in a slash.
     */
    private static APIClient client(int port) {
        return new APIClient(new Retrofit.Builder().baseUrl("http://127.0.0.1:" + port + "/api/")
                .addConverterFactory(GsonConverterFactory.create()).build().create(APIInterface.class));
    }

    @Test
    public void aCallThatReachesNoServerFails() throws Exception {
        // Port 1 on the loopback address is expected to have no listener, so the connection is
        // refused.
        APIClient offline = client(1);
        AtomicReference<String> failed = new AtomicReference<>();
        offline.getUserList(new APIClient.GetUserListCallback() {
            public void success(List<User> users) { failed.set("no"); }
            public void fail(String msg) { failed.set(msg); }
        });
        // The fail message passes on the connection error text, and isUserExist turns the same
        // failure into false rather than an exception.
        assertTrue(await(failed).contains("Failed to connect"));
        assertFalse(offline.isUserExist("anyone"));
    }

    @Test
    public void aServerErrorFailsTheCall() throws Exception {
        // Port 0 takes a free port. Every path answers 500, and the length -1 means the response
        // has no body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        try {
            APIClient failing = client(server.getAddress().getPort());
            AtomicReference<String> users = new AtomicReference<>();
            failing.getUserList(new APIClient.GetUserListCallback() {
                public void success(List<User> list) { users.set("success"); }
                public void fail(String msg) { users.set("fail"); }
            });
            // A 500 reaches the client as an HTTP answer rather than a lost connection, so each
            // call here must still end in fail, not success.
            assertEquals("fail", await(users));

            AtomicReference<String> request = new AtomicReference<>();
            failing.genRequest(new APIClient.GenRequestCallback() {
                public void success(String reqId) { request.set("success"); }
                public void fail() { request.set("fail"); }
            });
            assertEquals("fail", await(request));

            AtomicReference<String> photos = new AtomicReference<>();
            failing.getPhotos(new FaceUser(), new APIClient.GetPhotosCallback() {
                public void success(List<PhotoItem> items) { photos.set("success"); }
                public void fail() { photos.set("fail"); }
            });
            assertEquals("fail", await(photos));
        } finally {
            // Stops with no delay, which frees the port before the next test.
            server.stop(0);
        }
    }
}
