// Stand-in for the face server that APIClient talks to (it cannot be had here): an in-memory
// HTTP server on this machine answering the paths of APIInterface under /api/.
//
// Face matching stands in for face recognition by this rule:
// 1. A photo is the JPEG that the client sends in Base64; its grey is (R + G + B) / 3.
// 2. The face is the box of the rows and columns holding at least 4 pixels of grey >= 100, as
//    the face detection stand-in finds it; a photo without one matches nothing.
// 3. A mask covers only the lower face, so the print of a face is its box's upper half, scaled
//    down to a 12 x 6 grid of mean greys.
// 4. Two prints match when their mean absolute difference is at most MATCH_DISTANCE (8).
//    Identification answers the user whose photo is closest, if it matches.
// 5. A face is masked when the mean grey of its box's lower 40% is under 0.8 times that of its
//    upper half.
package com.dralezo.facerecog.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import javax.imageio.ImageIO;

public class FaceServer {
    static final float MATCH_DISTANCE = 8f;
    private static final int BRIGHT = 100, LINE_PIXELS = 4, PRINT_COLUMNS = 12, PRINT_ROWS = 6;

    private static class StoredUser {
        long id;
        String userId, name, phoneNumber, ttcAddress, updateDate;
    }

    private static class Photo {
        long id, userDbId;
        String filename, updateDate;
        float[] print;
    }

    /** A face found in a photo: its print and whether it is masked. */
    private static class Face {
        float[] print;
        boolean masked;
    }

    private final List<StoredUser> users = new ArrayList<>();
    private final List<Photo> photos = new ArrayList<>();
    private final Set<String> authRequests = new HashSet<>();
    private long nextUserId = 1, nextPhotoId = 1;
    private HttpServer server;

    public FaceServer(int port) throws IOException {
        start(port);
    }

    /** Starts answering on the port; 0 takes a free one. Stored data survives a stop. */
    public void start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        route("/api/auth/ping", body -> new JsonObject());
        route("/api/ms/addUser", this::addUser);
        route("/api/ms/getUsers", body -> getUsers());
        route("/api/ms/getUser", this::getUser);
        route("/api/ms/uploadPhotoRaw", this::uploadPhoto);
        route("/api/ms/getPhotos", this::getPhotos);
        route("/api/ms/deletePhoto", this::deletePhoto);
        route("/api/ms/deletePhotos", this::deletePhotos);
        route("/api/auth/genRequest", body -> genRequest());
        route("/api/auth/authPhotoRaw", this::authPhoto);
        route("/api/auth/identifyPhotoRaw", this::identifyPhoto);
        server.start();
    }

    public int getPort() { return server.getAddress().getPort(); }

    /** Stops answering, as a server that the network no longer reaches. */
    public void stop() { server.stop(0); }

    /** Runs both stand-ins on this machine: FaceServer [face server port] [wallet service port]. */
    public static void main(String[] args) throws IOException {
        FaceServer faceServer = new FaceServer(args.length > 0 ? Integer.parseInt(args[0]) : 6281);
        WalletService walletService = new WalletService(args.length > 1 ? Integer.parseInt(args[1]) : 6282);
        System.out.println("Face server:    http://127.0.0.1:" + faceServer.getPort() + "/api/");
        System.out.println("Wallet service: http://127.0.0.1:" + walletService.getPort() + "/");
    }

    private void route(String path, Function<JsonObject, JsonObject> handler) {
        server.createContext(path, exchange -> {
            JsonObject reply;
            synchronized (this) {
                JsonObject body = new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
                reply = handler.apply(body == null ? new JsonObject() : body);
            }
            send(exchange, reply);
        });
    }

    /** Answers the exchange with the JSON reply. */
    static void send(HttpExchange exchange, JsonObject reply) throws IOException {
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject addUser(JsonObject body) {
        JsonObject reply = new JsonObject();
        String userId = text(body, "userId");
        if (userId.isEmpty() || findUser(userId) != null) {
            reply.addProperty("userId", -1);
            reply.addProperty("result", "0");
            return reply;
        }
        StoredUser user = new StoredUser();
        user.id = nextUserId++;
        user.userId = userId;
        user.name = text(body, "name");
        user.phoneNumber = text(body, "phoneNumber");
        user.ttcAddress = text(body, "ttcAddress");
        user.updateDate = now();
        users.add(user);
        reply.addProperty("userId", user.id);
        reply.addProperty("result", "1");
        return reply;
    }

    private JsonObject getUsers() {
        JsonArray list = new JsonArray();
        for (StoredUser user : users) {
            list.add(toJson(user));
        }
        JsonObject reply = new JsonObject();
        reply.add("users", list);
        return reply;
    }

    private JsonObject getUser(JsonObject body) {
        StoredUser user = findUser(text(body, "userId"));
        return user == null ? new JsonObject() : toJson(user);
    }

    private JsonObject uploadPhoto(JsonObject body) {
        String uid = text(body, "uid");
        StoredUser user = findUser(number(uid.isEmpty() ? text(body, "userId") : uid));
        Face face = readFace(text(body, "imgData"));
        if (user == null || face == null) {
            return result(false);
        }
        Photo photo = new Photo();
        photo.id = nextPhotoId++;
        photo.userDbId = user.id;
        photo.filename = user.id + "_" + photo.id + "_" + text(body, "face_side") + ".jpg";
        photo.updateDate = now();
        photo.print = face.print;
        photos.add(photo);
        return result(true);
    }

    private JsonObject getPhotos(JsonObject body) {
        JsonArray list = new JsonArray();
        for (Photo photo : photos) {
            if (photo.userDbId == number(text(body, "id"))) {
                JsonObject item = new JsonObject();
                item.addProperty("id", String.valueOf(photo.id));
                item.addProperty("filename", photo.filename);
                item.addProperty("updateDate", photo.updateDate);
                list.add(item);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("photos", list);
        return reply;
    }

    private JsonObject deletePhoto(JsonObject body) {
        long id = number(text(body, "id"));
        return result(photos.removeIf(photo -> photo.id == id));
    }

    private JsonObject deletePhotos(JsonObject body) {
        long id = number(text(body, "id"));
        StoredUser user = id != 0 ? findUser(id) : findUser(text(body, "userId"));
        if (user == null) {
            return result(false);
        }
        photos.removeIf(photo -> photo.userDbId == user.id);
        return result(true);
    }

    private JsonObject genRequest() {
        String authReqId = UUID.randomUUID().toString();
        authRequests.add(authReqId);
        JsonObject reply = new JsonObject();
        reply.addProperty("authReqId", authReqId);
        return reply;
    }

    private JsonObject authPhoto(JsonObject body) {
        Face face = readFace(text(body, "imgData"));
        long userDbId = number(text(body, "userId"));
        boolean verified = face != null && authRequests.contains(text(body, "authReqId"))
                && closest(face, userDbId) != null;
        JsonObject reply = result(verified);
        reply.addProperty("masked", face != null && face.masked ? "1" : "0");
        return reply;
    }

    private JsonObject identifyPhoto(JsonObject body) {
        Face face = readFace(text(body, "imgData"));
        Photo photo = face == null ? null : closest(face, -1);
        JsonObject reply = new JsonObject();
        reply.addProperty("userId", photo == null ? "" : String.valueOf(photo.userDbId));
        reply.addProperty("masked", face != null && face.masked ? "1" : "0");
        return reply;
    }

    /** The matching photo closest to the face, of one user, or of any user for -1. */
    private Photo closest(Face face, long userDbId) {
        Photo best = null;
        float bestDistance = MATCH_DISTANCE;
        for (Photo photo : photos) {
            if (userDbId != -1 && photo.userDbId != userDbId) continue;
            float distance = 0;
            for (int i = 0; i < face.print.length; i++) {
                distance += Math.abs(face.print[i] - photo.print[i]) / face.print.length;
            }
            if (distance <= bestDistance) {
                best = photo;
                bestDistance = distance;
            }
        }
        return best;
    }

    private static Face readFace(String base64) {
        BufferedImage image;
        try {
            image = ImageIO.read(new ByteArrayInputStream(Base64.getMimeDecoder().decode(base64)));
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
        if (image == null) return null;
        int w = image.getWidth(), h = image.getHeight();
        int[][] grey = new int[h][w];
        int[] rowCounts = new int[h], columnCounts = new int[w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = image.getRGB(x, y);
                grey[y][x] = (((rgb >> 16) & 0xff) + ((rgb >> 8) & 0xff) + (rgb & 0xff)) / 3;
                if (grey[y][x] >= BRIGHT) {
                    rowCounts[y]++;
                    columnCounts[x]++;
                }
            }
        }
        int top = first(rowCounts), bottom = last(rowCounts);
        int left = first(columnCounts), right = last(columnCounts);
        if (bottom - top < 2 * PRINT_ROWS || right - left < PRINT_COLUMNS) return null;
        int boxHeight = bottom - top + 1, boxWidth = right - left + 1;

        Face face = new Face();
        face.print = new float[PRINT_COLUMNS * PRINT_ROWS];
        for (int row = 0; row < PRINT_ROWS; row++) {
            for (int column = 0; column < PRINT_COLUMNS; column++) {
                face.print[row * PRINT_COLUMNS + column] = mean(grey,
                        left + column * boxWidth / PRINT_COLUMNS, top + row * boxHeight / 2 / PRINT_ROWS,
                        left + (column + 1) * boxWidth / PRINT_COLUMNS, top + (row + 1) * boxHeight / 2 / PRINT_ROWS);
            }
        }
        float upper = mean(grey, left, top, right + 1, top + boxHeight / 2);
        float lower = mean(grey, left, top + boxHeight * 6 / 10, right + 1, bottom + 1);
        face.masked = lower < 0.8f * upper;
        return face;
    }

    /** Mean grey of the rows top..bottom-1 and columns left..right-1. */
    private static float mean(int[][] grey, int left, int top, int right, int bottom) {
        long sum = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                sum += grey[y][x];
            }
        }
        return sum / (float) Math.max(1, (bottom - top) * (right - left));
    }

    private static int first(int[] counts) {
        for (int i = 0; i < counts.length; i++) {
            if (counts[i] >= LINE_PIXELS) return i;
        }
        return counts.length;
    }

    private static int last(int[] counts) {
        for (int i = counts.length - 1; i >= 0; i--) {
            if (counts[i] >= LINE_PIXELS) return i;
        }
        return -1;
    }

    private StoredUser findUser(String userId) {
        for (StoredUser user : users) {
            if (user.userId.equals(userId)) return user;
        }
        return null;
    }

    private StoredUser findUser(long id) {
        for (StoredUser user : users) {
            if (user.id == id) return user;
        }
        return null;
    }

    private static JsonObject toJson(StoredUser user) {
        JsonObject json = new JsonObject();
        json.addProperty("id", String.valueOf(user.id));
        json.addProperty("userId", user.userId);
        json.addProperty("name", user.name);
        json.addProperty("phoneNumber", user.phoneNumber);
        json.addProperty("ttcAddress", user.ttcAddress);
        json.addProperty("updateDate", user.updateDate);
        return json;
    }

    private static JsonObject result(boolean ok) {
        JsonObject reply = new JsonObject();
        reply.addProperty("result", ok ? "1" : "0");
        return reply;
    }

    private static String text(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : "";
    }

    private static long number(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
